/*
 * Sorts inspections newest first by comparing the second stamp to the first. An empty stamp counts
 * as 0, so undated inspections sort last.
 */
package com.cytario.allencountyinspectionrequest;

import com.cytario.allencountyinspectionrequest.datastructures.Inspection;

import java.util.Comparator;

/** Orders past inspections by their date stamp (epoch milliseconds), newest first. */
public class ComparatorInspections implements Comparator<Inspection> {
	@Override
	public int compare(Inspection o1, Inspection o2) {
		return Long.compare(stamp(o2), stamp(o1));
	}

	private static long stamp(Inspection inspection) {
		return inspection.getDateTimeStamp().equals("") ? 0 : Long.parseLong(inspection.getDateTimeStamp());
	}
}
