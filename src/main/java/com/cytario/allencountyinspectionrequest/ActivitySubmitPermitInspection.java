/*
 * Collects requester contact details and optional first and second choice dates, then either
 * schedules each selected inspection category with one POST per category or reschedules one
 * existing inspection with a PUT, chosen by ActivityAvailableInspectionDate.inspType. Tapping the
 * search layout checks the name and phone and shows a progress dialog. A reschedule then passes an
 * 8:30 same-day cutoff check, while a schedule request is sent at once. Each network call runs on
 * a background thread that fills an ErrorReport and posts a Runnable back through a Handler to
 * report the result. On token expiry the code logs in again, and onTaskComplete repeats the
 * request through a cutoff check.
 */
package com.cytario.allencountyinspectionrequest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cytario.allencountyinspectionrequest.datastructures.ErrorReport;
import com.cytario.allencountyinspectionrequest.datastructures.Permit;
import com.cytario.allencountyinspectionrequest.fragments.FragmentPermit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * Implements Task so that onTaskComplete receives Constants.TASK_LOGIN, the task id this class
 * passes to loadAgencyLogin when the server reports an expired token.
 */
public class ActivitySubmitPermitInspection extends Activity implements Task {

	// Variables
	private RelativeLayout relativeLayoutSearch;
	/**
	 * The email field is filled from the permit only when scheduling, and email and comments are
	 * sent packed together inside requestComment.
	 */
	private EditText editTextContactName, editTextPhoneNumber, editTextComments, editTextEmail;

	/**
	 * textViewRequestDateAndTime is only shown or hidden. The two choice views hold dialog results
	 * in the form yyyy-MM-dd AM or yyyy-MM-dd PM.
	 */
	private TextView textViewRequestDateAndTime, textViewFirstChoice, textViewSecondChoice;
	private ProgressDialog progressDialog;
	/**
	 * Set to true just before finish() after a successful schedule or reschedule. It is static, so
	 * the value outlives this activity instance.
	 */
	public static boolean rescheduled = false;
	/**
	 * Copied into the name and phone fields by onCreate when rescheduling. This class only reads
	 * them.
	 */
	public static String strPhoneNumber = "", strName = "";
	/**
	 * Index into Common.managerSelectedCategories of the category being posted. It advances by one
	 * per success and returns to 0 on most failures or after the last category. With 3 categories,
	 * posts go out at indexes 0, 1 and 2, and the third success makes it 3, which equals the size
	 * and ends the loop.
	 */
	private int  submitId = 0;

	/**
	 * Records which choice view the open date dialog writes into. It is set when a choice dialog
	 * opens and read by the OK branch.
	 */
	private TextView selectedTextView, textViewTimeTwoValue;
	/**
	 * Formats the picked date and also parses it back when a dialog reopens.
	 * SimpleDateFormat.parse ignores trailing text, so the AM or PM suffix does not break the
	 * prefill.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	// Variables for custom date time selection dialog
	private Dialog dateDialog = null;
	/**
	 * These views are looked up again each time a choice dialog is built, so they always refer to
	 * the latest dialog.
	 */
	private DatePicker datePicker;
	private ToggleButton toggleButtonAM, toggleButtonPM;
	private Button buttonOK, buttonCancel;

