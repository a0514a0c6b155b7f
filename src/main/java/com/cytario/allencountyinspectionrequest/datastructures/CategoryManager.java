/*
 * Keeps Category objects in a growable ArrayList and passes each call straight to it, so indexes
 * are zero-based and any index outside 0 to size minus one throws IndexOutOfBoundsException.
 */
package com.cytario.allencountyinspectionrequest.datastructures;

import java.util.ArrayList;

public class CategoryManager {
	private ArrayList<Category> categoryList = new ArrayList<Category>();

	public int getSize() {
		return categoryList.size();
	}

	public void addCategory(Category category) {
		categoryList.add(category);
	}

	public Category getCategoryAt(int index) {
		return categoryList.get(index);
	}

	public void setCategoryAt(int index, Category category) {
		categoryList.set(index, category);
	}

	public void removeCategoryAt(int index) {
		categoryList.remove(index);
	}

	/**
	 * Removes only the first element that equals() matches and does nothing if none matches.
	 */
	public void removeCategory(Category category) {
		categoryList.remove(category);
	}

	/**
	 * Returns the live list, not a copy, so edits made through it change this manager.
	 */
	public ArrayList<Category> getCategoryList() {
		return categoryList;
	}

	public void Clear() {
		categoryList.clear();
	}

	public void addCollection(CategoryManager manager) {
		this.categoryList.addAll(manager.getCategoryList());
	}

}
