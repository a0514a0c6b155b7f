/*
 * Tests the inspection-request flow that starts from a permit row. It covers the type list, the
 * rules that suggest or replace types, the concrete cut-off by time of day, contact validation,
 * and submission to the server. Each test searches, opens ActivityGroupCode through the row's
 * schedule button, taps categories and presses next. It then waits for
 * ActivitySubmitPermitInspection and checks the inspections the server stored. Results that would
 * return to earlier screens are delivered by hand with receiveResult, and the selections live in
 * the static Common.managerSelectedCategories that assertions read directly.
 */
package com.cytario.allencountyinspectionrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cytario.allencountyinspectionrequest.datastructures.Category;
import com.cytario.allencountyinspectionrequest.fragments.FragmentInspection;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RequestInspectionsTest extends PermitTestSupport {

	/**
	 * Presses the schedule button on the given permit row. It then waits until the category list
	 * has an adapter, so that names and tap have rows to read.
	 */
	private static ActivityGroupCode openTypes(ActivityPermitInspection permits, int row) throws Exception {
		row((ListView) permits.findViewById(R.id.listViewPermit), row).findViewById(R.id.buttonScheduleInspection).performClick();
		final ActivityGroupCode activity = started(ActivityGroupCode.class);
		waitUntil(() -> ((ListView) activity.findViewById(R.id.listViewCategory)).getAdapter() != null);
		return activity;
	}

	private static List<String> names(ActivityGroupCode activity) {
		ListView list = (ListView) activity.findViewById(R.id.listViewCategory);
		List<String> names = new ArrayList<String>();
		// Names are collected in adapter order, which is the order the assertions compare.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((Category) list.getAdapter().getItem(i)).getDisplayName());
		}
		return names;
	}

	/**
	 * Tapping a selected category again unselects it, as concreteTypesFollowTheTimeOfDay checks.
	 */
	private static Category tap(ActivityGroupCode activity, String name) {
		ListView list = (ListView) activity.findViewById(R.id.listViewCategory);
		int position = names(activity).indexOf(name);
		list.performItemClick(row(list, position), position, position);
		// Runs what the click posted, such as an alert or a time picker.
		idle();
		// Returns the Category object the adapter holds, so later isSelected and date checks see
		// the changes the app makes to it.
		return (Category) list.getAdapter().getItem(position);
	}

	private static void next(ActivityGroupCode activity) {
		activity.findViewById(R.id.relativeLayoutNext).performClick();
		idle();
	}

	/**
	 * Formats in the default zone, so the result is comparable with day() under setTimeOfDay.
	 */
	private static String date(Category category) {
		return new SimpleDateFormat("yyyy-MM-dd").format(category.getScheduledDate());
	}

	@Test
	public void requestingInspectionsFromAPermitRow() throws Exception {
		ActivityPermitInspection permits = openPermits("P26-0001", "LIC100", "4321");
		ActivityGroupCode types = openTypes(permits, 0);
		assertEquals("[101 CONCRETE FOOTING, 212 JOIST, 213 JOIST UNDERFLOOR COMBO, 217 EXT SHEATHING, 220 RESIDENTIAL ALL TRADES, "
				+ "226 DWV TOPOUT, 228 ROUGH FRAME, 229 ROUGH PLUMBING]", names(types).toString());

		// With nothing selected, next shows this alert and stays on the type list.
		next(types);
		assertEquals("Please select an inspection type.", alertMessage());

		tap(types, "228 ROUGH FRAME");
		tap(types, "229 ROUGH PLUMBING");
		next(types);
		// Selecting 228 and 229 together makes the app offer 220 as the first suggestion.
		AlertDialog suggestion = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("220 RESIDENTIAL ALL TRADES", shadowOf(suggestion).getItems()[0].toString());
		// Picks the first offered item, then continues with the negative button. Only one new
		// inspection is stored afterwards.
		suggestion.getListView().performItemClick(null, 0, 0);
		press(DialogInterface.BUTTON_NEGATIVE);

		ActivitySubmitPermitInspection submit = started(ActivitySubmitPermitInspection.class);
		// Compared after trim, so leading or trailing spaces in the prefilled name do not matter.
		assertEquals("Ann Lee", ((EditText) submit.findViewById(R.id.editTextContactName)).getText().toString().trim());
		assertEquals(View.GONE, submit.findViewById(R.id.textViewFirstChoice).getVisibility());
		// A single space is refused like an empty name, so the name check ignores surrounding
		// whitespace.
		type(submit, R.id.editTextContactName, " ");
		submit.findViewById(R.id.relativeLayoutSearch).performClick();
		assertEquals("Please specify contact name.", alertMessage());
		type(submit, R.id.editTextContactName, "Ann Lee");
		type(submit, R.id.editTextPhoneNumber, "");
		submit.findViewById(R.id.relativeLayoutSearch).performClick();
		assertEquals("Please specify phone number.", alertMessage());

		type(submit, R.id.editTextPhoneNumber, "5550100");
		// Array length before the submit; the new inspection is expected at exactly this index.
		int stored = server.data().getJSONArray("inspections").length();
		submit.findViewById(R.id.relativeLayoutSearch).performClick();
		waitUntil(() -> "Inspection(s) have been requested successfully".equals(alertMessage()));
		JSONArray inspections = server.data().getJSONArray("inspections");
		assertEquals(stored + 1, inspections.length());
		assertEquals("20", inspections.getJSONObject(stored).getString("typeId"));
		assertEquals("5 - Requested", inspections.getJSONObject(stored).getString("status"));
		// scheduleDate begins with yyyy-MM-dd. Its first ten characters are compared with today's
		// local date.
		assertEquals(day(0), inspections.getJSONObject(stored).getString("scheduleDate").substring(0, 10));

		// The success alert's positive button finishes the submit screen. Each earlier screen is
		// then given its result by hand and finishes in turn, until the permit screen reloads.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(submit.isFinishing());
		shadowOf(types).receiveResult(submit.getIntent(), Activity.RESULT_CANCELED, null);
		assertTrue(types.isFinishing());
		shadowOf(permits).receiveResult(types.getIntent(), Activity.RESULT_CANCELED, null);
		final String newId = inspections.getJSONObject(stored).getString("id");
		// The reload is done once no inspection requests remain and the new id appears in the
		// display list.
		waitUntil(() -> FragmentInspection.inspectionCounter == 0 && position(newId) >= 0);
	}

	@Test
	public void concreteTypesFollowTheTimeOfDay() throws Exception {
		// 15:00 local is after the 2:00 pm concrete cut-off, so the tap shows a warning before the
		// time picker.
		setTimeOfDay(15, 0);
		ActivityGroupCode types = openTypes(openPermits("P26-0001", "LIC100", "4321"), 0);
		Category concrete = tap(types, "101 CONCRETE FOOTING");
		assertTrue(alertMessage().startsWith("Concrete inspection can only be scheduled before 2:00 pm."));
		press(DialogInterface.BUTTON_POSITIVE);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// A 16:00 pick after the cut-off still selects the type, and its scheduled date becomes
		// tomorrow.
		picker.updateTime(16, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(concrete.isSelected());
		assertEquals(day(1), date(Common.managerSelectedCategories.getCategoryAt(0)));

		// A second tap unselects concrete and empties the shared selection.
		tap(types, "101 CONCRETE FOOTING");
		assertEquals(0, Common.managerSelectedCategories.getSize());
		// At 10:00 no warning appears; the time picker is the latest dialog right after the tap.
		setTimeOfDay(10, 0);
		tap(types, "101 CONCRETE FOOTING");
		picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 09:00 is earlier than the current 10:00, so it cannot be today; the app schedules
		// tomorrow and says so.
		picker.updateTime(9, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(alertMessage().startsWith("Your inspection will be scheduled for tomorrow at 09:00"));
		assertEquals(day(1), date(concrete));

		// Unselects, then selects again, to get a new picker.
		tap(types, "101 CONCRETE FOOTING");
		tap(types, "101 CONCRETE FOOTING");
		picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 11:30 is after the current time and before the cut-off, so the date stays today and the
		// ready time keeps the picked minutes.
		picker.updateTime(11, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(day(0), date(concrete));
		assertEquals("11:30", new SimpleDateFormat("HH:mm").format(concrete.getReadyDate()));
	}

	@Test
	public void selectionRulesOfferAndReplaceTypes() throws Exception {
		ActivityPermitInspection permits = openPermits("P26-0001", "LIC100", "4321");
		ActivityGroupCode types = openTypes(permits, 0);
		// With 226, 228 and 220 selected, next leaves the 226 entry unselected and goes straight
		// to the submit screen without asking.
		Category rough = tap(types, "226 DWV TOPOUT");
		tap(types, "228 ROUGH FRAME");
		tap(types, "220 RESIDENTIAL ALL TRADES");
		next(types);
		assertFalse(rough.isSelected());
		started(ActivitySubmitPermitInspection.class);

		types = openTypes(permits, 0);
		tap(types, "212 JOIST");
		tap(types, "217 EXT SHEATHING");
		next(types);
		// 212 with 217 leads first to an offer of 213. Accepting it brings a second alert whose
		// title offers a choice between 217 and 228.
		assertEquals("213 JOIST UNDERFLOOR COMBO", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("217 EXT SHEATING or 228 ROUGH FRAME", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		started(ActivitySubmitPermitInspection.class);

		// A second permit whose selected types lead to several suggestions at once.
		types = openTypes(openPermits("BP26-0005", "LIC100", "4321"), 0);
		for (String name : new String[] {"701 PHOTOVOLTAIC ATTACHMENT", "702 PHOTOVOLTAIC ROUGH WIRING", "201 BUILDING PRE DEMO",
				"215 DAYLIGHT PLANE", "243 DRYWALL / GYPSUM", "235 INSULATION", "605 A/C UNITS/FINAL"}) {
			tap(types, name);
		}
		next(types);
		// All eight suggestions arrive in one list, in the order compared below.
		CharSequence[] offered = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		List<String> offeredNames = new ArrayList<String>();
		for (CharSequence item : offered) {
			offeredNames.add(item.toString());
		}
		assertEquals("[703 PHOTOVOLTAIC FINAL, 202 TEMP CONST POWER/FINAL, 216 ROOF AND EXT SHEAT/ST. FRAME, 241 SHOWER PAN, "
				+ "244 TILE LATH, 242 TUB TEST, 608 HVAC PACKAGE UNIT, 609 FURNACE/FINAL]", offeredNames.toString());
		// Item 7 is the last offer. The negative button then continues with it added.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 7, 7);
		press(DialogInterface.BUTTON_NEGATIVE);
		// Seven taps plus the one chosen offer give eight selections, with the added one appended
		// last.
		assertEquals(8, Common.managerSelectedCategories.getSize());
		assertEquals("609 FURNACE/FINAL", Common.managerSelectedCategories.getCategoryAt(7).getDisplayName());
		started(ActivitySubmitPermitInspection.class);
	}

	@Test
	public void fireRequestsAreSetPending() throws Exception {
		// Starts from the home screen. The planning button, a license number and an Enter key
		// press start the permit screen without the search form.
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		home.findViewById(R.id.buttonPlanning).performClick();
		type(home, R.id.editTextLicenseNumber, "LIC100");
		home.findViewById(R.id.editTextLicenseNumber).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ActivityPermitInspection permits = started(ActivityPermitInspection.class);
		ActivityGroupCode types = openTypes(permits, 0);
		tap(types, "701 SPRINKLER ROUGH");
		next(types);
		ActivitySubmitPermitInspection submit = started(ActivitySubmitPermitInspection.class);
		// Both date-choice fields are shown for this type, unlike the request in
		// requestingInspectionsFromAPermitRow.
		assertEquals(View.VISIBLE, submit.findViewById(R.id.textViewFirstChoice).getVisibility());
		assertEquals(View.VISIBLE, submit.findViewById(R.id.textViewSecondChoice).getVisibility());

		int stored = server.data().getJSONArray("inspections").length();
		submit.findViewById(R.id.relativeLayoutSearch).performClick();
		waitUntil(() -> "Inspection(s) have been requested successfully".equals(alertMessage()));
		// This request is stored with the status Pending.
		assertEquals("Pending", server.data().getJSONArray("inspections").getJSONObject(stored).getString("status"));
	}

	@Test
	public void alreadyScheduledTypesAreReported() throws Exception {
		ActivityPermitInspection permits = openPermits("P26-0001", "LIC100", "4321");
		ActivityGroupCode types = openTypes(permits, 0);
		tap(types, "228 ROUGH FRAME");
		next(types);
		// Called directly so that the check runs now. 228 already has a scheduled inspection on
		// this permit, so an alert appears instead of the submit screen.
		types.verifyInspectionAlreadyScheduled();
		waitUntil(() -> "These inspections are already scheduled.".equals(alertMessage()));

		types = openTypes(permits, 0);
		tap(types, "229 ROUGH PLUMBING");
		next(types);
		// Discards any activity that next already queued, so the started call below passes only if
		// this check itself starts the submit screen.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		types.verifyInspectionAlreadyScheduled();
		started(ActivitySubmitPermitInspection.class);
	}

	@Test
	public void datePickerWritesThePickedDate() throws Exception {
		ActivityPermitInspection permits = openPermits("P26-0001", "LIC100", "4321");
		ActivityGroupCode types = openTypes(permits, 0);
		tap(types, "229 ROUGH PLUMBING");
		next(types);
		ActivitySubmitPermitInspection submit = started(ActivitySubmitPermitInspection.class);
		TextView view = (TextView) submit.findViewById(R.id.textViewFirstChoice);

		// Opens the picker directly on the first-choice field; the picked date is written there in
		// yyyy-MM-dd form.
		submit.showDatePicker(Calendar.getInstance(), view);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so 0 is January.
		picker.updateDate(2027, 0, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2027-01-15", view.getText().toString());
	}
}