	// Method to set the click listeners
	private View.OnClickListener clickListener = new View.OnClickListener() {

		// The branches are separate if statements keyed on the view id. OK and Cancel inside the
		// dialogs reach this same listener.
		@Override
		public void onClick(View v) {

			// The search layout acts as the submit button.
			if (v.getId() == R.id.relativeLayoutSearch) {
				// Name is checked before phone, and only the first empty one is reported. trim()
				// makes whitespace-only input count as empty.
				if (TextUtils.isEmpty(editTextContactName.getText().toString().trim())) {
					displayAlert(getString(R.string.txt_msg_specifycontactname));
				} 
				else if(TextUtils.isEmpty(editTextPhoneNumber.getText().toString().trim())){
					displayAlert(getString(R.string.txt_msg_specifyphonenumber));
				}
				else {
					// The dialog cannot be cancelled, so it stays until a result runnable or a
					// cutoff check dismisses it.
					progressDialog = ProgressDialog.show(ActivitySubmitPermitInspection.this, "Requesting...", getString(R.string.txt_pleasewait), true, false);
					// The INSPECTION type reschedules an existing inspection through the 8:30
					// check on Common.scheduledDate. Any other type posts new inspections
					// directly.
					if (ActivityAvailableInspectionDate.inspType == Common.INSP_TYPE_DATE.INSPECTION)
						validateTimeToCancelOrReschedule(Common.scheduledDate);
					else
						submitInspection();
				}
			}
			// A new dialog is built on every tap. Its AM/PM toggles share checkedChangedListener,
			// and its OK/Cancel buttons share this click listener.
			if (v.getId() == R.id.textViewFirstChoice) {
				dateDialog = new Dialog(ActivitySubmitPermitInspection.this);
				dateDialog.setTitle("Select Date (First Choice)");
				dateDialog.setContentView(R.layout.dialog_customdatetime);

				toggleButtonAM = dateDialog.findViewById(R.id.buttonAM);
				toggleButtonAM.setOnCheckedChangeListener(checkedChangedListener);

				toggleButtonPM = dateDialog.findViewById(R.id.buttonPM);
				toggleButtonPM.setOnCheckedChangeListener(checkedChangedListener);

				buttonOK = dateDialog.findViewById(R.id.buttonOK);
				buttonOK.setOnClickListener(clickListener);

				buttonCancel = dateDialog.findViewById(R.id.buttonCancel);
				buttonCancel.setOnClickListener(clickListener);

				datePicker = dateDialog.findViewById(R.id.datepicker);


				// The OK branch uses this to know that the first choice is the target.
				selectedTextView = textViewFirstChoice;
				try {
					Calendar calendar = Calendar.getInstance();

					// When the choice already holds text, the picker starts at that date. With
					// empty text the picker keeps its default date.
					if (!selectedTextView.getText().toString().equals("")) {
						calendar.setTime(dateFormat.parse(selectedTextView.getText().toString()));

						datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
								calendar.get(Calendar.DAY_OF_MONTH));
						dateDialog.show();
					}
				} catch (Exception ex) {

				}
				// The dialog still shows when parsing fails, because the exception is swallowed
				// above.
				dateDialog.show();
			}

			// This mirrors the first-choice branch, except that the dialog title differs and the
			// result goes to the second choice view.
			if (v.getId() == R.id.textViewSecondChoice) {
				dateDialog = new Dialog(ActivitySubmitPermitInspection.this);
				dateDialog.setTitle("Select Date (Second Choice)");
				dateDialog.setContentView(R.layout.dialog_customdatetime);

				toggleButtonAM = dateDialog.findViewById(R.id.buttonAM);
				toggleButtonAM.setOnCheckedChangeListener(checkedChangedListener);

				toggleButtonPM = dateDialog.findViewById(R.id.buttonPM);
				toggleButtonPM.setOnCheckedChangeListener(checkedChangedListener);

				buttonOK = dateDialog.findViewById(R.id.buttonOK);
				buttonOK.setOnClickListener(clickListener);

				buttonCancel = dateDialog.findViewById(R.id.buttonCancel);
				buttonCancel.setOnClickListener(clickListener);

				datePicker = dateDialog.findViewById(R.id.datepicker);

				selectedTextView = textViewSecondChoice;
				try {
					Calendar calendar = Calendar.getInstance();

					if (!selectedTextView.getText().toString().equals("")) {
						calendar.setTime(dateFormat.parse(selectedTextView.getText().toString()));

						datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
								calendar.get(Calendar.DAY_OF_MONTH));
						dateDialog.show();
					}
				} catch (Exception ex) {

				}
				dateDialog.show();
			}

			// Handles OK from either choice dialog and writes into whichever view selectedTextView
			// names.
			if (v.getId() == R.id.buttonOK) {
				Calendar calendar = Calendar.getInstance();
				// DatePicker months start at 0. Month 2, day 5 sets March 5, which prints as
				// yyyy-03-05.
				calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

				// Only the PM toggle is read, so leaving both toggles off gives AM.
				String time = toggleButtonPM.isChecked() ? "PM" : "AM";

				selectedTextView.setText(dateFormat.format(calendar.getTime()) + " " + time);

				dateDialog.dismiss();
			}

