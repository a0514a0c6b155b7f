/*
 * Covers the screens outside the main permit flow: the update check, the home screen's license
 * search and type toggle, the validate screen and the language screen. AppUpdateManager is driven
 * here through static test hooks. noUpdate resets it after every test, so one test's update state
 * does not carry into the next. enter types a license and sends an Enter key, which starts the
 * search on the home and validate screens.
 */
package com.cytario.allencountyinspectionrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cytario.allencountyinspectionrequest.fragments.FragmentInspection;
import com.cytario.allencountyinspectionrequest.fragments.FragmentPermit;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OtherScreensTest extends PermitTestSupport {

	@After
	public void noUpdate() {
		AppUpdateManager.setUpdateState(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.UNKNOWN);
	}

	private static void enter(Activity activity, String license) {
		type(activity, R.id.editTextLicenseNumber, license);
		// Only ACTION_DOWN is sent, so the screens must act on the key-down of Enter.
		activity.findViewById(R.id.editTextLicenseNumber).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void updateCheckShowsOnlyAReportedUpdate() throws Exception {
		// With no update reported, opening the search screen shows no dialog.
		Robolectric.buildActivity(ActivitySearch.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// An available update must start exactly one update flow. A downloaded one instead shows
		// the ready alert, and its neutral button installs the update.
		AppUpdateManager.setUpdateState(UpdateAvailability.UPDATE_AVAILABLE, InstallStatus.UNKNOWN);
		Robolectric.buildActivity(ActivitySearch.class).setup();
		assertEquals(1, AppUpdateManager.getUpdateFlowsStarted());

		AppUpdateManager.setUpdateState(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.DOWNLOADED);
		Robolectric.buildActivity(ActivitySearch.class).setup();
		assertEquals("New app is ready!", alertMessage());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(InstallStatus.INSTALLED, AppUpdateManager.getInstallStatus());
	}

	@Test
	public void homeSearchesByLicense() throws Exception {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		enter(home, "");
		// An empty license gives the prompt alert instead of a search.
		assertEquals("Please enter license number.", alertMessage());

		// Spaces are removed from the typed license, so "LIC 100" becomes "LIC100" in the field
		// before the search.
		enter(home, "LIC 100");
		assertEquals("LIC100", ((EditText) home.findViewById(R.id.editTextLicenseNumber)).getText().toString());
		ActivityPermitInspection permits = started(ActivityPermitInspection.class);
		assertEquals(3, FragmentPermit.permitManager.getSize());
		assertEquals("12 Main ST, Springfield, IN 46801", FragmentPermit.permitManager.getPermitAt(0).getAddress());
		// Waits until FragmentInspection.inspectionCounter is back to 0 and three inspections are
		// ready to display, then expects the three permit rows of LIC100.
		waitUntil(() -> FragmentInspection.inspectionCounter == 0 && FragmentInspection.inspectionManagerDisplay.getSize() == 3);
		assertEquals(3, ((ListView) permits.findViewById(R.id.listViewPermit)).getAdapter().getCount());
	}

	@Test
	public void homeToggleAndSearchBar() throws Exception {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		Button building = (Button) home.findViewById(R.id.buttonBuilding);
		// Tapping Planning sets the type text to Fire and gives the Building button its unselected
		// drawable.
		home.findViewById(R.id.buttonPlanning).performClick();
		assertEquals("Fire", Common.buttonTypeText);
		assertEquals(R.drawable.buttonnormalleft, shadowOf(building.getBackground()).getCreatedFromResId());

		home.findViewById(R.id.relativeLayoutSearch).performClick();
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivitySearch.class.getName(), search.getComponent().getClassName());
		// Setting the type back to Building before a cancelled result returns checks that home
		// redraws its toggle from Common.buttonTypeText on return.
		Common.buttonTypeText = "Building";
		shadowOf(home).receiveResult(search, Activity.RESULT_CANCELED, null);
		assertEquals(R.drawable.buttonselectedleft, shadowOf(building.getBackground()).getCreatedFromResId());
		assertEquals(home.getResources().getColor(R.color.buttonWhite), building.getCurrentTextColor());
	}

	@Test
	public void validateOpensTheRecordTypesFirstGroup() throws Exception {
		ActivityPermitInspection permits = openPermits("P26-0001", "LIC100", "4321");
		row((ListView) permits.findViewById(R.id.listViewPermit), 0).findViewById(R.id.buttonScheduleInspection).performClick();
		// Clears the activities started so far, so the later null check sees only what the
		// validate screen starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		ActivityValidate validate = Robolectric.buildActivity(ActivityValidate.class).setup().get();
		enter(validate, "LIC100");
		// LIC100 on this screen gives the no-record-for-license alert, read through alertText.
		waitUntil(() -> RuntimeEnvironment.getApplication().getString(R.string.txt_msg_norecordfound_license).equals(alertText()));

		// With BLD-RES-NEW removed, LIC200 gives the no-records toast and opens nothing. Once the
		// type is put back, the group screen opens with selectedID BLD_RES and validate finishes.
		JSONObject type = (JSONObject) server.data().getJSONObject("recordTypes").remove("BLD-RES-NEW");
		ShadowToast.reset();
		enter(validate, "LIC200");
		waitUntil(() -> RuntimeEnvironment.getApplication().getString(R.string.txt_msg_norecordsfound).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		server.data().getJSONObject("recordTypes").put("BLD-RES-NEW", type);
		enter(validate, "LIC200");
		started(ActivityGroupCode.class);
		assertEquals("BLD_RES", ActivityGroupCode.selectedID);
		assertTrue(validate.isFinishing());
	}

	/**
	 * Returns the text of the latest dialog when its view is a TextView, or null otherwise, so a
	 * wait can poll it before any dialog exists.
	 */
	private static String alertText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && shadowOf(dialog).getView() instanceof TextView ? ((TextView) shadowOf(dialog).getView()).getText().toString() : null;
	}

	@Test
	public void languageScreenShowsItsButtons() throws Exception {
		// The Spanish button is checked only for its label and for starting no screen.
		ActivityLanguage language = Robolectric.buildActivity(ActivityLanguage.class).setup().get();
		assertEquals("English", ((Button) language.findViewById(R.id.buttonEnglish)).getText().toString());
		language.findViewById(R.id.buttonSpanish).performClick();
		assertEquals("Español", ((Button) language.findViewById(R.id.buttonSpanish)).getText().toString());
		assertNull(shadowOf(language).getNextStartedActivity());
	}
}
