/*
 * Lets the user choose inspection types for one permit and passes that choice on to the submission
 * screen. On creation, a worker thread fetches the permit's inspection types from the server into
 * categoryManager. A Handler then either fills the list on the UI thread or reports an error flag;
 * an expired token starts a re-login, and onTaskComplete repeats the request when it finishes.
 * Tapping a row adds it to, or removes it from, the shared Common.managerSelectedCategories,
 * sometimes after a concrete cutoff notice and a ready-time picker. The Next row runs a fixed
 * chain, handle220And301Case, then handleGeneralCase, then proceedToPostSuggestion, which joins
 * the selected ids and opens the submission screen for a result.
 */
package com.cytario.allencountyinspectionrequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cytario.allencountyinspectionrequest.adapters.AdapterGroupCode;
import com.cytario.allencountyinspectionrequest.datastructures.Category;
import com.cytario.allencountyinspectionrequest.datastructures.CategoryManager;
import com.cytario.allencountyinspectionrequest.datastructures.ErrorReport;
import com.cytario.allencountyinspectionrequest.datastructures.Permit;
import com.cytario.allencountyinspectionrequest.fragments.FragmentPermit;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Task so that CommunicationModule can report a finished re-login back through
 * onTaskComplete, which then retries whichever request failed with an expired token.
 */
public class ActivityGroupCode extends Activity implements Task
{
	// Variables
	private CategoryManager categoryManager;
	/**
	 * The row being scheduled. It is set on tap and read later by dialog and time-picker
	 * callbacks, so it must stay unchanged until those callbacks run.
	 */
	private Category categoryTobeAdded;
	private ProgressDialog progressDialog;
	private String types;
	public static String selectedID = "";
	/**
	 * Must be set by the caller before this activity starts, because the loader thread builds its
	 * URL from this permit's id and compares it with each result entry.
	 */
	public static Permit selectedPermit;
	/**
	 * Ids of the selected entries. It is rebuilt from scratch on every call to
	 * proceedToPostSuggestion.
	 */
	private ArrayList<String> typeList = new ArrayList<String>();
	/**
	 * List position of the tapped row. The deferred callbacks use it to mark the row selected once
	 * scheduling finishes.
	 */
	private int tappedIndex = -1;

	// Controls
	private AdapterGroupCode adapterCategory;
	private ListView listViewCategory;
	private DatePicker datePicker;
	private ProgressBar progressBar;
	TextView textViewError;
	private RelativeLayout relativeLayoutNext;
	private Button buttonOK, buttonCancel;
	private ToggleButton toggleButtonAM, toggleButtonPM;

	/**
	 * Swaps the two toggle drawables so the checked button shows the filled shape and the other
	 * shows the outline.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangedListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (buttonView.getId() == R.id.buttonAM)
			{
				toggleButtonAM.setBackgroundResource(R.drawable.shape_toggle_left_fill);
				toggleButtonPM.setBackgroundResource(R.drawable.shape_toggle_right);
			}
			if (buttonView.getId() == R.id.buttonPM)
			{
				toggleButtonAM.setBackgroundResource(R.drawable.shape_toggle_left);
				toggleButtonPM.setBackgroundResource(R.drawable.shape_toggle_right_fill);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The action bar is configured and the layout inflated before initialization, because
		// findViewById only finds views after setContentView.
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(getString(R.string.txt_title_inspection));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_category);
		// loadGroupCode shows a blocking progress dialog and starts the background fetch. The list
		// is filled later, when the fetch posts its result.
		initialization();
		loadGroupCode();
		// Drops selections left over from an earlier visit. This runs on the UI thread before the
		// user can tap any row.
		Common.managerSelectedCategories.Clear();
	}

	private void initialization()
	{
		// Wires the list taps and the Next row. The list itself gets its adapter only after the
		// fetch succeeds, in displayGroupCode.
		listViewCategory = findViewById(R.id.listViewCategory);
		listViewCategory.setOnItemClickListener(itemClickListener);
		progressBar = findViewById(R.id.progressBar);
		textViewError = findViewById(R.id.textViewError);
		relativeLayoutNext = findViewById(R.id.relativeLayoutNext);
		relativeLayoutNext.setOnClickListener(clickListener);
	}

	/** Call server to get group code */
	private void loadGroupCode()
	{
		progressDialog = ProgressDialog.show(this, getString(R.string.txt_loading), getString(R.string.txt_pleasewait), true, false);
		loadInspectionByGroupCode();
	}