			// Cancel leaves the choice text unchanged.
			if (v.getId() == R.id.buttonCancel) {
				dateDialog.dismiss();
			}
		}
	};

	// Method to handle check changed listener
	private CompoundButton.OnCheckedChangeListener checkedChangedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// Checking one toggle restyles both backgrounds and unchecks the other. Only the PM
			// toggle's checked state decides the time.
			if (isChecked && buttonView.getId() == R.id.buttonAM) {
				toggleButtonAM.setBackgroundResource(R.drawable.shape_toggle_left_fill);
				toggleButtonPM.setBackgroundResource(R.drawable.shape_toggle_right);
				// Unchecking PM calls this listener again with isChecked false. That call matches
				// neither branch, so the two toggles do not trigger each other in a loop.
				toggleButtonPM.setChecked(false);
			}

			if (isChecked && buttonView.getId() == R.id.buttonPM) {
				toggleButtonAM.setBackgroundResource(R.drawable.shape_toggle_left);
				toggleButtonPM.setBackgroundResource(R.drawable.shape_toggle_right_fill);
				// The same reasoning applies here: unchecking AM re-enters the listener with false
				// and nothing more happens.
				toggleButtonAM.setChecked(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(getString(R.string.txt_title_submit));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_submit_permitinspection);
		initialization();
		// A reschedule fills only name and phone, from the static fields. A new request fills
		// name, email and phone from the permit at FragmentPermit.selectedPermitItemId.
		if(ActivityAvailableInspectionDate.inspType == Common.INSP_TYPE_DATE.INSPECTION){
			editTextContactName.setText(strName);
			editTextPhoneNumber.setText(strPhoneNumber);
		}else{
			Permit selPermit = FragmentPermit.permitManager.getPermitAt(FragmentPermit.selectedPermitItemId);
			// First and last name are joined with one space, and a null part prints as the word
			// null.
			editTextContactName.setText(selPermit.getFirstName() + " " + selPermit.getLastName());
			editTextEmail.setText(selPermit.getEmail());
			editTextPhoneNumber.setText(selPermit.getPhone());
		}
	}

	// Method to initialize the items
	private void initialization() {
		// EditText
		editTextContactName = findViewById(R.id.editTextContactName);
		editTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);
		editTextComments = findViewById(R.id.editTextComments);
		editTextEmail = findViewById(R.id.editTextEmail);

		// TextView
		textViewRequestDateAndTime = findViewById(R.id.textViewRequestedDateTime);

		textViewFirstChoice = findViewById(R.id.textViewFirstChoice);

		textViewSecondChoice = findViewById(R.id.textViewSecondChoice);

		// Button
		relativeLayoutSearch = findViewById(R.id.relativeLayoutSearch);
		// The search layout is given the shared click listener here, which makes it submit.
		relativeLayoutSearch.setOnClickListener(clickListener);


		textViewFirstChoice.setOnClickListener(clickListener);
		textViewSecondChoice.setOnClickListener(clickListener);

		// For the Building type the request-date label and both choice views are hidden, so their
		// date dialogs cannot be opened.
		if(Common.buttonTypeText.equals("Building")){
			textViewRequestDateAndTime.setVisibility(View.GONE);
			textViewFirstChoice.setVisibility(View.GONE);
			textViewSecondChoice.setVisibility(View.GONE);
		}
		else{
			textViewRequestDateAndTime.setVisibility(View.VISIBLE);
			textViewFirstChoice.setVisibility(View.VISIBLE);
			textViewSecondChoice.setVisibility(View.VISIBLE);
		}
	}

	// Method to show the date picker
	@SuppressLint("SimpleDateFormat")
	public void showDatePicker(final Calendar c, final TextView tv) {
		// The caller's Calendar is changed in place on selection, so it holds the chosen date
		// afterwards. The text view gets yyyy-MM-dd with no AM or PM.
		DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				c.set(year, monthOfYear, dayOfMonth);

				tv.setText("" + dateFormat.format(c.getTime()));
			}
		};

		// The dialog opens at the date c currently holds.
		new DatePickerDialog(this, datePickerListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
				.get(Calendar.DAY_OF_MONTH)).show();

	}

	// Method to display alert
	private void displayAlert(String alertText) {
		// This is a plain message with one OK button that only dismisses it. Back or an outside
		// tap also closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(alertText);
		builder.setPositiveButton(getString(R.string.txt_msg_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		builder.show();
	}

	// Escapes user text for use inside a JSON string literal
	private static String escapeJson(String text) {
		// JSONObject.quote escapes quotes, backslashes and control characters and wraps the result
		// in quotes, which substring then removes. For input a"b, quote returns "a\"b" and this
		// method returns a\"b, ready to place between literal quotes.
		String quoted = JSONObject.quote(text);
		return quoted.substring(1, quoted.length() - 1);
	}

	// Submits the selected inspection categories one after another
	@SuppressLint("SimpleDateFormat")
	public void submitInspection() {

		// The Handler binds to the looper of the thread calling this method, so the runnable runs
		// there after the request.
		final Handler handler = new Handler();
		// Each call makes a new report, so flags from one category never carry into the next.
		final ErrorReport error = new ErrorReport();

		final Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// The checks run in order, and only the first flag that matches is handled.
				if (!error.internetWorking) {
					progressDialog.dismiss();
					submitId = 0;
					Toast.makeText(ActivitySubmitPermitInspection.this, getString(R.string.txt_error_internet), Toast.LENGTH_LONG).show();
				} else if (error.parsingError) {
					progressDialog.dismiss();
					submitId = 0;
					Toast.makeText(ActivitySubmitPermitInspection.this, getString(R.string.txt_error_parse), Toast.LENGTH_LONG).show();
				} else if (error.timeout) {
					progressDialog.dismiss();
					Toast.makeText(ActivitySubmitPermitInspection.this, getString(R.string.txt_error_timeout), Toast.LENGTH_LONG).show();
				} else if (error.unAuthorized) {
					progressDialog.dismiss();
					submitId = 0;
					Toast.makeText(ActivitySubmitPermitInspection.this, getString(R.string.txt_error_unAuthorized), Toast.LENGTH_LONG).show();
				} else if (error.tokenExpired) {
					progressDialog.dismiss();
					submitId = 0;
					progressDialog.show();
					new CommunicationModule().loadAgencyLogin(ActivitySubmitPermitInspection.this, ActivitySubmitPermitInspection.this,
							Constants.TASK_LOGIN, null);
				} else if (!error.postedSuccessfully) {
					progressDialog.dismiss();
					submitId = 0;
					displayAlert(Constants.strErrorParse);
				} else if (error.postedSuccessfully) {
					// After a success, a smaller index calls submitInspection again to post the
					// next category under the same progress dialog.
					submitId = submitId + 1;
					if(submitId != Common.managerSelectedCategories.getSize() ){
						submitInspection();
					}else{
						progressDialog.dismiss();
						submitId = 0;
						// The selection is cleared only after the last success. OK sets
						// rescheduled and finishes, while cancelling the alert keeps the activity
						// open.
						Common.managerSelectedCategories.Clear();
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySubmitPermitInspection.this);
						builder.setMessage("Inspection(s) have been requested successfully");
						builder.setPositiveButton(getString(R.string.txt_msg_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								rescheduled = true;
								finish();
							}
						});
						builder.setCancelable(true);
						builder.show();
					} 
				}
			}
		};

		// Network work runs here, off the thread that called submitInspection.
		Thread thread = new Thread() {

			@Override
			public void run() {
				super.run();
				if (Common.isInternetConnectionAvailable(ActivitySubmitPermitInspection.this)) {
					try {
						// Only spaces are percent-encoded in the URL.
						String urlWithParams = (Constants.URL
								+ Constants.URL_SUBMIT_PERMIT_INSPECTION_V4
								+ "schedule" + "?lang=" + Common.lang).replaceAll(" ", "%20");

						HttpClient httpClient = new DefaultHttpClient();

						HttpPost postRequest = new HttpPost(urlWithParams);

						// The same value is used for connect and read timeouts. Only a connect
						// timeout sets error.timeout, and a read timeout reaches the general catch
						// and sets parsingError.
						HttpConnectionParams.setSoTimeout(httpClient.getParams(), Constants.TIMEOUT_VALUE);
						HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), Constants.TIMEOUT_VALUE);

						postRequest.setHeader("Content-Type", "application/json");
						postRequest.setHeader("Accept", "*/*");
						postRequest.setHeader("x-accela-appid",  Constants.ACCELA_AGENCY_APPID);
						// The stored token is sent as the Authorization header without any prefix.
						postRequest.setHeader("Authorization", Common.userDetail.getToken());

						List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(2);
						valuePairs.add(new BasicNameValuePair("client_id", Constants.ACCELA_AGENCY_APPID));
						valuePairs.add(new BasicNameValuePair("client_secret", Constants.ACCELA_AGENCY_APPSECRET));
						valuePairs.add(new BasicNameValuePair("environment", Constants.ACCELA_ENVIRONMENT));
						valuePairs.add(new BasicNameValuePair("username", Constants.ACCELA_GRANT_USERNAME));
						valuePairs.add(new BasicNameValuePair("password", Constants.ACCELA_GRANT_PASSWORD));
						valuePairs.add(new BasicNameValuePair("grant_type", Constants.ACCELA_GRANT_TYPE));
						valuePairs.add(new BasicNameValuePair("scope", Constants.ACCELA_SCOPE));
						valuePairs.add(new BasicNameValuePair("agency_name", Constants.ACCELA_AGENCY_NAME));
						postRequest.setEntity(new UrlEncodedFormEntity(valuePairs));

						// Comments and email become one string with -- separators. Comments x and
						// email y give Comments: x--Email:y--.
						String strComment = "Comments: " + editTextComments.getText().toString() + "--"
								+ "Email:" + editTextEmail.getText().toString() + "--";

						// The category's scheduled date is formatted and stored in the shared
						// Common.scheduledDate. It is used for both scheduleDate and requestDate,
						// and onTaskComplete later checks it.
						Date date = Common.managerSelectedCategories.getCategoryAt(submitId).getScheduledDate();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						String currDate = sdf.format(date);
						Common.scheduledDate = currDate;

						// The body is built by string concatenation. User text is escaped, while
						// the record id is inserted as a quoted string and the type id as a bare
						// value.
						String str = "{" +
								"\"requestorFirstName\" : \"" + escapeJson(editTextContactName.getText().toString()) + "\"," +

								"\"requestComment\" : \"" + escapeJson(strComment) + "\"," +
								"\"requestorPhone\" : \"" + escapeJson(editTextPhoneNumber.getText().toString()) + "\","
								+ "\"scheduleDate\" : \"" + Common.scheduledDate + "\","
								+ "\"requestDate\" : \"" + Common.scheduledDate + "\","
								+
								"\"recordId\" : " +
								"{\"id\" : \""+ Common.recordId +"\"}," +
								"\"type\" : {\"id\" : "+ Common.managerSelectedCategories.getCategoryAt(submitId).getId() +"}" 								

								+ "}";
						// Some categories, chosen by display name, also need a time taken from the
						// category's ready date.
						if(Common.isReadyTimeNeeded(Common.managerSelectedCategories.getCategoryAt(submitId).getDisplayName())){
							SimpleDateFormat formatter1 = new SimpleDateFormat("HH:mm:00");

							// Seconds are always written as 00, so a ready date at 14:05:37 gives
							// 14:05:00.
							String readyTime = formatter1.format(Common.managerSelectedCategories.getCategoryAt(submitId).getReadyDate());
							// Append the ready time inside the closing brace of the JSON body
							str = str.substring(0, str.length() - 1) +",\"scheduleStartTime\":\"" + readyTime + "\"";
							// The removed brace is added back, so the body ends with
							// ,"scheduleStartTime":"14:05:00","requestTime":"14:05:00"}.
							str = str + ",\"requestTime\":\"" + readyTime + "\"}";
						}

						postRequest.setEntity(new StringEntity(str, "UTF-8"));

						// The call blocks this thread until a response arrives or a timeout fires.
						HttpResponse httpResponse = httpClient.execute(postRequest);
						HttpEntity httpEntity = httpResponse.getEntity();

						InputStream inputStream = httpEntity.getContent();

						BufferedReader bufferredReader = new BufferedReader(new InputStreamReader(inputStream));

						StringBuilder stringBuilder = new StringBuilder();

						String bufferedStrChunk = null;

						// The whole body is read line by line with newlines re-added. An
						// IOException mid-read keeps the text read so far, and the stream is
						// closed in every case.
						try {
							while ((bufferedStrChunk = bufferredReader.readLine()) != null) {
								stringBuilder.append(bufferedStrChunk + "\n");
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						String responseString = stringBuilder.toString();

						try {
							JSONObject jObjectResponse = new JSONObject(responseString);

							// A code key marks an error object. Status 401 is treated as an
							// expired token and 500 as unAuthorized, and any other status sets no
							// flag here.
							if (jObjectResponse.has("code")) {
								if (jObjectResponse.getInt("status") == 401) {
									error.tokenExpired = true;
								} else if (jObjectResponse.getInt("status") == 500) {
									error.unAuthorized = true;
								}
							} else {

								// A missing result or id key throws, and the catch below turns
								// that into parsingError.
								String resid = jObjectResponse.getJSONObject("result").getString("id");
								String inspectionId = null;
								if (resid != null) {
									error.postedSuccessfully = true;
									inspectionId = resid;
								} else {
									error.postedSuccessfully = false;
								}
								// For the Fire type the status update runs on this same background
								// thread, so the result runnable is posted only after it returns.
								if(Common.buttonTypeText.equals("Fire"))
									submitUpdateStatus(inspectionId);
							}
						} catch (Exception ex) {
							error.parsingError = true;
						}
					} catch (ConnectTimeoutException ex) {
						error.timeout = true;
					} catch (Exception ex) {
						error.parsingError = true;
					}
				} else {
					error.internetWorking = false;
				}

				// Each caught outcome, including no connection, ends by posting the runnable once.
				handler.post(runnable);
			}
		};

		thread.start();
	}

	// Sets the status of the given inspection to Pending
	public void submitUpdateStatus(final String inspectionId) {
		// The network call runs on the caller's thread, which is the submit thread. Its
		// ErrorReport is local to this method.
		final ErrorReport error = new ErrorReport();

		if (Common.isInternetConnectionAvailable(ActivitySubmitPermitInspection.this)) {
			try {
				// The placeholder _____ in the endpoint constant is replaced by the new inspection
				// id.
				String urlWithParams = (Constants.URL+Constants.URL_UPDATE_INSPECTION_INFO).replace("_____", inspectionId).replaceAll(" ", "%20");

				HttpClient httpClient = new DefaultHttpClient();

				HttpPut putRequest = new HttpPut(urlWithParams);

				HttpConnectionParams.setSoTimeout(httpClient.getParams(), Constants.TIMEOUT_VALUE);
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), Constants.TIMEOUT_VALUE);

				putRequest.setHeader("Content-Type", "application/json");
				putRequest.setHeader("Accept", "*/*");
				putRequest.setHeader("x-accela-appid",  Constants.ACCELA_AGENCY_APPID);
				putRequest.setHeader("Authorization", Common.userDetail.getToken());

				// The body is fixed and sets the status value to Pending.
				String str = "{\"status\":" + "{\"value\":\"" + "Pending"+ "\"}}";

				putRequest.setEntity(new StringEntity(str, "UTF-8"));

				HttpResponse httpResponse = httpClient.execute(putRequest);
				HttpEntity httpEntity = httpResponse.getEntity();

				InputStream inputStream = httpEntity.getContent();

				BufferedReader bufferredReader = new BufferedReader(new InputStreamReader(inputStream));

				StringBuilder stringBuilder = new StringBuilder();

				String bufferedStrChunk = null;

				try {
					while ((bufferedStrChunk = bufferredReader.readLine()) != null) {
						stringBuilder.append(bufferedStrChunk + "\n");
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				String responseString = stringBuilder.toString();

				try {
					JSONObject jObjectResponse = new JSONObject(responseString);

					// The response is classified with the same code and status rules as the
					// schedule request.
					if (jObjectResponse.has("code")) {
						if (jObjectResponse.getInt("status") == 401) {
							error.tokenExpired = true;
						} else if (jObjectResponse.getInt("status") == 500) {
							error.unAuthorized = true;
						}
					} else {
						error.postedSuccessfully = false;

					}
				} catch (Exception ex) {
					error.parsingError = true;
				}
			} catch (ConnectTimeoutException ex) {
				error.timeout = true;
			} catch (Exception ex) {
				error.parsingError = true;
			}
		} else {
			error.internetWorking = false;
		}
	}

	// Method that handles reSchedule Inspection
	public void reScheduleInspection() {

		final Handler handler = new Handler();
		final ErrorReport error = new ErrorReport();

		final Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// The dialog is dismissed first in every branch. Only the expired-token branch
				// shows it again, to cover the login.
				progressDialog.dismiss();
				if (!error.internetWorking) {
					Toast.makeText(ActivitySubmitPermitInspection.this, getString(R.string.txt_error_internet), Toast.LENGTH_LONG).show();
				} else if (error.parsingError) {
					Toast.makeText(ActivitySubmitPermitInspection.this, getString(R.string.txt_error_parse), Toast.LENGTH_LONG).show();
				} else if (error.timeout) {
					Toast.makeText(ActivitySubmitPermitInspection.this, getString(R.string.txt_error_timeout), Toast.LENGTH_LONG).show();
				} else if (error.unAuthorized) {
					Toast.makeText(ActivitySubmitPermitInspection.this, getString(R.string.txt_error_unAuthorized), Toast.LENGTH_LONG).show();
				} else if (error.tokenExpired) {
					// After login, onTaskComplete runs the 8:30 check again, which repeats this
					// reschedule.
					progressDialog.show();
					new CommunicationModule().loadAgencyLogin(ActivitySubmitPermitInspection.this, ActivitySubmitPermitInspection.this,
							Constants.TASK_LOGIN, null);
				} else if (!error.postedSuccessfully) {
					displayAlert(getString(R.string.txt_error_parse));
				} else if (error.postedSuccessfully) {

					// Display Message
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySubmitPermitInspection.this);
					builder.setMessage(getString(R.string.txt_msg_inspectionrescheduled));
					builder.setPositiveButton(getString(R.string.txt_msg_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							rescheduled = true;
							finish();
						}
					});
					builder.setCancelable(true);
					builder.show();
				}
			}
		};

		Thread thread = new Thread() {

			@Override
			public void run() {
				super.run();
				if (Common.isInternetConnectionAvailable(ActivitySubmitPermitInspection.this)) {
					try {
						// The inspection being rescheduled is named in the path before
						// /reschedule.
						String urlWithParams = (Constants.URL
								+ Constants.URL_SUBMIT_PERMIT_INSPECTION_V4
								+ ActivityAvailableInspectionDate.inspectionId + "/reschedule"
								+ "?lang=" + Common.lang).replaceAll(" ", "%20");

						HttpClient httpClient = new DefaultHttpClient();

						HttpPut putRequest = new HttpPut(urlWithParams);

						HttpConnectionParams.setSoTimeout(httpClient.getParams(), Constants.TIMEOUT_VALUE);
						HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), Constants.TIMEOUT_VALUE);

						putRequest.setHeader("Content-Type", "application/json");
						putRequest.setHeader("Accept", "application/json");
						putRequest.setHeader("x-accela-appid",  Constants.ACCELA_AGENCY_APPID);
						putRequest.setHeader("Authorization", Common.userDetail.getToken());

						String time;
						// A value of 1 means PM, and any other value means AM. The same text fills
						// both desiredAMPM and scheduleStartAMPM.
						if(Common.ampm == 1)
							time = "PM";
						else
							time = "AM";


						String strComment="";
						// Comments and email are sent only for the Building type. Other types send
						// an empty requestComment.
						if(Common.buttonTypeText.equals("Building"))

							strComment = "Comments: " + editTextComments.getText().toString() + "--"
							+ "Email:" + editTextEmail.getText().toString() + "--";


						// Unlike the schedule body, every id here is a quoted string. The date
						// comes from whatever Common.scheduledDate holds.
						String str = "{" 
								+ "\"InspectionID\"" + ":" + "\"" + ActivityAvailableInspectionDate.inspectionId + "\"," 
								+ "\"desiredAMPM\"" + ":" + "\""+time+"\"," 
								+ "\"recordId\"" + ":" + "{" + "\"id\"" + ":" + "\"" + ActivityAvailableInspectionDate.recordId + "\"}," 
								+ "\"requestComment\"" + ":" + "\"" + escapeJson(strComment) + "\"," 
								+ "\"requestorFirstName\"" + ":" + "\"" + escapeJson(editTextContactName.getText().toString()) + "\","
								+ "\"requestorPhone\"" + ":" + "\"" + escapeJson(editTextPhoneNumber.getText().toString()) + "\"," 
								+ "\"scheduleDate\"" + ":" + "\"" + Common.scheduledDate + "\"," 
								+ "\"scheduleStartAMPM\"" + ":" + "\"" + time + "\","
								+ "\"type\"" + ":" + "{" + "\"id\"" + ":" + "\"" + ActivityAvailableInspectionDate.inspectionTypeId + "\"}" + "}";

						putRequest.setEntity(new StringEntity(str, "UTF-8"));

						HttpResponse httpResponse = httpClient.execute(putRequest);
						HttpEntity httpEntity = httpResponse.getEntity();

						InputStream inputStream = httpEntity.getContent();

						BufferedReader bufferredReader = new BufferedReader(new InputStreamReader(inputStream));

						StringBuilder stringBuilder = new StringBuilder();

						String bufferedStrChunk = null;

						try {
							while ((bufferedStrChunk = bufferredReader.readLine()) != null) {
								stringBuilder.append(bufferedStrChunk + "\n");
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						String responseString = stringBuilder.toString();

						try {
							JSONObject jObjectResponse = new JSONObject(responseString);

							if (jObjectResponse.has("code")) {
								if (jObjectResponse.getInt("status") == 401) {
									error.tokenExpired = true;
								} else if (jObjectResponse.getInt("status") == 500) {
									error.unAuthorized = true;
								}
							} else {
								// getJSONObject throws when result is missing, so that case ends
								// as parsingError.
								if (jObjectResponse.getJSONObject("result") != null) {
									error.postedSuccessfully = true;
								} else {
									error.postedSuccessfully = false;
								}
							}
						} catch (Exception ex) {
							error.parsingError = true;
						}
					} catch (ConnectTimeoutException ex) {
						error.timeout = true;
					} catch (Exception ex) {
						error.parsingError = true;
					}
				} else {
					error.internetWorking = false;
				}

				handler.post(runnable);
			}
		};

		thread.start();
	}

	// Submits only if a request for today is made before 7:30
	@SuppressLint("SimpleDateFormat")
	private void validateCurrentDate(String scheduledDate) {
		// Reached only from onTaskComplete after a login on the scheduling path.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String strCurrentDate = dateFormat.format(calendar.getTime());

		boolean isTimeLesserThan730AM = false;
		// Both dates are yyyy-MM-dd strings, so this is a same-day test. Past and future dates
		// submit without any time check.
		if (scheduledDate.compareTo(strCurrentDate) == 0) {
			calendar = Calendar.getInstance();
			// The time check allows up to 7:30 inclusive. 7:30 submits, while 7:31 and 8:00 are
			// refused.
			if ((calendar.get(Calendar.HOUR_OF_DAY) == 7 && calendar.get(Calendar.MINUTE) > 30)
					|| calendar.get(Calendar.HOUR_OF_DAY) > 7) {
				isTimeLesserThan730AM = false;
			} else {
				isTimeLesserThan730AM = true;
			}

			if (isTimeLesserThan730AM) {
				submitInspection();
			} else {
				// The progress dialog was shown by the caller and must be closed here, because no
				// request follows.
				progressDialog.dismiss();
				displayAlert(getString(R.string.txt_msg_timeelapsed));
			}
		} else {
			submitInspection();
		}
	}

	// Method that checks time to cancel or reschedule (cutoff 8:30 on the same day)
	@SuppressLint("SimpleDateFormat")
	private void validateTimeToCancelOrReschedule(String scheduledDate) {
		// One Calendar supplies both today's date and the current time for the check.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String strCurrentDate = dateFormat.format(calendar.getTime());

		boolean isTimeLesserThan830AM;
		if (scheduledDate.compareTo(strCurrentDate) == 0) {
			// The cutoff is 8:30 inclusive. 8:30 reschedules, while 8:31 and 9:00 show the
			// time-elapsed alert.
			if ((calendar.get(Calendar.HOUR_OF_DAY) == 8 && calendar.get(Calendar.MINUTE) > 30)
					|| calendar.get(Calendar.HOUR_OF_DAY) > 8) {
				isTimeLesserThan830AM = false;
			} else {
				isTimeLesserThan830AM = true;
			}

			if (isTimeLesserThan830AM) {
				reScheduleInspection();
			} else {
				progressDialog.dismiss();
				displayAlert(getString(R.string.txt_msg_timeelapsed));
			}
		} else {
			reScheduleInspection();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the activity. The method returns false in every case.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return false;
	}

	@Override
	public void onTaskComplete(int taskId) {
		// After a fresh login, a reschedule repeats the 8:30 check. A schedule runs the 7:30 check
		// on the date of the category whose post reported the expired token.
		if (taskId == Constants.TASK_LOGIN) {
			if (ActivityAvailableInspectionDate.inspType == Common.INSP_TYPE_DATE.INSPECTION) 
				validateTimeToCancelOrReschedule(Common.scheduledDate);
			else
				validateCurrentDate(Common.scheduledDate);
		}
	}

}
