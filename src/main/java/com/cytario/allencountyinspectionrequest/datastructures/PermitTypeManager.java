/*
 * Keeps PermitType objects in an ArrayList and forwards each call to it, so bad indexes and null
 * arguments behave as they do in ArrayList.
 */
package com.cytario.allencountyinspectionrequest.datastructures;

import java.util.ArrayList;

public class PermitTypeManager {

	/**
	 * Named permitList, yet it holds PermitType entries, not Permit; the Permit-named methods
	 * below act on these.
	 */
	private ArrayList<PermitType> permitList = new ArrayList<PermitType>();

	public int getSize() {
		return permitList.size();
	}

	public void addPermit(PermitType permit) {
		permitList.add(permit);
	}

	public PermitType getPermitAt(int index) {
		return permitList.get(index);
	}

	public void setPermitAt(int index, PermitType permit) {
		permitList.set(index, permit);
	}

	public void removePermitAt(int index) {
		permitList.remove(index);
	}

	public ArrayList<PermitType> getPermitList() {
		return permitList;
	}

	public void Clear() {
		permitList.clear();
	}

	public void addCollection(PermitTypeManager manager) {
		this.permitList.addAll(manager.getPermitList());
	}

}
