/*
 * Tests the Inspections tab. It covers row order and date display, rescheduling through the
 * available-date list, time-of-day limits on changes, cancelling by phone, sharing as an alarm,
 * email or calendar event, and the alarm receiver's notification. Tests edit stored inspections on
 * the server before opening the permit screen, so the app downloads the edited values. They then
 * press row buttons and check the server and the shared display list. Tests that depend on the
 * clock fix the local time with setTimeOfDay first.
 */
package com.cytario.allencountyinspectionrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cytario.allencountyinspectionrequest.datastructures.Inspection;
import com.cytario.allencountyinspectionrequest.fragments.FragmentInspection;
import com.cytario.notifciationsetup.AlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class UpcomingActionsTest extends PermitTestSupport {

	/** The first weekday at least offset days from today. */
	private static String weekday(int offset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, offset);
		while (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			calendar.add(Calendar.DATE, 1);
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	private static View rowOf(ListView list, String inspectionId) {
		// position returns -1 for an unknown id, so this expects the inspection to be listed.
		return row(list, position(inspectionId));
	}

	@Test
	public void rowsShowDatesSoonestFirst() throws Exception {
		ListView list = inspectionsTab(openPermits("P26-0001", "LIC100", "4321"));
		// The display list is ordered by date, soonest first.
		assertEquals("5001", FragmentInspection.inspectionManagerDisplay.getInspectionAt(0).getId());
		assertEquals("5005", FragmentInspection.inspectionManagerDisplay.getInspectionAt(1).getId());
		assertEquals("5004", FragmentInspection.inspectionManagerDisplay.getInspectionAt(2).getId());
		View row = row(list, 2);
		// The day of month and the year are in separate views: substring(8) takes the day part and
		// substring(0, 4) the year.
		assertEquals(day(3).substring(8), text(row, R.id.textViewDateNo));
		assertEquals(day(3).substring(0, 4), text(row, R.id.textViewDateYear));
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewShare).getVisibility());
	}

	@Test
	public void rescheduleMovesTheInspectionToThePickedDate() throws Exception {
		setTimeOfDay(10, 0);
		// Weekdays are used because the date list leaves out weekends. The current date is four or
		// more days away; the picked date is the nearest weekday from tomorrow.
		String current = weekday(4);
		String picked = weekday(1);
		// Edited before openPermits so the app downloads the moved date.
		stored("5004").put("scheduleDate", current + " 08:00:00");
		ActivityPermitInspection permits = openPermits("P26-0001", "LIC100", "4321");
		ListView list = inspectionsTab(permits);

		rowOf(list, "5004").findViewById(R.id.buttonReschedule).performClick();
		final ActivityAvailableInspectionDate dates = started(ActivityAvailableInspectionDate.class);
		final ListView dateList = (ListView) dates.findViewById(R.id.listViewCategory);
		waitUntil(() -> dateList.getAdapter() != null);
		// Finds the rows of the current and the picked dates by their server date string. Each
		// stays -1 if its date is not listed.
		int currentRow = -1, pickedRow = -1;
		for (int i = 0; i < dateList.getAdapter().getCount(); i++) {
			String server = ((com.cytario.allencountyinspectionrequest.datastructures.SelectDate) dateList.getAdapter().getItem(i)).getDateServer();
			assertFalse(text(row(dateList, i), R.id.textViewInspection).matches("(Saturday|Sunday).*"));
			currentRow = server.equals(current) ? i : currentRow;
			pickedRow = server.equals(picked) ? i : pickedRow;
		}
		// The inspection's current date is marked as selected.
		assertEquals(View.VISIBLE, row(dateList, currentRow).findViewById(R.id.imageViewSelect).getVisibility());

		dateList.performItemClick(row(dateList, pickedRow), pickedRow, pickedRow);
		AlertDialog ampm = ShadowAlertDialog.getLatestAlertDialog();
		// OK before choosing AM or PM leaves the dialog open. After item 0 is chosen, OK continues
		// to the submit screen.
		ampm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(ampm.isShowing());
		shadowOf(ampm).clickOnItem(0);
		ampm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ActivitySubmitPermitInspection submit = started(ActivitySubmitPermitInspection.class);
		submit.findViewById(R.id.relativeLayoutSearch).performClick();
		waitUntil(() -> "Inspection rescheduled.".equals(alertMessage()));
		// Item 0 gives the morning slot, stored as AM at 08:00 on the picked day.
		assertEquals(picked + " 08:00:00", stored("5004").getString("scheduleDate"));
		assertEquals("AM", stored("5004").getString("scheduleStartAMPM"));

		press(DialogInterface.BUTTON_POSITIVE);
		// Results are passed back by hand. The permit screen then reloads until 5004 shows the
		// picked date.
		shadowOf(dates).receiveResult(submit.getIntent(), Activity.RESULT_CANCELED, null);
		assertTrue(dates.isFinishing());
		shadowOf(permits).receiveResult(dates.getIntent(), Activity.RESULT_CANCELED, null);
		waitUntil(() -> FragmentInspection.inspectionCounter == 0 && position("5004") >= 0
				&& FragmentInspection.inspectionManagerDisplay.getInspectionAt(position("5004")).getScheduleDate().equals(picked));
	}

	@Test
	public void reschedulingRulesFollowTheTimeOfDay() throws Exception {
		// At 06:00, an inspection today at 13:00 can no longer be moved in the app. The alert asks
		// for a call, and no screen starts.
		setTimeOfDay(6, 0);
		stored("5005").put("scheduleDate", day(0) + " 13:00:00");
		ListView list = inspectionsTab(openPermits("P26-0001", "LIC100", "4321"));
		rowOf(list, "5005").findViewById(R.id.buttonReschedule).performClick();
		assertTrue(alertMessage().startsWith("To cancel or re-schedule an appointment after 5:00am, please call"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		setTimeOfDay(9, 0);
		// Sets the static state that the submit screen reads when rescheduling an inspection dated
		// today, then builds the screen directly. At 09:00 the submit shows the time-elapsed
		// message.
		ActivityAvailableInspectionDate.inspType = Common.INSP_TYPE_DATE.INSPECTION;
		Common.scheduledDate = day(0);
		ActivitySubmitPermitInspection submit = Robolectric.buildActivity(ActivitySubmitPermitInspection.class).setup().get();
		submit.findViewById(R.id.relativeLayoutSearch).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.txt_msg_timeelapsed), alertMessage());
	}

	@Test
	public void cancelAsksToCallThenCancelsAndReloads() throws Exception {
		ActivityPermitInspection permits = openPermits("P26-0001", "LIC100", "4321");
		ListView list = inspectionsTab(permits);
		// Cancel shows a call prompt. Its positive button starts an ACTION_CALL intent to the
		// number in the message.
		rowOf(list, "5005").findViewById(R.id.buttonCancel).performClick();
		assertEquals("To cancel an appointment please call (555) 555-0101.", alertMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:(555) 555-0101", call.getData().toString());

		// Reloads the server with its current data, then calls onTaskComplete with the cancel-task
		// code directly.
		server.load(server.data());
		ActivityPermitInspection.fragmentInspection.onTaskComplete(Constants.TASK_LOGIN_CANCEL_INSP);
		waitUntil(() -> "Cancelled".equals(stored("5005").getString("status")));
		// Once the reload settles, two inspections remain and 5005 is in neither the display list
		// nor the adapter.
		waitUntil(() -> FragmentInspection.inspectionCounter == 0 && FragmentInspection.inspectionManagerDisplay.getSize() == 2);
		assertEquals(-1, position("5005"));
		assertEquals(2, list.getAdapter().getCount());
		// No progress dialog is left showing after the reload.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	@Test
	public void shareSetsAlarmSendsEmailAndAddsToCalendar() throws Exception {
		ListView list = inspectionsTab(openPermits("P26-0001", "LIC100", "4321"));
		// Fetched before sharing so that the alarm and calendar times can be compared with its
		// date.
		Inspection inspection = FragmentInspection.inspectionManagerDisplay.getInspectionAt(position("5004"));
		View share = rowOf(list, "5004").findViewById(R.id.imageViewShare);

		share.performClick();
		// Item 0 schedules an RTC_WAKEUP alarm at the inspection's time, whose intent carries the
		// inspection to AlarmReceiver.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(inspection.getDate().getTime(), alarm.getTriggerAtMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals("5004", ((Inspection) fired.getSerializableExtra("inspection")).getId());
		rowOf(list, "5005").findViewById(R.id.imageViewShare).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// Sharing a second inspection adds a second alarm instead of replacing the first.
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

		share.performClick();
		// Item 1 opens a chooser around an ACTION_SEND email whose body starts with the
		// scheduled-date line.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		String body = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.startsWith("Scheduled Date: " + inspection.getScheduleDateDayString() + " " + day(3).substring(8)));
		assertTrue(body.contains("Inspection Type: 228 ROUGH FRAME\nPermit No.: BP26-0001\nAddress: 12 Main ST"));

		share.performClick();
		// Item 2 opens a calendar event editor that begins at the inspection's time.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		Intent event = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		assertEquals(inspection.getDate().getTime(), event.getLongExtra("beginTime", 0));
	}

	@Test
	public void alarmPostsTheDayOfNotification() throws Exception {
		openPermits("P26-0001", "LIC100", "4321");
		Inspection inspection = FragmentInspection.inspectionManagerDisplay.getInspectionAt(position("5004"));
		Context context = RuntimeEnvironment.getApplication();

		// Calls onReceive directly with the same extra the alarm carries, without waiting for the
		// alarm to fire.
		new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class).putExtra("inspection", inspection));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the hash code of the inspection id, so each inspection posts its
		// own notification.
		Notification notification = shadowOf(manager).getNotification("5004".hashCode());
		assertEquals("228 ROUGH FRAME-Inspection Today", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(text.contains("Inspection Type: 228 ROUGH FRAME\nPermit No.: BP26-0001\nAddress: 12 Main ST, Springfield"));
		assertTrue(text.startsWith("Scheduled Date: " + inspection.getScheduleDateDayString()));
		// Tapping the notification opens the permit screen.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ActivityPermitInspection.class.getName(), tap.getComponent().getClassName());
	}
}
