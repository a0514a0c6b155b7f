/*
 * Robolectric tests for a permit's inspections tab, run against the permit server held in the
 * inherited server field. One test checks the listed rows, then checks that a menu refresh picks
 * up an inspection added straight to the server data. The other edits a row's contact and checks
 * that both the list and the stored inspection change. Both tests read results through the static
 * FragmentInspection.inspectionManagerDisplay.
 */
package com.cytario.allencountyinspectionrequest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.cytario.allencountyinspectionrequest.fragments.FragmentInspection;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpcomingInspectionsTest extends PermitTestSupport {

	/**
	 * Sorted so the asserted list does not depend on the order the inspections were loaded or
	 * shown.
	 */
	private static List<String> ids() {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < FragmentInspection.inspectionManagerDisplay.getSize(); i++) {
			ids.add(FragmentInspection.inspectionManagerDisplay.getInspectionAt(i).getId());
		}
		Collections.sort(ids);
		return ids;
	}

	@Test
	public void inspectionsTabListsUpcomingInspectionsAndRefreshes() throws Exception {
		ActivityPermitInspection activity = openPermits("P26-0001", "LIC100", "4321");
		ListView list = inspectionsTab(activity);

		assertEquals("[5001, 5004, 5005]", ids().toString());
		assertEquals(3, list.getAdapter().getCount());
		// The row is found by inspection id rather than by a fixed index, since the sorted ids say
		// nothing about display order.
		View row = row(list, position("5005"));
		assertEquals("1 - En Route", text(row, R.id.textViewStatus));
		assertEquals("228 ROUGH FRAME", text(row, R.id.textViewInspection));
		assertEquals("EP26-0001", text(row, R.id.textViewPermitRecordNo));
		assertEquals("40 Oak AV, Springfield, Allen, IN, 46802", text(row, R.id.textViewPermitAddress));
		assertEquals("Sam Ward", text(row, R.id.textViewPermitInspectorName));
		// The view with id textViewAMPM shows the contact name and phone, joined by a comma.
		assertEquals("Ann Lee,5550100", text(row, R.id.textViewAMPM));

		// The new inspection goes straight into the server's live data. Its status is in the
		// server's UPCOMING list, and its typeId must be one the app asks for, or the scheduled
		// search skips it.
		server.data().getJSONArray("inspections").put(new JSONObject().put("id", "5010").put("recordId", "COUNTY-26REC-0002")
				.put("typeId", "14").put("status", "4 - Concrete Requested").put("scheduleDate", day(2) + " 08:00:00"));
		shadowOf(activity).clickMenuItem(R.id.menuRefresh);
		// The refresh finishes in the background, so wait for the fourth id and for
		// inspectionCounter to return to 0 before checking the adapter.
		waitUntil(() -> ids().size() == 4 && FragmentInspection.inspectionCounter == 0);
		assertEquals("[5001, 5004, 5005, 5010]", ids().toString());
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void contactDetailUpdateShowsInTheList() throws Exception {
		ActivityPermitInspection activity = openPermits("P26-0001", "LIC100", "4321");
		ListView list = inspectionsTab(activity);
		list.performItemClick(row(list, 0), 0, 0);
		ActivityUpdateContactDetail update = started(ActivityUpdateContactDetail.class);

		// An empty name is rejected first; the phone check is reached only once a name is given.
		type(update, R.id.editTextContactName, "");
		update.findViewById(R.id.relativeLayoutSubmit).performClick();
		assertEquals("Please specify contact name.", alertMessage());
		type(update, R.id.editTextPhoneNumber, "");
		type(update, R.id.editTextContactName, "Joe Cole");
		// Submits through the image rather than the layout, so both submit controls are covered.
		update.findViewById(R.id.imageViewSubmit).performClick();
		assertEquals("Please specify phone number.", alertMessage());

		type(update, R.id.editTextContactName, "Joe Cole");
		type(update, R.id.editTextPhoneNumber, "5551234");
		update.findViewById(R.id.relativeLayoutSubmit).performClick();
		// The success message appears only after the server answers, hence the wait.
		waitUntil(() -> "Contact detail updated.".equals(alertMessage()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(true, update.isFinishing());

		// The result is delivered by hand because Robolectric does not pass a finished activity's
		// result back on its own.
		shadowOf(activity).receiveResult(update.getIntent(), Activity.RESULT_OK, null);
		assertEquals("Joe Cole,5551234", text(row(list, 0), R.id.textViewAMPM));
		// The new name must reach the stored inspection as well, not only the row's text.
		assertEquals("Joe Cole", stored(FragmentInspection.inspectionManagerDisplay.getInspectionAt(0).getId()).getString("requestorFirstName"));
	}
}