	/** Display group code */
	private void displayGroupCode()
	{
		// A null manager means no matching permit entry or an error response, and an empty one
		// means no types. Both show the "no group found" text instead of the list.
		if (categoryManager != null && categoryManager.getSize() > 0)
		{
			adapterCategory = new AdapterGroupCode(this, R.layout.row_inspection_code_date, categoryManager);
			listViewCategory.setAdapter(adapterCategory);
			adapterCategory.notifyDataSetChanged();
			listViewCategory.setVisibility(View.VISIBLE);
			textViewError.setVisibility(View.GONE);
		}
		else
		{
			listViewCategory.setVisibility(View.GONE);
			textViewError.setVisibility(View.VISIBLE);
			textViewError.setText(getString(R.string.txt_error_nogroupfound));
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// A selected row is deselected and removed at once. An unselected row is not marked
			// here; it is marked only after handleInspectionToBeAdded, or its dialogs, finish.
			if (categoryManager.getCategoryAt(position).isSelected())
			{
				categoryManager.getCategoryAt(position).setSelected(false);
				removeCategory(categoryManager.getCategoryAt(position));
			}
			else
			{
				// Remembered for the deferred callbacks, which mark the row selected once a date
				// or ready time is settled.
				tappedIndex = position;
				categoryTobeAdded = categoryManager.getCategoryAt(position);
				handleInspectionToBeAdded();
			}
			adapterCategory.notifyDataSetChanged();
		}
	};
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (view.getId() == R.id.relativeLayoutNext)
			{
				// Next does nothing until a non-empty list has loaded, because the rule chain
				// reads categoryManager and adapterCategory.
				if (categoryManager != null && categoryManager.getSize() > 0)
				{
					handle220And301Case();
					adapterCategory.notifyDataSetChanged();
				}
			}
		}
	};

	/** Remove Category from List */
	private void removeCategory(Category category)
	{
		// Entries are matched by id, ignoring case, and only the first match is removed, so one
		// tap removes one selection even if duplicates exist.
		for (Category categoryAdded : Common.managerSelectedCategories.getCategoryList())
		{
			if (categoryAdded.getId().equalsIgnoreCase(category.getId()))
			{
				Common.managerSelectedCategories.removeCategory(categoryAdded);
				break;
			}
		}
	}

	/** Handle scheduling conditions */
	private void handleInspectionToBeAdded()
	{
		// Each path ends in exactly one of three outcomes: an immediate add, a time picker that
		// adds on confirmation, or a notice dialog that leads to either of these. Any exception
		// leaves the row unadded and unselected.
		try
		{
			Calendar cal1 = Calendar.getInstance();
			// The default scheduled date is now. The concrete rule or the ready-time picker may
			// move it to tomorrow.
			categoryTobeAdded.setScheduledDate(cal1.getTime());

			// Matches any display name that contains "concrete" in any letter case, for example
			// "CONCRETE SLAB".
			if (categoryTobeAdded.getDisplayName().toLowerCase().contains("Concrete".toLowerCase()))
			{
				Date CurrentTime = new Date();

				// Formatting the current time as HH:mm and parsing it back gives a Date on the
				// same base day as the parsed "14:00". The comparison therefore looks only at time
				// of day, to the minute.
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				String sTime = sdf.format(CurrentTime);
				Date timeNow = sdf.parse(sTime);
				String sTime2 = "14:00";
				Date timeCutoff = sdf.parse(sTime2);

				// Strictly after: at 14:00 the inspection stays today, and from 14:01 it moves to
				// tomorrow.
				if (timeNow.after(timeCutoff))
				{
					// Concrete only for tomorrow
					cal1.add(Calendar.DAY_OF_YEAR, 1);
					categoryTobeAdded.setScheduledDate(cal1.getTime());
					AlertDialog.Builder alert = new AlertDialog.Builder(ActivityGroupCode.this);
					alert.setMessage(
							"Concrete inspection can only be scheduled before 2:00 pm.Your inspection will be scheduled for tomorrow.");
					alert.setPositiveButton(getString(R.string.txt_msg_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							if (Common.isReadyTimeNeeded(categoryTobeAdded.getDisplayName()))
							{
								// False is passed because the user has just been told the date is
								// tomorrow, so the picker does not show a second notice.
								showTimePicker(Calendar.getInstance(), null, false);

							}
							else
							{
								Common.managerSelectedCategories.addCategory(categoryTobeAdded);
								categoryManager.getCategoryAt(tappedIndex).setSelected(true);
								adapterCategory.notifyDataSetChanged();
							}
						}
					});
					// The add happens only in the OK listener. Cancelling this notice with back or
					// an outside touch leaves the row unselected.
					alert.setCancelable(true);
					alert.show();
					// Returns so the same-day path below does not also add the category while the
					// notice is still open.
					return;
				}
			}

			if (Common.isReadyTimeNeeded(categoryTobeAdded.getDisplayName()))
			{
				// True is passed, so the picker warns the user if the chosen ready time has
				// already passed today and the date moves to tomorrow.
				showTimePicker(Calendar.getInstance(), null, true);
			}
			else
			{
				Common.managerSelectedCategories.addCategory(categoryTobeAdded);
				categoryManager.getCategoryAt(tappedIndex).setSelected(true);
				adapterCategory.notifyDataSetChanged();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Opens a 12-hour picker that starts at the given calendar's time. On confirmation it records
	 * the ready time, decides between today and tomorrow, and adds categoryTobeAdded. Cancelling
	 * the picker adds nothing.
	 */
	public void showTimePicker(Calendar calendar1, TextView textViewToUpdate, boolean isTomorrow)
	{
		int hour = calendar1.get(Calendar.HOUR_OF_DAY);
		int minute = calendar1.get(Calendar.MINUTE);
		// The listener writes the chosen hour and minute into this same Calendar instance. The
		// ready date is therefore today's date with the picked time.
		final Calendar calendar = calendar1;
		TimePickerDialog picker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
		{
			public void onTimeSet(TimePicker tp, int hour, int minute)
			{
				try
				{
					calendar.set(Calendar.HOUR_OF_DAY, hour);
					calendar.set(Calendar.MINUTE, minute);
					// Keeps a 12-hour text such as "09:00 AM" for the notice below.
					String formattedTime = new SimpleDateFormat("hh:mm a").format(calendar.getTime());
					categoryTobeAdded.setReadyDate(calendar.getTime());
					Date CurrentTime = new Date();

					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
					String sTime = sdf.format(CurrentTime);
					Date timeNow = sdf.parse(sTime);

					// Both times go through the same HH:mm round trip, so only the time of day is
					// compared. For example, at 15:10 a pick of 09:00 is earlier, and the
					// inspection moves to tomorrow.
					String sTime2 = sdf.format(calendar.getTime());
					Date timeReady = sdf.parse(sTime2);

					// Ready time already passed today, schedule for tomorrow
					if (timeNow.after(timeReady))
					{
						// Only the scheduled date moves. The ready date keeps today's date with
						// the picked time.
						Calendar cal2 = Calendar.getInstance();
						cal2.add(Calendar.DAY_OF_YEAR, 1); // for tomorrow
						categoryTobeAdded.setScheduledDate(cal2.getTime());

						// The notice is informational only. The category is added below whether or
						// not it is shown or dismissed.
						if (isTomorrow)
						{
							AlertDialog.Builder alert = new AlertDialog.Builder(ActivityGroupCode.this);
							alert.setMessage("Your inspection will be scheduled for tomorrow at " + formattedTime);
							alert.setPositiveButton(getString(R.string.txt_msg_ok),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									});
							alert.setCancelable(true);
							alert.show();
						}
					}
					// The add runs after the date decision in every successful pick. A parse
					// failure above skips it, and the row then stays unselected.
					Common.managerSelectedCategories.addCategory(categoryTobeAdded);
					categoryManager.getCategoryAt(tappedIndex).setSelected(true);
					adapterCategory.notifyDataSetChanged();
				}
				catch (Exception e)
				{
				}
			}
		}, hour, minute, false);
		// The title is set after construction, and the dialog shows without blocking. The result
		// arrives only through the listener.
		picker.setTitle("Please select ready time.");
		picker.show();
	}

	/**
	 * True when any selected entry has one of the three names, ignoring case. Both spellings of
	 * the sheathing name are accepted.
	 */
	private boolean is217_228InspectionSelected()
	{
		for (Category category : categoryManager.getCategoryList())
		{
			if ((category.isSelected() && category.getDisplayName().equalsIgnoreCase("217 EXT SHEATING"))
					|| (category.isSelected() && category.getDisplayName().equalsIgnoreCase("217 EXT SHEATHING"))
					|| (category.isSelected() && category.getDisplayName().equalsIgnoreCase("228 ROUGH FRAME")))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * First rule of the Next chain. If 220 or 301 is selected, it removes 226, 228, 229, 230, 231
	 * and 232. Otherwise, when several of those are selected, it offers 220 and 301 instead.
	 * Either way control continues through showSuggestedInspections with case 1, and from there to
	 * handleGeneralCase.
	 */
	private void handle220And301Case()
	{
		int is220_01SubCaseFound = 0;
		CategoryManager suggestedInspections = new CategoryManager();

		// Finds whether 220 or 301 is among the selected entries. The first hit is enough.
		for (Category category : categoryManager.getCategoryList())
		{
			if ((category.isSelected() && category.getDisplayName().equalsIgnoreCase("220 RESIDENTIAL ALL TRADES"))
					|| (category.isSelected()
							&& category.getDisplayName().equalsIgnoreCase("301 COM MULTI-TRADE PROGRESS")))
			{
				is220_01SubCaseFound = 1;
				break;
			}
		}

		if (is220_01SubCaseFound == 1)
		{

			// Clears every entry with one of the six names, selected or not, and removes each from
			// the shared selection by id.
			for (Category category : categoryManager.getCategoryList())
			{
				if (category.getDisplayName().equalsIgnoreCase("226 DWV TOPOUT")
						|| (category.getDisplayName().equalsIgnoreCase("228 ROUGH FRAME"))
						|| (category.getDisplayName().equalsIgnoreCase("229 ROUGH PLUMBING"))
						|| (category.getDisplayName().equalsIgnoreCase("230 ROUGH MECHANICAL"))
						|| (category.getDisplayName().equalsIgnoreCase("231 ROUGH ELECTRICAL"))
						|| (category.getDisplayName().equalsIgnoreCase("232 ROUGH GAS")))
				{
					category.setSelected(false);
					removeCategory(category);
					adapterCategory.notifyDataSetChanged();
				}
			}

			if (is220_01SubCaseFound == 1)
			{
				// Nothing is ever added to suggestedInspections on this branch, so
				// showSuggestedInspections sees an empty list and goes straight to
				// handleGeneralCase.
				showSuggestedInspections(suggestedInspections, "", 1);

				adapterCategory.notifyDataSetChanged();
			}
		}
		else
		{
			// Counts how many of the six names are selected. For example, 228 and 229 selected
			// gives 2.
			int is226_avail = 0;
			for (Category category : categoryManager.getCategoryList())
			{

				if ((category.isSelected() && category.getDisplayName().equalsIgnoreCase("226 DWV TOPOUT"))
						|| (category.isSelected() && category.getDisplayName().equalsIgnoreCase("228 ROUGH FRAME"))
						|| (category.isSelected() && category.getDisplayName().equalsIgnoreCase("229 ROUGH PLUMBING"))
						|| (category.isSelected()
								&& category.getDisplayName().equalsIgnoreCase("230 ROUGH MECHANICAL"))
						|| (category.isSelected()
								&& category.getDisplayName().equalsIgnoreCase("231 ROUGH ELECTRICAL"))
						|| (category.isSelected() && category.getDisplayName().equalsIgnoreCase("232 ROUGH GAS")))
				{
					is226_avail++;

				}
			}

			// Suggestions start only from two selections upward. With just 228 selected the count
			// is 1, the list stays empty, and the dialog is skipped.
			if (is226_avail > 1)
			{
				// Offers 220 and 301 only if each exists in the list unselected. At most one entry
				// of each name is added.
				for (Category category : categoryManager.getCategoryList())
				{
					if (!category.isSelected()
							&& category.getDisplayName().equalsIgnoreCase("220 RESIDENTIAL ALL TRADES"))
					{
						suggestedInspections.addCategory(category);
						break;
					}
				}

				for (Category category : categoryManager.getCategoryList())
				{
					if (!category.isSelected()
							&& category.getDisplayName().equalsIgnoreCase("301 COM MULTI-TRADE PROGRESS"))
					{
						suggestedInspections.addCategory(category);
						break;
					}
				}
			}

			// With an empty list this goes straight to handleGeneralCase. Otherwise the dialog's
			// OK also clears the six names.
			showSuggestedInspections(suggestedInspections,
					"We recommend that you schedule one of the following instead of 226, 228, 229, 230, 231 and 232",
					1);

		}

	}

	/**
	 * Second rule of the Next chain. It collects unselected partners of the selected types into
	 * one suggestion list and hands it to showSuggestedInspections with case 2, which leads on to
	 * proceedToPostSuggestion.
	 */
	private void handleGeneralCase()
	{

		CategoryManager suggestedInspections = new CategoryManager();
		// When both 701 and 702 are selected, we recommend 703
		int photoVoltaicCount = 0;
		for (Category category : categoryManager.getCategoryList())
		{
			if ((category.isSelected() && category.getDisplayName().equalsIgnoreCase("701 PHOTOVOLTAIC ATTACHMENT"))
					|| (category.isSelected()
							&& category.getDisplayName().equalsIgnoreCase("702 PHOTOVOLTAIC ROUGH WIRING")))
			{
				photoVoltaicCount++;
			}
		}

		// Reaches 2 only when two selected entries match, such as one 701 plus one 702. A single
		// 701 gives 1 and suggests nothing.
		if (photoVoltaicCount == 2)
		{
			int photoVoltaicFinalCount = 0;
			for (Category category : categoryManager.getCategoryList())
			{
				// Adds unselected 703 entries, stopping after the second one found.
				if (category.getDisplayName().equalsIgnoreCase("703 PHOTOVOLTAIC FINAL") && !category.isSelected())
				{
					suggestedInspections.addCategory(category);
					photoVoltaicFinalCount++;
					if (photoVoltaicFinalCount == 2)
					{
						break;
					}
				}
			}
		}

		// Click on 201 Preliminary Dem ; we recommend
		// 202
		// Temporary Construction Power & Final
		int case2_found_at = 0;
		for (Category category : categoryManager.getCategoryList())
		{
			if (category.isSelected() && category.getDisplayName().equalsIgnoreCase("201 BUILDING PRE DEMO"))
			{
				case2_found_at++;
				break;
			}
		}
		// The search loop breaks on the first hit, so the counter is either 0 or 1.
		if (case2_found_at == 1)
		{
			for (Category category : categoryManager.getCategoryList())
			{
				if (category.getDisplayName().equalsIgnoreCase("202 TEMP CONST POWER/FINAL")
						&& !category.isSelected())
				{
					suggestedInspections.addCategory(category);
					break;
				}
			}
		}

		// Click on 212, Joist; we recommend Underfloor
		// 213
		int case3_found_at = 0;
		for (Category category : categoryManager.getCategoryList())
		{
			if (category.isSelected() && category.getDisplayName().equalsIgnoreCase("212 JOIST"))
			{
				case3_found_at++;
				break;
			}
		}

		if (case3_found_at == 1)
		{
			for (Category category : categoryManager.getCategoryList())
			{
				if (category.getDisplayName().equalsIgnoreCase("213 JOIST UNDERFLOOR COMBO")
						&& !category.isSelected())
				{
					suggestedInspections.addCategory(category);
					break;
				}
			}
		}

		// Click on 215, Daylight Plane; We recommend
		// 216 Roof & Exterior Frame
		// OR :Click on 216; We recommend 215 Daylight
		// Plane
		int case4_found_at = 0;
		for (Category category : categoryManager.getCategoryList())
		{
			if ((category.isSelected() && category.getDisplayName().equalsIgnoreCase("215 DAYLIGHT PLANE"))
					|| (category.isSelected()
							&& category.getDisplayName().equalsIgnoreCase("216 ROOF AND EXT SHEAT/ST. FRAME")))
			{
				case4_found_at++;
				break;
			}
		}

		if (case4_found_at == 1)
		{
			// Adds whichever of 215 or 216 appears first in the list unselected, then stops. When
			// one of them is the selected trigger, the other is the one added.
			for (Category category : categoryManager.getCategoryList())
			{
				if (category.getDisplayName().equalsIgnoreCase("215 DAYLIGHT PLANE") && !category.isSelected())
				{
					suggestedInspections.addCategory(category);
					break;
				}

				if (category.getDisplayName().equalsIgnoreCase("216 ROOF AND EXT SHEAT/ST. FRAME")
						&& !category.isSelected())
				{
					suggestedInspections.addCategory(category);
					break;
				}
			}
		}

		// Click on 243 Drywall ; we recommend 241
		// Waterproof Shower Pan & 244 Tile Lath

		int case5_found_at = 0;
		for (Category category : categoryManager.getCategoryList())
		{
			if (category.isSelected() && category.getDisplayName().equalsIgnoreCase("243 DRYWALL / GYPSUM"))
			{
				case5_found_at++;
				break;
			}
		}

		if (case5_found_at == 1)
		{
			// No break here, so every unselected 241 and 244 entry in the list is added.
			for (Category category : categoryManager.getCategoryList())
			{
				if (category.getDisplayName().equalsIgnoreCase("241 SHOWER PAN") && !category.isSelected())
				{
					suggestedInspections.addCategory(category);
				}

				if (category.getDisplayName().equalsIgnoreCase("244 TILE LATH") && !category.isSelected())
				{
					suggestedInspections.addCategory(category);
				}
			}
		}

		// Click on 235, Insulation, we recommend 242,
		// Tub Test
		int case6_found_at = 0;
		for (Category category : categoryManager.getCategoryList())
		{
			if (category.isSelected() && category.getDisplayName().equalsIgnoreCase("235 INSULATION"))
			{
				case6_found_at++;
				break;
			}
		}

		if (case6_found_at == 1)
		{
			for (Category category : categoryManager.getCategoryList())
			{

				if (category.getDisplayName().equalsIgnoreCase("242 TUB TEST") && !category.isSelected())
				{
					suggestedInspections.addCategory(category);
					break;
				}
			}
		}

		// Click on one of 605, 608 and 609, we recommend
		// the others
		int case7_found_at = 0;
		boolean is605Available = false, is608Available = false, is609Available = false;
		// Stops at the first selected entry among 605, 608 and 609, so only that one is flagged.
		// The counter therefore ends at 0 or 1.
		for (Category category : categoryManager.getCategoryList())
		{
			if (category.isSelected() && category.getDisplayName().equalsIgnoreCase("605 A/C UNITS/FINAL"))
			{
				case7_found_at++;
				is605Available = true;
				break;
			}
			else if (category.isSelected() && category.getDisplayName().equalsIgnoreCase("608 HVAC PACKAGE UNIT"))
			{
				case7_found_at++;
				is608Available = true;
				break;
			}
			else if (category.isSelected() && category.getDisplayName().equalsIgnoreCase("609 FURNACE/FINAL"))
			{
				case7_found_at++;
				is609Available = true;
				break;
			}
		}

		if (case7_found_at == 1 || case7_found_at == 2)
		{
			// Each missing partner is added only if it exists unselected. A partner that is itself
			// selected is skipped by the isSelected check, even though its flag stays false.
			if (is605Available == false)
			{

				for (Category category : categoryManager.getCategoryList())
				{
					if (!category.isSelected() && category.getDisplayName().equalsIgnoreCase("605 A/C UNITS/FINAL"))
					{
						suggestedInspections.addCategory(category);
						break;
					}
				}
			}
			if (is608Available == false)
			{
				for (Category category : categoryManager.getCategoryList())
				{
					if (!category.isSelected() && category.getDisplayName().equalsIgnoreCase("608 HVAC PACKAGE UNIT"))
					{
						suggestedInspections.addCategory(category);
						break;
					}
				}
			}

			if (is609Available == false)
			{
				for (Category category : categoryManager.getCategoryList())
				{
					if (!category.isSelected() && category.getDisplayName().equalsIgnoreCase("609 FURNACE/FINAL"))
					{
						suggestedInspections.addCategory(category);
						break;
					}
				}
			}

		}
		showSuggestedInspections(suggestedInspections, "We recommend that you also schedule", 2);
	}

	/**
	 * Shows the suggestion list as a multi-choice dialog, or moves straight on when the list is
	 * empty. Case 2 continues to proceedToPostSuggestion, and case 1 continues to
	 * handleGeneralCase. On the dialog, the button labeled SKIP moves on unchanged, and OK needs
	 * at least one checked item.
	 */
	private void showSuggestedInspections(CategoryManager suggestedInspections, String titleAndSkipText, int caseNo)
	{
		adapterCategory.notifyDataSetChanged();

		if (caseNo == 2)
		{
			if (suggestedInspections.getSize() == 0)
			{
				proceedToPostSuggestion();
				return;
			}
			// Dialog rows are the display names, in the order of suggestedInspections, so the
			// index in the callback maps straight back to that list.
			String[] listItems = new String[suggestedInspections.getSize()];
			for (int i = 0; i < suggestedInspections.getSize(); i++)
			{
				listItems[i] = suggestedInspections.getCategoryAt(i).getDisplayName();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(titleAndSkipText)
					.setMultiChoiceItems(listItems, null, new DialogInterface.OnMultiChoiceClickListener()
					{
						public void onClick(DialogInterface dialog, int which, boolean isChecked)
						{
							if (isChecked)
							{
								// Checking a row only flags the suggestion entry. The main list
								// changes only when OK copies the choice across by id.
								suggestedInspections.getCategoryAt(which).setSelected(true);
							}
							else
							{
								suggestedInspections.getCategoryAt(which).setSelected(false);
							}

							adapterCategory.notifyDataSetChanged();
						}
					}).setPositiveButton("SKIP", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{

						}
					}).setNegativeButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{

						}
					});

			// BUILD ALERT DIALOG
			final AlertDialog dialog = builder.create();
			// The dialog is shown before the buttons are fetched, because getButton has no buttons
			// until then. The listeners set below replace the default click handling, so the
			// dialog stays open until it is dismissed explicitly.
			dialog.show();

			Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					dialog.dismiss();
					proceedToPostSuggestion();

				}
			});

			Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

			negativeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{

					// For each checked suggestion, every main-list entry with the same id,
					// ignoring case, is selected, dated now and added to the shared selection.
					boolean isSelected = false;
					for (int i = 0; i < suggestedInspections.getSize(); i++)
					{
						if (suggestedInspections.getCategoryAt(i).isSelected())
						{
							for (int j = 0; j < categoryManager.getSize(); j++)
							{
								if (categoryManager.getCategoryAt(j).getId()
										.equalsIgnoreCase(suggestedInspections.getCategoryAt(i).getId()))
								{
									categoryManager.getCategoryAt(j).setSelected(true);
									categoryManager.getCategoryAt(j).setScheduledDate(new Date());
									Common.managerSelectedCategories.addCategory(categoryManager.getCategoryAt(j));

								}
							}

							isSelected = true;
						}
					}

					// With nothing checked, OK returns without dismissing, so the user must check
					// an item or press SKIP.
					if (!isSelected)
					{
						return;
					}
					dialog.dismiss();
					proceedToPostSuggestion();

				}
			});

		}

		// The case 1 dialog comes from handle220And301Case. Both of its buttons end in
		// handleGeneralCase.
		if (caseNo == 1)
		{
			if (suggestedInspections.getSize() == 0)
			{
				handleGeneralCase();
				return;
			}
			String[] listItems = new String[suggestedInspections.getSize()];
			for (int i = 0; i < suggestedInspections.getSize(); i++)
			{

				listItems[i] = suggestedInspections.getCategoryAt(i).getDisplayName();

			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(titleAndSkipText)
					.setMultiChoiceItems(listItems, null, new DialogInterface.OnMultiChoiceClickListener()
					{
						public void onClick(DialogInterface dialog, int which, boolean isChecked)
						{
							if (isChecked)
							{
								suggestedInspections.getCategoryAt(which).setSelected(true);
							}
							else
							{
								suggestedInspections.getCategoryAt(which).setSelected(false);
							}

							adapterCategory.notifyDataSetChanged();
						}
					}).setPositiveButton("SKIP", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{

						}
					}).setNegativeButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{

						}
					});

			// BUILD ALERT DIALOG
			final AlertDialog dialog = builder.create();
			dialog.show();

			Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					dialog.dismiss();
					handleGeneralCase();

				}
			});

			Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

			negativeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{

					boolean isSelected = false;
					for (int i = 0; i < suggestedInspections.getSize(); i++)
					{
						if (suggestedInspections.getCategoryAt(i).isSelected())
						{
							for (int j = 0; j < categoryManager.getSize(); j++)
							{
								if (categoryManager.getCategoryAt(j).getId()
										.equalsIgnoreCase(suggestedInspections.getCategoryAt(i).getId()))
								{
									categoryManager.getCategoryAt(j).setSelected(true);
									categoryManager.getCategoryAt(j).setScheduledDate(new Date());
									Common.managerSelectedCategories.addCategory(categoryManager.getCategoryAt(j));

								}
							}

							isSelected = true;
						}
					}

					if (!isSelected)
					{
						return;
					}

					// After a suggestion is accepted, the six individual names are cleared as in
					// handle220And301Case, so the combined inspection replaces them.
					for (Category category : categoryManager.getCategoryList())
					{
						if (category.getDisplayName().equalsIgnoreCase("226 DWV TOPOUT")
								|| (category.getDisplayName().equalsIgnoreCase("228 ROUGH FRAME"))
								|| (category.getDisplayName().equalsIgnoreCase("229 ROUGH PLUMBING"))
								|| (category.getDisplayName().equalsIgnoreCase("230 ROUGH MECHANICAL"))
								|| (category.getDisplayName().equalsIgnoreCase("231 ROUGH ELECTRICAL"))
								|| (category.getDisplayName().equalsIgnoreCase("232 ROUGH GAS")))
						{
							category.setSelected(false);
							removeCategory(category);
							adapterCategory.notifyDataSetChanged();
						}
					}

					dialog.dismiss();
					handleGeneralCase();

				}
			});

		}

	}

	/** Collect selected inspection types and continue */
	private void proceedToPostSuggestion()
	{
		// Reset first, because this method can run again on a later pass through Next.
		types = "";
		typeList.clear();
		for (Category c : Common.managerSelectedCategories.getCategoryList())
		{
			if (c.isSelected())
			{
				typeList.add(c.getId());
			}
		}
		// Joins ids with a trailing comma. For example, ids A and B give "A,B,", which is trimmed
		// to "A,B" below.
		for (String id : typeList)
		{
			types += id + ",";
		}

		// An empty string means no entry is selected. The user is alerted and the flow stops
		// before the next screen.
		if (types.length() == 0)
		{
			displayAlert(getString(R.string.txt_msg_inspectiontype));
			return;
		}
		else if (types.substring(types.length() - 1).equals(","))
		{
			types = types.substring(0, types.length() - 1);
		}

		// A selected 217 or 228 shows an advisory first, and the next screen opens only from its
		// OK. Cancelling the advisory stays on this screen.
		if (is217_228InspectionSelected())
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("217 EXT SHEATING or 228 ROUGH FRAME");
			alert.setMessage(
					"If structural framing and shear is needed, please review Guidebook requirements and schedule 215 Daylight Plane and 216 Roof/Ext. Shear/St. Frame through the Development Services Center office. (555) 555-0100");
			alert.setPositiveButton(getString(R.string.txt_msg_ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					proceedToNextScreen();
				}
			});
			alert.setCancelable(true);
			alert.show();
		}
		else
		{
			proceedToNextScreen();

		}
	}

	private void proceedToNextScreen()
	{
		// Opened for a result, so onActivityResult can close this screen when the next one reports
		// a reschedule.
		Intent intent = new Intent(this, ActivitySubmitPermitInspection.class);
		startActivityForResult(intent, Constants.ACTIVITY_SUBMIT_PERMIT_INSPECTION);
	}

	/**
	 * Call to API
	 */
	private void loadInspectionByGroupCode()
	{
		// The Handler is created on the calling thread, which is the UI thread when called from
		// onCreate or onTaskComplete. The runnable therefore touches views safely after the worker
		// finishes.
		final Handler handler = new Handler();
		final ErrorReport errorReport = new ErrorReport();
		final Runnable runnable = new Runnable()
		{
			public void run()
			{
				// The worker sets at most one outcome flag per run. They are checked in a fixed
				// order, and the list is displayed only when none is set.
				progressDialog.dismiss();
				if (!errorReport.internetWorking)
				{
					Toast.makeText(ActivityGroupCode.this, getString(R.string.txt_error_internet), Toast.LENGTH_LONG)
							.show();
				}
				else if (errorReport.parsingError)
				{
					Toast.makeText(ActivityGroupCode.this, getString(R.string.txt_error_parse), Toast.LENGTH_LONG)
							.show();
				}
				else if (errorReport.timeout)
				{
					Toast.makeText(ActivityGroupCode.this, getString(R.string.txt_error_timeout), Toast.LENGTH_LONG)
							.show();
				}
				else if (errorReport.tokenExpired)
				{
					// An expired token starts a re-login tagged TASK_LOGIN. onTaskComplete then
					// calls loadGroupCode again, which repeats this fetch.
					progressDialog = ProgressDialog.show(ActivityGroupCode.this, getString(R.string.txt_loading),
							getString(R.string.txt_pleasewait), true, false);
					CommunicationModule module = new CommunicationModule();
					module.loadAgencyLogin(ActivityGroupCode.this, ActivityGroupCode.this, Constants.TASK_LOGIN,
							progressDialog);
				}
				else if (errorReport.unAuthorized)
				{
					Toast.makeText(ActivityGroupCode.this, getString(R.string.txt_error_unAuthorized),
							Toast.LENGTH_LONG).show();
				}
				else
				{
					displayGroupCode();
				}
			}
		};

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				// Every path through the try blocks and the no-network branch ends in the
				// handler.post below, so the progress dialog is always dismissed.
				super.run();
				// First check internet connection
				if (Common.isInternetConnectionAvailable(ActivityGroupCode.this))
				{
					try
					{
						// The underscore placeholder in the configured path is replaced by the
						// permit id, and spaces are escaped as %20 before the URL is built.
						String urlString = Constants.URL + Constants.URL_INSPECTION_TYPES;
						urlString = urlString.replaceAll("____", selectedPermit.getId());
						urlString = urlString.replaceAll(" ", "%20");
						URL url = new URL(urlString);
						URLConnection urlConnection = url.openConnection();
						urlConnection.setRequestProperty("x-accela-appid", Constants.ACCELA_AGENCY_APPID);
						urlConnection.setRequestProperty("Authorization", Common.userDetail.getToken());
						urlConnection.setRequestProperty("Content-Type", "application/json");
						urlConnection.setRequestProperty("Accept", "application/json");

						// Get the server response
						InputStream inputStream = Common.validateHeaderFields((HttpURLConnection) urlConnection);
						BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
						// The body is read byte by byte into a growable buffer that starts at 400
						// bytes. It is then decoded with the platform default charset.
						ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(400);

						int current = 0;
						while ((current = bufferedInputStream.read()) != -1)
						{
							byteArrayBuffer.append((byte) current);
						}
						String response = new String(byteArrayBuffer.toByteArray());

						try
						{
							JSONObject jsonObject = new JSONObject(response);
							// A "code" key marks an error body. A status of 401 sets tokenExpired
							// and 500 sets unAuthorized, and other statuses set no flag, which
							// leaves categoryManager null.
							if (jsonObject.has("code"))
							{
								if (jsonObject.getInt("status") == 401)
								{
									// token expired
									errorReport.tokenExpired = true;
								}
								else if (jsonObject.getInt("status") == 500)
								{
									// Un-Authorized
									errorReport.unAuthorized = true;
								}
							}
							else
							{
								JSONArray resultArray = jsonObject.getJSONArray("result");

								for (int i = 0; i < resultArray.length(); i++)
								{
									JSONObject resultJsonObject = resultArray.getJSONObject(i);
									// Only result entries for the selected permit are used. If
									// several match, each non-empty one replaces categoryManager,
									// so the last one wins.
									if (resultJsonObject.getString("recordId")
											.equalsIgnoreCase(selectedPermit.getId()))
									{
										JSONArray inspectionTypesArray = resultJsonObject
												.getJSONArray("inspectionTypes");
										if (inspectionTypesArray != null && inspectionTypesArray.length() > 0)
										{
											categoryManager = new CategoryManager();
											for (int j = 0; j < inspectionTypesArray.length(); j++)
											{
												Category category = new Category();
												JSONObject inspectionTypesJsonObject = inspectionTypesArray
														.getJSONObject(j);
												category.setId(inspectionTypesJsonObject.getString("id"));
												category.setDisplayName(inspectionTypesJsonObject.getString("value"));
												String id = category.getDisplayName();

												// Leading number of the name is used for sorting
												int sortingNumber = 1000;
												try
												{
													// Parses the leading number of the display name, for
													// example "220 RESIDENTIAL ALL TRADES" gives 220. A
													// name without leading digits throws, and the entry
													// keeps 1000.
													sortingNumber = NumberFormat.getInstance().parse(id).intValue();
												}
												catch (Exception e)
												{
												}
												category.setSortingid(sortingNumber+"");
												categoryManager.addCategory(category);

											}
										}
									}
								}
							}

							// No list is built for an error body or when no entry matches the permit.
							if (categoryManager != null)
								Collections.sort(categoryManager.getCategoryList(), new ComparatorCategory());
						}
						catch (Exception exception)
						{
							// Any JSON failure, such as a missing "result" or "status" key, is
							// reported as a parse error.
							errorReport.parsingError = true;
						}
					}
					catch (ConnectTimeoutException connectTimeoutException)
					{
						// A connect timeout gets its own message. Every other failure in the
						// request is reported as a parse error.
						errorReport.timeout = true;
					}
					catch (Exception exception)
					{
						errorReport.parsingError = true;
					}
				}
				else
				{
					errorReport.internetWorking = false;
				}
				// Posting marshals the outcome back to the UI thread. The ErrorReport is written
				// only before this post, so the runnable reads a finished set of flags.
				handler.post(runnable);
			}
		};
		thread.start();
	}

	/**
	 * Call to API
	 */
	public void verifyInspectionAlreadyScheduled()
	{
		// Checks whether any of the chosen types is already scheduled for the selected permit. If
		// none is, it opens the submission screen; otherwise it shows an alert. It reads the types
		// string built by proceedToPostSuggestion, so that method must have run first.
		final Handler handler = new Handler();
		final ErrorReport errorReport = new ErrorReport();
		final Runnable runnable = new Runnable()
		{
			public void run()
			{
				progressDialog.dismiss();
				if (!errorReport.internetWorking)
				{
					Toast.makeText(ActivityGroupCode.this, getString(R.string.txt_error_internet), Toast.LENGTH_LONG)
							.show();
				}
				else if (errorReport.parsingError)
				{
					Toast.makeText(ActivityGroupCode.this, getString(R.string.txt_error_parse), Toast.LENGTH_LONG)
							.show();
				}
				else if (errorReport.timeout)
				{
					Toast.makeText(ActivityGroupCode.this, getString(R.string.txt_error_timeout), Toast.LENGTH_LONG)
							.show();
				}
				else if (errorReport.unAuthorized)
				{
					Toast.makeText(ActivityGroupCode.this, getString(R.string.txt_error_unAuthorized),
							Toast.LENGTH_LONG).show();
				}
				else if (errorReport.tokenExpired)
				{
					progressDialog = ProgressDialog.show(ActivityGroupCode.this, getString(R.string.txt_loading),
							getString(R.string.txt_pleasewait), true, false);
					CommunicationModule module = new CommunicationModule();
					// Re-login is tagged TASK_LOGIN_GROUP_CODE, so onTaskComplete repeats this
					// check instead of the type fetch.
					module.loadAgencyLogin(ActivityGroupCode.this, ActivityGroupCode.this,
							Constants.TASK_LOGIN_GROUP_CODE, progressDialog);
				}
				else if (!errorReport.scheduled)
				{
					// Without an error flag, scheduled alone decides: false goes on to the
					// submission screen, true alerts the user.
					proceedToNextScreen();
				}
				else if (errorReport.scheduled)
				{
					displayAlert(getString(R.string.txt_msg_alreadyscheduled));
				}
			}
		};

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				super.run();
				// First check internet connection
				if (Common.isInternetConnectionAvailable(ActivityGroupCode.this))
				{
					try
					{
						// Only spaces are escaped. This URL has no permit placeholder, because the
						// permit goes in the JSON filter instead.
						String urlString = Constants.URL + Constants.URL_SEARCH_INSPECTION;
						urlString = urlString.replaceAll(" ", "%20");

						HttpClient httpClient = new DefaultHttpClient();
						HttpPost httpPost = new HttpPost(urlString);
						// Both the socket timeout and the connect timeout use the same constant. A
						// connect timeout surfaces as ConnectTimeoutException, caught below.
						HttpConnectionParams.setSoTimeout(httpClient.getParams(), Constants.TIMEOUT_VALUE);
						HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), Constants.TIMEOUT_VALUE);

						httpPost.setHeader("Content-Type", "application/json");
						httpPost.setHeader("Accept", "*/*");
						httpPost.setHeader("x-accela-appid", Constants.ACCELA_AGENCY_APPID);
						httpPost.setHeader("Authorization", Common.userDetail.getToken());

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("client_id", Constants.ACCELA_AGENCY_APPID));
						nameValuePairs.add(new BasicNameValuePair("client_secret", Constants.ACCELA_AGENCY_APPSECRET));
						nameValuePairs.add(new BasicNameValuePair("environment", Constants.ACCELA_ENVIRONMENT));
						nameValuePairs.add(new BasicNameValuePair("username", Constants.ACCELA_GRANT_USERNAME));
						nameValuePairs.add(new BasicNameValuePair("password", Constants.ACCELA_GRANT_PASSWORD));
						nameValuePairs.add(new BasicNameValuePair("grant_type", Constants.ACCELA_GRANT_TYPE));
						nameValuePairs.add(new BasicNameValuePair("scope", Constants.ACCELA_SCOPE));
						nameValuePairs.add(new BasicNameValuePair("agency_name", Constants.ACCELA_AGENCY_NAME));
						httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						// The filter names the managed id of the permit selected in
						// FragmentPermit, the joined types and the Scheduled status.
						String requestBody = "{\"filter\": {\"recordId\": \""
								+ FragmentPermit.permitManager
										.getPermitAt(FragmentPermit.selectedPermitItemId).getIdManaged()
								+ "\",\"types\": [\"" + types + "\"], \"status\" : {\"id\" : \"Scheduled\"}}}";

						httpPost.setEntity(new StringEntity(requestBody, "UTF-8"));

						HttpResponse response = httpClient.execute(httpPost);
						HttpEntity httpEntity = response.getEntity();
						InputStream inputStream = httpEntity.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
						StringBuilder sBuilder = new StringBuilder();
						try
						{
							String line = null;
							// Reads the body line by line and re-adds newlines. A read error is
							// printed, and whatever was read so far is still parsed.
							while ((line = reader.readLine()) != null)
							{
								sBuilder.append(line + "\n");
							}
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						finally
						{
							try
							{
								inputStream.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
						String responseBody = sBuilder.toString();

						try
						{
							JSONObject jsonObject = new JSONObject(responseBody);
							// Error bodies use the same 401 and 500 mapping as the type fetch.
							// Otherwise a non-empty "inspections" array means a matching
							// inspection is already scheduled.
							if (jsonObject.has("code"))
							{
								if (jsonObject.getInt("status") == 401)
								{
									// token expired
									errorReport.tokenExpired = true;
								}
								else if (jsonObject.getInt("status") == 500)
								{
									// Un-Authorized
									errorReport.unAuthorized = true;
								}
							}
							else
							{
								if (jsonObject.getJSONArray("inspections").length() > 0)
								{
									errorReport.scheduled = true;
								}
								else
								{
									errorReport.scheduled = false;
								}
							}
						}
						catch (Exception exception)
						{
							errorReport.parsingError = true;
						}
					}
					catch (ConnectTimeoutException connectTimeoutException)
					{
						errorReport.timeout = true;
					}
					catch (Exception exception)
					{
						errorReport.parsingError = true;
					}
				}
				else
				{
					errorReport.internetWorking = false;
				}
				// As in the type fetch, every path reaches this post, so the progress dialog is
				// always dismissed on the UI thread.
				handler.post(runnable);
			}
		};
		thread.start();
	}

	/** Alert Dialog */
	private void displayAlert(String message)
	{
		// A plain message with an OK that only dismisses. The flow stays on this screen.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(message);
		alert.setPositiveButton(getString(R.string.txt_msg_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		alert.setCancelable(true);
		alert.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The action-bar home arrow closes the screen. The method returns false for every item,
		// including home.
		if (item.getItemId() == android.R.id.home)
			finish();
		return false;
	}

	@Override
	public void onTaskComplete(int task)
	{
		// Routes a completed re-login back to the request that hit the expired token. Other task
		// codes are ignored.
		if (task == Constants.TASK_LOGIN)
		{
			loadGroupCode();
		}
		else if (task == Constants.TASK_LOGIN_GROUP_CODE)
		{
			verifyInspectionAlreadyScheduled();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this screen, whatever the request code, whenever the submission screen's static
		// rescheduled flag is set.
		if (ActivitySubmitPermitInspection.rescheduled)
			finish();
	}
}
