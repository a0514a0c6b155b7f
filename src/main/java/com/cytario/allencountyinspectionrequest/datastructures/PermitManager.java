/*
 * Wraps an ArrayList of Permit objects in insertion order; indexed calls throw
 * IndexOutOfBoundsException outside 0 to size minus one.
 */
package com.cytario.allencountyinspectionrequest.datastructures;

import java.util.ArrayList;

public class PermitManager {
	private ArrayList<Permit> permitList = new ArrayList<Permit>();

	public int getSize() {
		return permitList.size();
	}

	public void addPermit(Permit permit) {
		permitList.add(permit);
	}

	public Permit getPermitAt(int index) {
		return permitList.get(index);
	}

	public void setPermitAt(int index, Permit permit) {
		permitList.set(index, permit);
	}

	public void removePermitAt(int index) {
		permitList.remove(index);
	}

	/**
	 * Returns the live list, so sorting it with PermitComparatorDate also reorders this manager.
	 */
	public ArrayList<Permit> getPermitList() {
		return permitList;
	}

	public void Clear() {
		permitList.clear();
	}

	public void addCollection(PermitManager manager) {
		this.permitList.addAll(manager.getPermitList());
	}

}
