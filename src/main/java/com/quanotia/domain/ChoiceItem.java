/*
 * Holds one answer option's id and answer flag, fixed at construction, plus a selected state that
 * callers toggle.
 */
package com.quanotia.domain;

/**
 * 题目的一个选项：isAnswer为"1"时是正确答案，ischecked记录是否被选中
 */
public class ChoiceItem {
	private String isAnswer;
	private String id;
	/**
	 * Starts unselected.
	 */
	private boolean ischecked = false;

	public ChoiceItem(String isAnswer, String id) {
		this.isAnswer = isAnswer;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getIsAnswer() {
		return isAnswer;
	}

	public boolean isIschecked() {
		return ischecked;
	}

	public void setIschecked(boolean ischecked) {
		this.ischecked = ischecked;
	}
}
