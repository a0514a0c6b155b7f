package com.cytario.allencountyinspectionrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ErrorPathsTest extends PermitTestSupport {

	@Test
	public void expiredTokenLogsInAgainAndRepeatsTheCall() throws Exception {
		ActivityPermitInspection activity = openPermits("P26-0001", "LIC100", "4321");
		String oldToken = Common.userDetail.getToken();
		server.load(server.data());

		row((ListView) activity.findViewById(R.id.listViewPermit), 0).findViewById(R.id.buttonInspectionHistory).performClick();
		ActivityInspectionHistory history = started(ActivityInspectionHistory.class);
		final ListView list = (ListView) history.findViewById(R.id.listViewInspectionHistory);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertNotEquals(oldToken, Common.userDetail.getToken());
	}

	private static void searchExpectingToast(String license, String toast) throws Exception {
		ShadowToast.reset();
		search("P26-0001", license, "4321");
		waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void errorRepliesGiveTheirToasts() throws Exception {
		searchExpectingToast("LIC999", "Invalid license number.");

		JSONObject data = data();
		data.getJSONArray("records").getJSONObject(1).remove("group");
		server.load(data);
		searchExpectingToast("LIC100", "Unauthorized request.");

		data.getJSONObject("client").put("password", "changed");
		server.load(data);
		searchExpectingToast("LIC100", "Incorrect username or password");

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		searchExpectingToast("LIC100", "No internet connection available.");
	}
}
