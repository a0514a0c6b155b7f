/*
 * Shared Robolectric base for the app's tests. A static initializer starts one PermitServer on a
 * free port and publishes its URL in the "permit.url" system property before any test runs. Before
 * each test, resetApp clears the app's static state and reloads the server's data. The helpers
 * drive the app in the order it needs: search, wait for the started activity, run main-looper
 * tasks until worker replies have arrived, then read views, alerts and the server's stored JSON.
 * Test data comes from permits.json with relative day tokens, so its dates follow the current
 * local day.
 */
package com.cytario.allencountyinspectionrequest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cytario.allencountyinspectionrequest.datastructures.InspectionManager;
import com.cytario.allencountyinspectionrequest.datastructures.PermitManager;
import com.cytario.allencountyinspectionrequest.fragments.FragmentInspection;
import com.cytario.allencountyinspectionrequest.fragments.FragmentPermit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import permitserver.PermitServer;

/** Runs the app against the permit-system stand-in, started once on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class PermitTestSupport {
	/**
	 * Built once per JVM and shared by every test class, so its data must be reloaded before each
	 * test rather than rebuilt.
	 */
	protected static final PermitServer server;

	static {
		try {
			// Port 0 lets the operating system choose a free port, which port() reads back; the
			// empty JSONObject is replaced when resetApp loads the test data.
			server = new PermitServer(0, new JSONObject());
		} catch (IOException e) {
			// A checked exception cannot leave a static initializer, so it is wrapped; the class
			// then fails to initialize and none of its tests run.
			throw new IllegalStateException(e);
		}
		// Set in the static initializer, so it is in place before any test builds an activity that
		// reads "permit.url".
		System.setProperty("permit.url", "http://127.0.0.1:" + server.port());
	}

	/**
	 * Captured when each test instance is created, before setTimeOfDay can change the default, so
	 * that restoreTimeZone can put it back.
	 */
	private final TimeZone timeZone = TimeZone.getDefault();

	/**
	 * Many app fields are static and survive from one test to the next in the same JVM, so each is
	 * reset to a known start. The server data is reloaded because earlier tests add and edit
	 * inspections.
	 */
	@Before
	public void resetApp() throws Exception {
		Common.userDetail = null;
		Common.buttonTypeText = "Building";
		Common.managerSelectedCategories.Clear();
		Common.PAGE_OFFSET = 0;
		FragmentPermit.permitManager = new PermitManager();
		FragmentPermit.hasMore = false;
		FragmentInspection.inspectionManagerDisplay = new InspectionManager();
		FragmentInspection.inspectionCounter = 0;
		ActivityPermitInspection.fragmentInspection = null;
		ActivitySubmitPermitInspection.rescheduled = false;
		ActivityValidate.validationOn = false;
		ActivityAvailableInspectionDate.inspType = Common.INSP_TYPE_DATE.PERMIT;
		server.load(data());
	}

	/**
	 * Sets the local time of day that the app reads (through the default time zone, which every
	 * java.util date the app makes follows), and loads the test data as of that local day.
	 */
	protected static void setTimeOfDay(int hour, int minute) throws Exception {
		// Milliseconds since midnight UTC. For example, at 10:30 UTC this is 37,800,000.
		long msOfDay = System.currentTimeMillis() % 86400000L;
		// The zone offset is the wanted time of day minus the current UTC time of day, so local
		// clocks read hour:minute. For example, 15:00 (54,000,000 ms) at 10:30 UTC gives
		// +16,200,000 ms, which is +4:30. Both terms are under a day, so the int cast cannot
		// overflow.
		TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 60 + minute) * 60000L - msOfDay), "Test"));
		// Day tokens are resolved again because the shifted zone can move the local date forward
		// or back a day.
		server.load(data());
	}

	@After
	public void restoreTimeZone() {
		// TimeZone.setDefault is JVM-wide, so without this a shifted zone would carry over into
		// later tests.
		TimeZone.setDefault(timeZone);
	}

	/** The test data, with "DAY+n" / "DAY-n" turned into dates n days from today. */
	protected static JSONObject data() throws Exception {
		// Read from the root of the test classpath. A missing resource gives null and fails at
		// readAllBytes.
		InputStream in = PermitTestSupport.class.getResourceAsStream("/permits.json");
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		// Matches tokens such as DAY+3 or DAY-1. Group 1 keeps the sign, which Integer.parseInt
		// accepts.
		Matcher matcher = Pattern.compile("DAY([+-]\\d+)").matcher(text);
		StringBuffer out = new StringBuffer();
		while (matcher.find()) {
			// Each token becomes a yyyy-MM-dd date. That text holds no $ or backslash, so
			// appendReplacement copies it as it is.
			matcher.appendReplacement(out, day(Integer.parseInt(matcher.group(1))));
		}
		// Copies the text after the last token; without this, the JSON would be cut off.
		matcher.appendTail(out);
		return new JSONObject(out.toString());
	}

	protected static String day(int offset) {
		// Calendar.getInstance follows the current default zone, so the date follows setTimeOfDay.
		// add rolls over month and year ends.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	/** Runs main-thread tasks, as the replies of the app's worker threads arrive, until the condition holds. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Tasks that other threads post to the main looper run only when this loop runs them.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// A 20-second limit, so a reply that never arrives fails the test instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			// Runs one task at a time so the condition is checked again after each one. When
			// nothing is queued, it sleeps briefly so background threads can post work.
			if (!looper.isIdle()) {
				looper.runOneTask();
			} else {
				Thread.sleep(5);
			}
		}
	}

	/** Waits for the app to start an activity of the class, and starts it. */
	protected static <T extends Activity> T started(final Class<T> type) throws Exception {
		waitUntil(() -> {
			// Peeks without consuming, so the intent stays queued for getNextStartedActivity
			// below. If a different activity is queued first, the wait runs until the limit.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(type.getName());
		});
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Built from the app's own intent so its extras reach the new activity; setup takes it
		// through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void idle() {
		// Runs every task already queued on the main looper, but not work still pending on other
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button of the latest alert and runs the click. */
	protected static void press(int button) {
		// Relies on the previous step having shown the alert, so that it is the latest one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Shows the Inspections tab and gives its list. */
	protected static ListView inspectionsTab(ActivityPermitInspection activity) {
		// Index 1 is the Inspections tab. idle lets the tab switch finish before the list is
		// looked up.
		activity.getActionBar().setSelectedNavigationItem(1);
		idle();
		return (ListView) activity.findViewById(R.id.listViewInspections);
	}

	/** The list position of the upcoming inspection of that id, or -1. */
	protected static int position(String id) {
		// Linear scan of the shared display list, in display order.
		for (int i = 0; i < FragmentInspection.inspectionManagerDisplay.getSize(); i++) {
			if (FragmentInspection.inspectionManagerDisplay.getInspectionAt(i).getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns without waiting. Callers either read an immediate alert or wait for the started
	 * activity.
	 */
	protected static ActivitySearch search(String permitNo, String license, String pin) throws Exception {
		ActivitySearch activity = Robolectric.buildActivity(ActivitySearch.class).setup().get();
		type(activity, R.id.editTextPermitNumber, permitNo);
		type(activity, R.id.editTextLicNumber, license);
		type(activity, R.id.editTextPinNumber, pin);
		activity.findViewById(R.id.relativeLayoutSearch).performClick();
		return activity;
	}

	/** Searches from ActivitySearch and opens the permit screen, with every permit's inspections loaded. */
	protected static ActivityPermitInspection openPermits(String permitNo, String license, String pin) throws Exception {
		search(permitNo, license, pin);
		ActivityPermitInspection activity = started(ActivityPermitInspection.class);
		// Waits until the inspection counter is back at zero and the first permit is no longer
		// downloading. getPermitAt(0) assumes the search returned at least one permit.
		waitUntil(() -> FragmentInspection.inspectionCounter == 0 && !FragmentPermit.permitManager.getPermitAt(0).isDownloading());
		return activity;
	}

	/** The stand-in's stored inspection of that id. */
	protected static JSONObject stored(String inspectionId) throws Exception {
		// Linear search of the server's inspections array by id; returns null when no entry
		// matches.
		for (int i = 0; i < server.data().getJSONArray("inspections").length(); i++) {
			if (server.data().getJSONArray("inspections").getJSONObject(i).getString("id").equals(inspectionId)) {
				return server.data().getJSONArray("inspections").getJSONObject(i);
			}
		}
		return null;
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static View row(ListView list, int position) {
		// Asks the adapter for a new row with no recycled view, so the row reflects the current
		// data even if the list was never laid out.
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog has been shown.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}
}
