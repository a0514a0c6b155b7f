/*
 * Wraps an ArrayList of Inspection objects and passes each call straight through, so the order is
 * insertion order unless a caller sorts the list from getInspectionList, for example with
 * InspectionComparatorDate.
 */
package com.cytario.allencountyinspectionrequest.datastructures;

import java.util.ArrayList;

public class InspectionManager {
	private ArrayList<Inspection> inspectionList = new ArrayList<Inspection>();

	public int getSize() {
		return inspectionList.size();
	}

	public void addInspection(Inspection inspection) {
		inspectionList.add(inspection);
	}

	public Inspection getInspectionAt(int index) {
		return inspectionList.get(index);
	}

	public void setInspectionAt(int index, Inspection inspection) {
		inspectionList.set(index, inspection);
	}

	public void removeInspectionAt(int index) {
		inspectionList.remove(index);
	}

	public ArrayList<Inspection> getInspectionList() {
		return inspectionList;
	}

	public void Clear() {
		inspectionList.clear();
	}

	/**
	 * Appends the other manager's current elements by reference; a null manager throws
	 * NullPointerException.
	 */
	public void addCollection(InspectionManager manager) {
		this.inspectionList.addAll(manager.getInspectionList());
	}

}
