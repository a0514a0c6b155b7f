/*
 * Compares inspection types by sorting number read as an integer, so "9" sorts before "10"; an
 * empty or non-numeric value throws NumberFormatException.
 */
package com.cytario.allencountyinspectionrequest;

import com.cytario.allencountyinspectionrequest.datastructures.Category;

import java.util.Comparator;

/** Orders inspection types by their sorting number, lowest first. */
public class ComparatorCategory implements Comparator<Category> {
	@Override
	public int compare(Category o1, Category o2) {
		return Integer.compare(Integer.parseInt(o1.getSortingid()), Integer.parseInt(o2.getSortingid()));
	}
}
