/*
 * Holds one inspection type of a permit: its id, shown name, sort key, whether it is picked, and
 * its scheduled and ready dates. The strings start empty and the dates start null. sortingid must
 * hold an integer, because ComparatorCategory parses it.
 */
package com.cytario.allencountyinspectionrequest.datastructures;

import java.util.Date;

/**
 * One inspection type of a permit, with its selection and dates.
 */
public class Category {
	private String id = new String("");
	private String displayName = new String("");
	/**
	 * Stored as text but read as an integer when types are sorted.
	 */
	private String sortingid = new String("");
	private boolean selected = false;
	private Date scheduledDate;
	private Date readyDate;

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getSortingid() {
		return this.sortingid;
	}

	public void setSortingid(String sortingid) {
		this.sortingid = sortingid;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Date getScheduledDate() {
		return this.scheduledDate;
	}

	public void setScheduledDate(Date scheduledDate) {
		this.scheduledDate = scheduledDate;
	}

	public Date getReadyDate() {
		return this.readyDate;
	}

	public void setReadyDate(Date readyDate) {
		this.readyDate = readyDate;
	}
}
