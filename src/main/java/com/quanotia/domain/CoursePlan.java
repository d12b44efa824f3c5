/*
 * Plain data holder for a course plan with mutable fields and a getter and setter for each. It
 * stores the plan's note and name, the last course and chapter names, a chapter id, two
 * face-related ints, the last plan code and a plan id. It has no constructor of its own, so the
 * fields start as null or 0 until their setters are called.
 */
package com.quanotia.domain;

public class CoursePlan {
	private String note;
	private String planName;
	private String lastCourseName;
	private int chapterId;
	private int faceTime;
	private int isFace;
	private int lastPlanCode;
	private String lastChapterName;
	/**
	 * Unlike chapterId and lastPlanCode, this id is kept as a String.
	 */
	private String planId;
	

	public String getPlanId() {
		return planId;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getLastChapterName() {
		return lastChapterName;
	}

	public void setLastChapterName(String lastChapterName) {
		this.lastChapterName = lastChapterName;
	}


	public String getPlanName() {
		return planName;
	}

	public void setPlanName(String planName) {
		this.planName = planName;
	}

	public String getLastCourseName() {
		return lastCourseName;
	}

	public void setLastCourseName(String lastCourseName) {
		this.lastCourseName = lastCourseName;
	}

	public int getChapterId() {
		return chapterId;
	}

	public void setChapterId(int chapterId) {
		this.chapterId = chapterId;
	}

	public int getFaceTime() {
		return faceTime;
	}

	public void setFaceTime(int faceTime) {
		this.faceTime = faceTime;
	}

	public int getIsFace() {
		return isFace;
	}

	public void setIsFace(int isFace) {
		this.isFace = isFace;
	}

	public int getLastPlanCode() {
		return lastPlanCode;
	}

	public void setLastPlanCode(int lastPlanCode) {
		this.lastPlanCode = lastPlanCode;
	}

}
