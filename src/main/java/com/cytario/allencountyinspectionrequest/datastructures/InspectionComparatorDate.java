package com.cytario.allencountyinspectionrequest.datastructures;

import java.util.Comparator;

public class InspectionComparatorDate implements Comparator<Inspection> {
	/*
	 * methods to compare inspection's dates ensuring sorting is ok in arrays;
	 * the reversed comparison is inverted again, so the result sorts by date
	 * stamp from oldest to newest
	 */

	@Override
	public int compare(Inspection o1, Inspection o2) {
		String date1 = o1.getDateTimeStamp();
		String date2 = o2.getDateTimeStamp();

		// Strings compare character by character, so stamps need fixed-width fields for this order
		// to match time order.
		int compare = date2.compareTo(date1);

		if (compare < 0) {
			compare = 1;
		} else if (compare > 0) {
			compare = -1;
		}

		return compare;
	}
}
