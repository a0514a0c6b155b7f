/*
 * Tests the permit search screen. A valid permit number, license and pin open the permit screen
 * with the license's permits. Missing fields or a wrong pin are refused with alerts. The permit
 * number format, the street fields and the planning button narrow which records come back. Results
 * are read from the static FragmentPermit.permitManager once the permit screen has started.
 */
package com.cytario.allencountyinspectionrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.cytario.allencountyinspectionrequest.datastructures.Permit;
import com.cytario.allencountyinspectionrequest.fragments.FragmentPermit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SearchPermitsTest extends PermitTestSupport {

	@Test
	public void searchOpensPermitsOfLicense() throws Exception {
		search("P26-0001", "LIC100", "4321");
		started(ActivityPermitInspection.class);

		// The license has two permits here; the one checked field by field is listed first.
		assertEquals(2, FragmentPermit.permitManager.getSize());
		Permit permit = FragmentPermit.permitManager.getPermitAt(0);
		assertEquals("BP26-0001", permit.getCustomId());
		assertEquals("26REC-0001", permit.getIdManaged());
		assertEquals("New single family home", permit.getDescription());
		assertEquals("2026-11-02", permit.getOpenedDate());
		assertEquals("Oak Builders", permit.getBusinessName());
		// The address is joined from its parts with commas.
		assertEquals("12 Main ST, Springfield, Allen, IN, 46801", permit.getAddress());
		assertEquals("EP26-0001", FragmentPermit.permitManager.getPermitAt(1).getCustomId());
	}

	@Test
	public void missingFieldsAndWrongPinAreRefused() throws Exception {
		// Empty fields are refused before any request is sent, so the alert can be read without
		// waiting.
		search("", "LIC100", "4321");
		assertEquals("Please specify permit number.", alertMessage());

		search("P26-0001", "LIC100", "");
		assertEquals("Please specify pin number.", alertMessage());

		// A wrong pin needs a server round trip, so the test waits for the alert and then checks
		// that no activity started.
		search("P26-0001", "LIC100", "9999");
		waitUntil(() -> "Please check your license number and pin number".equals(alertMessage()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void searchFieldsNarrowTheRecordSearch() throws Exception {
		// A number typed without a dash is rewritten as letters, a dash, then digits.
		ActivitySearch activity = search("AB123", "LIC100", "4321");
		EditText permitNumber = (EditText) activity.findViewById(R.id.editTextPermitNumber);
		assertEquals("AB-123", permitNumber.getText().toString());
		// The search still starts the permit screen, but no permit matches the rewritten number.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
		assertEquals(0, FragmentPermit.permitManager.getSize());
		// A two-letter prefix followed by a key-up event gets a dash appended.
		permitNumber.setText("BP");
		permitNumber.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_P));
		assertEquals("BP-", permitNumber.getText().toString());

		ActivitySearch byStreet = Robolectric.buildActivity(ActivitySearch.class).setup().get();
		type(byStreet, R.id.editTextPermitNumber, "P26-0001");
		type(byStreet, R.id.editTextLicNumber, "LIC100");
		type(byStreet, R.id.editTextPinNumber, "4321");
		// Street name, number and suffix narrow the results to the one permit at that street.
		type(byStreet, R.id.editTextStreetName, "Oak");
		type(byStreet, R.id.editTextStreetNo, "40");
		((TextView) byStreet.findViewById(R.id.textViewSuffix)).setText("AV");
		byStreet.findViewById(R.id.relativeLayoutSearch).performClick();
		started(ActivityPermitInspection.class);
		assertEquals(1, FragmentPermit.permitManager.getSize());
		assertEquals("EP26-0001", FragmentPermit.permitManager.getPermitAt(0).getCustomId());

		ActivitySearch fire = Robolectric.buildActivity(ActivitySearch.class).setup().get();
		// The planning button switches the search to a different record set, which returns the FP
		// permit instead.
		fire.findViewById(R.id.buttonPlanning).performClick();
		type(fire, R.id.editTextPermitNumber, "P26-0001");
		type(fire, R.id.editTextLicNumber, "LIC100");
		type(fire, R.id.editTextPinNumber, "4321");
		fire.findViewById(R.id.relativeLayoutSearch).performClick();
		started(ActivityPermitInspection.class);
		assertEquals(1, FragmentPermit.permitManager.getSize());
		assertEquals("FP26-0001", FragmentPermit.permitManager.getPermitAt(0).getCustomId());
	}
}
