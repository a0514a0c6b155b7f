/*
 * Keeps SelectDate objects in an ArrayList in the order they were added and forwards every call to
 * it.
 */
package com.cytario.allencountyinspectionrequest.datastructures;

import java.util.ArrayList;

public class SelectDateManager {
	private ArrayList<SelectDate> dateList = new ArrayList<SelectDate>();

	public int getSize() {
		return dateList.size();
	}

	public void addDate(SelectDate date) {
		dateList.add(date);
	}

	public SelectDate getDateAt(int index) {
		return dateList.get(index);
	}

	public void setDateAt(int index, SelectDate date) {
		dateList.set(index, date);
	}

	public void removeDateAt(int index) {
		dateList.remove(index);
	}

	public ArrayList<SelectDate> getDateList() {
		return dateList;
	}

	public void Clear() {
		dateList.clear();
	}

	/**
	 * Copies the references from the other manager's list onto the end of this one, so both then
	 * share the same SelectDate objects.
	 */
	public void addCollection(SelectDateManager manager) {
		this.dateList.addAll(manager.getDateList());
	}

}
