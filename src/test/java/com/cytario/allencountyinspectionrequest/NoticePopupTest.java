/*
 * Checks the notice popup read from the settings notice under the app's enterprise key. The popup
 * shows only when today lies in its start-to-end range, still shows when the dates cannot be read,
 * and blocks a search when blockingCall is true. openWithNotice writes the notice into fresh data,
 * opens the search screen and waits until appSecret has a start date, meaning the notice has
 * loaded.
 */
package com.cytario.allencountyinspectionrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


public class NoticePopupTest extends PermitTestSupport {

	private static ActivitySearch openWithNotice(int fromDay, int toDay, boolean blocking) throws Exception {
		JSONObject data = data();
		// replace turns the dashes of day() into slashes, the form these notice dates are given
		// in.
		data.getJSONObject("notices").getJSONObject("county-enterprise-key").getJSONObject("android")
				.put("title", "Office closed").put("message", "Inspections resume Monday.")
				.put("startDate", day(fromDay).replace('-', '/')).put("endDate", day(toDay).replace('-', '/')).put("blockingCall", blocking);
		server.load(data);
		ActivitySearch activity = Robolectric.buildActivity(ActivitySearch.class).setup().get();
		waitUntil(() -> activity.appSecret.getStartDate() != null);
		return activity;
	}

	@Test
	public void noticeShowsInsideItsDateRangeOnly() throws Exception {
		// A range from yesterday to tomorrow holds today, so the dialog appears; a range two to
		// five days ahead must leave no dialog.
		openWithNotice(-1, 1, false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Office closed", shadowOf(dialog).getTitle().toString());
		assertEquals("Inspections resume Monday.", alertMessage());

		ShadowAlertDialog.reset();
		openWithNotice(2, 5, false);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Dates of TBD cannot be read, yet the test expects the notice to show.
		JSONObject data = data();
		data.getJSONObject("notices").getJSONObject("county-enterprise-key").getJSONObject("android")
				.put("title", "Office closed").put("message", "No dates given.").put("startDate", "TBD").put("endDate", "TBD");
		server.load(data);
		Robolectric.buildActivity(ActivitySearch.class).setup();
		waitUntil(() -> "No dates given.".equals(alertMessage()));
	}

	@Test
	public void blockingNoticeStopsTheSearch() throws Exception {
		// With blockingCall true, the search click only repeats the notice: no screen starts and
		// no login sets Common.userDetail.
		ActivitySearch activity = openWithNotice(-1, 1, true);
		ShadowAlertDialog.reset();
		type(activity, R.id.editTextPermitNumber, "P26-0001");
		type(activity, R.id.editTextLicNumber, "LIC100");
		type(activity, R.id.editTextPinNumber, "4321");
		activity.findViewById(R.id.relativeLayoutSearch).performClick();

		assertEquals("Inspections resume Monday.", alertMessage());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNull(Common.userDetail);
	}
}
