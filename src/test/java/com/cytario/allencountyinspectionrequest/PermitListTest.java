/*
 * Tests the permit list: paging with a load-more row, the order of inspection history and how
 * missing fields show, and professionals loaded for one record. Each test builds on data() or
 * server.data() from PermitTestSupport. It changes records, opens permits through the search flow
 * and waits for background loads to settle.
 */
package com.cytario.allencountyinspectionrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;

import com.cytario.allencountyinspectionrequest.datastructures.Permit;
import com.cytario.allencountyinspectionrequest.fragments.FragmentInspection;
import com.cytario.allencountyinspectionrequest.fragments.FragmentPermit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PermitListTest extends PermitTestSupport {

	@Test
	public void loadMoreFetchesTheNextPage() throws Exception {
		JSONObject data = data();
		JSONArray records = data.getJSONArray("records");
		// Adds twelve copies of the first record, all for LIC200 with custom ids ending in -7777.
		// For i = 1 that gives id suffix 1101, custom id B101-7777 and name Lot 1.
		for (int i = 1; i <= 12; i++) {
			JSONObject record = new JSONObject(records.getJSONObject(0).toString());
			record.put("id", "COUNTY-26REC-1" + (100 + i)).put("customId", "B" + (100 + i) + "-7777").put("name", "Lot " + i)
					.put("professionals", new JSONArray().put("LIC200"));
			records.put(record);
		}
		server.load(data);
		ActivityPermitInspection activity = openPermits("-7777", "LIC200", "2222");
		ListView list = (ListView) activity.findViewById(R.id.listViewPermit);

		// The first page shows ten permits plus the load-more row, 11 rows in all, with B101-7777
		// on top.
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("B101-7777", text(row(list, 0), R.id.textViewPermitRecordNo));
		assertEquals("Lot 1", text(row(list, 0), R.id.textViewPermitName));
		assertEquals("Permit Issued", text(row(list, 0), R.id.textViewPermitInspection));
		assertEquals("Residential New", text(row(list, 0), R.id.textViewPermitType));
		assertEquals("12 Main ST, Springfield, Allen, IN, 46801", text(row(list, 0), R.id.textViewPermitAddress));

		// Row 10 is the eleventh, the load-more row. Tapping it fetches the remaining two permits,
		// leaving 12 permits and 12 rows with no load-more row. The wait also needs every
		// inspection request done and the last permit no longer downloading.
		row(list, 10).findViewById(R.id.buttonLoadMore).performClick();
		waitUntil(() -> FragmentPermit.permitManager.getSize() == 12 && FragmentInspection.inspectionCounter == 0
				&& !FragmentPermit.permitManager.getPermitAt(11).isDownloading());
		assertEquals("B112-7777", FragmentPermit.permitManager.getPermitAt(11).getCustomId());
		assertEquals(12, list.getAdapter().getCount());
	}

	@Test
	public void historyListsPastInspectionsNewestFirst() throws Exception {
		ActivityPermitInspection activity = openPermits("P26-0001", "LIC100", "4321");
		// Removing the inspector name of stored inspection 5002 must make its row show N/A.
		stored("5002").remove("inspectorFullName");
		ListView permits = (ListView) activity.findViewById(R.id.listViewPermit);
		row(permits, 0).findViewById(R.id.buttonInspectionHistory).performClick();
		ActivityInspectionHistory history = started(ActivityInspectionHistory.class);
		final ListView list = (ListView) history.findViewById(R.id.listViewInspectionHistory);
		waitUntil(() -> list.getAdapter() != null);

		assertEquals("BP26-0001", text(history.getWindow().getDecorView(), R.id.textViewPermitRecordNo));
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is the newest, since ComparatorInspections sorts stamps in descending order; this
		// row's comments view is hidden.
		View newest = row(list, 0);
		assertEquals("229 ROUGH PLUMBING", text(newest, R.id.textViewInspectionType));
		assertEquals("N/A", text(newest, R.id.textViewInspectorName));
		assertEquals("Stop Work Order Penalty", text(newest, R.id.textViewStatus));
		assertEquals(View.GONE, newest.findViewById(R.id.textViewComments).getVisibility());
		View older = row(list, 1);
		assertEquals("226 DWV TOPOUT", text(older, R.id.textViewInspectionType));
		assertEquals("Sam Ward", text(older, R.id.textViewInspectorName));
		// Each comment is followed by a blank line, hence the trailing line breaks. substring(8)
		// takes the characters after yyyy-MM-, the day of the month.
		assertEquals("Pipes secured.\n\nRe-check vent.\n\n", text(older, R.id.textViewComments));
		assertEquals(day(-21).substring(8), text(older, R.id.textViewDateNo));
	}

	@Test
	public void professionalsOfARecordLandOnItsPermit() throws Exception {
		ActivityPermitInspection activity = openPermits("P26-0001", "LIC100", "4321");
		JSONObject data = server.data();
		data.getJSONArray("professionals").getJSONObject(0).put("businessName", "Oak Builders LLC").put("phone1", "5550999");
		final Permit permit = FragmentPermit.permitManager.getPermitAt(0);

		// Called directly with no task and no progress dialog; the professional's data must land
		// on permit 0 and leave permit 1 unchanged.
		new CommunicationModule().loadProfessionalsForRecordID(activity, null, 0, "26REC-0001", null);
		waitUntil(() -> permit.getBusinessName().equals("Oak Builders LLC"));
		assertEquals("5550999", permit.getPhone());
		assertEquals("Ann", permit.getFirstName());
		assertEquals("ann@example.com", permit.getEmail());
		assertFalse(FragmentPermit.permitManager.getPermitAt(1).getBusinessName().equals("Oak Builders LLC"));
	}
}
