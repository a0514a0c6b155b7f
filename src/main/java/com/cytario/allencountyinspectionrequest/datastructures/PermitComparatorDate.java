package com.cytario.allencountyinspectionrequest.datastructures;

import java.util.Comparator;

public class PermitComparatorDate implements Comparator<Permit> {
	/*
	 * methods to compare permits dates ensuring proper sorting in arrays
	 */

	@Override
	public int compare(Permit o1, Permit o2) {
		String date1 = o1.getDateTimeStamp();
		String date2 = o2.getDateTimeStamp();

		// descending order
		int compare = date1.compareTo(date2);

		// Flipping the sign puts later stamps first; equal stamps give 0, and a null stamp throws
		// NullPointerException.
		if (compare < 0) {
			compare = 1;
		} else if (compare > 0) {
			compare = -1;
		}

		return compare;
	}
}
