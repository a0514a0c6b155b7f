/*
 * Drives the app against the test server from PermitTestSupport to check recovery from errors: an
 * expired token, a missing record type, an empty inspection-type list, and the toast each error
 * reply gives. Each test changes server.data() or loads fresh data, then waits on the main looper
 * for the screen or toast it expects.
 */
package com.cytario.allencountyinspectionrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cytario.allencountyinspectionrequest.fragments.FragmentPermit;

import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ErrorPathsTest extends PermitTestSupport {

	@Test
	public void expiredTokenLogsInAgainAndRepeatsTheCall() throws Exception {
		ActivityPermitInspection activity = openPermits("P26-0001", "LIC100", "4321");
		String oldToken = Common.userDetail.getToken();
		// Reloading the server comes before the history click, so the two rows must arrive with a
		// token other than oldToken; that proves the call went through a fresh login.
		server.load(server.data());

		row((ListView) activity.findViewById(R.id.listViewPermit), 0).findViewById(R.id.buttonInspectionHistory).performClick();
		ActivityInspectionHistory history = started(ActivityInspectionHistory.class);
		final ListView list = (ListView) history.findViewById(R.id.listViewInspectionHistory);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertNotEquals(oldToken, Common.userDetail.getToken());
	}

	@Test
	public void typeLookupsRecoverFromErrorReplies() throws Exception {
		ActivityPermitInspection permits = openPermits("P26-0001", "LIC100", "4321");
		ListView list = (ListView) permits.findViewById(R.id.listViewPermit);
		FragmentPermit.selectedPermitItemId = 0;
		// Without the BLD-RES-NEW type, the lookup after the direct TASK_LOGIN callback finds
		// nothing, and the fragment must answer with the no-records toast.
		server.data().getJSONObject("recordTypes").remove("BLD-RES-NEW");
		ShadowToast.reset();
		((FragmentPermit) permits.getFragmentManager().findFragmentByTag("FragmentPermit")).onTaskComplete(Constants.TASK_LOGIN);
		waitUntil(() -> permits.getString(R.string.txt_msg_norecordsfound).equals(ShadowToast.getTextOfLatestToast()));

		// Restoring the data brings the type back, so scheduling lists all eight inspection types.
		server.load(server.data());
		row(list, 0).findViewById(R.id.buttonScheduleInspection).performClick();
		final ActivityGroupCode types = started(ActivityGroupCode.class);
		waitUntil(() -> ((ListView) types.findViewById(R.id.listViewCategory)).getAdapter() != null);
		assertEquals(8, ((ListView) types.findViewById(R.id.listViewCategory)).getAdapter().getCount());

		// With an empty inspectionTypes array on the first record, the group screen must show its
		// no-group error instead of a list.
		server.data().getJSONArray("records").getJSONObject(0).put("inspectionTypes", new JSONArray());
		row(list, 0).findViewById(R.id.buttonScheduleInspection).performClick();
		final ActivityGroupCode none = started(ActivityGroupCode.class);
		waitUntil(() -> none.findViewById(R.id.textViewError).getVisibility() == View.VISIBLE);
		assertEquals(none.getString(R.string.txt_error_nogroupfound), ((TextView) none.findViewById(R.id.textViewError)).getText().toString());
	}

	/**
	 * Resets toasts first, so a toast left from an earlier step cannot end the wait.
	 */
	private static void searchExpectingToast(String license, String toast) throws Exception {
		ShadowToast.reset();
		search("P26-0001", license, "4321");
		waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void errorRepliesGiveTheirToasts() throws Exception {
		// Each step changes one thing and expects its own toast: an unknown license, a record
		// without a group, a changed client password, then no active network.
		searchExpectingToast("LIC999", "Invalid license number.");

		JSONObject data = data();
		data.getJSONArray("records").getJSONObject(1).remove("group");
		server.load(data);
		searchExpectingToast("LIC100", "Unauthorized request.");

		data.getJSONObject("client").put("password", "changed");
		server.load(data);
		searchExpectingToast("LIC100", "Incorrect username or password");

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes Common.isInternetConnectionAvailable return false, so the
		// search reports no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		searchExpectingToast("LIC100", "No internet connection available.");
	}
}
