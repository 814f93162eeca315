/*
 * Holds one listed app's id, title and description as mutable strings; the id can be set but has
 * no getter.
 */
package com.drarevan.moreapp;

public final class AppInfo {
	private String id;
	private String title;
	private String description;
	
	public final void setId(String id) {
		this.id = id;
	}
	
	public final String getTitle() {
		return this.title;
	}
	
	public final void setTitle(String title) {
		this.title = title;
	}
	
	public final String getDescription() {
		return this.description;
	}
	
	public final void setDescription(String description) {
		this.description = description;
	}
}
