/*
 * Holds a category's name and integer id; both are required by the only constructor, and either
 * can be changed later through its setter.
 */
package com.quanotia.domain;

public class Catype {

	private String catypeName;
	private int catypeId;
	public Catype(String catypeName, int catypeId) {
		super();
		this.catypeName = catypeName;
		this.catypeId = catypeId;
	}
	public String getCatypeName() {
		return catypeName;
	}
	public void setCatypeName(String catypeName) {
		this.catypeName = catypeName;
	}
	public int getCatypeId() {
		return catypeId;
	}
	public void setCatypeId(int catypeId) {
		this.catypeId = catypeId;
	}
	
}
