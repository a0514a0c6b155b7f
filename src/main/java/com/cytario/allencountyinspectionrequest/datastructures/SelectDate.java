/*
 * Pairs one available date as shown to the user with its server text and a selection flag. Both
 * strings start empty, so an unset date reads as "" rather than null.
 */
package com.cytario.allencountyinspectionrequest.datastructures;

/**
 * One available inspection date: shown text, server form (yyyy-MM-dd) and selection.
 */
public class SelectDate {
	private String date = new String("");
	private String dateServer = new String("");
	private boolean selected = false;

	public String getDate() {
		return this.date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDateServer() {
		return this.dateServer;
	}

	public void setDateServer(String dateServer) {
		this.dateServer = dateServer;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
