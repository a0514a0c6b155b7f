/*
 * Shows one inspection's record number, type and address, and lets the user edit its contact name
 * and phone number and send them to the server. The inspection comes from a static field read in
 * onCreate. A click on the submit area checks the two fields, shows a progress dialog, then a
 * background thread sends a JSON PUT and records the outcome in flags on an ErrorReport. A Handler
 * posts a runnable back to the creating thread, which reads those flags in a fixed order to pick
 * the message or to start a login.
 */
package com.cytario.allencountyinspectionrequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytario.allencountyinspectionrequest.datastructures.ErrorReport;
import com.cytario.allencountyinspectionrequest.datastructures.Inspection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class ActivityUpdateContactDetail extends Activity implements Task {
	private TextView textViewPermitRecordNo, textViewPermitType,
			textViewPermitAddress;
	private ImageView imageViewSubmit;
	private EditText editTextContactName, editTextPhoneNumber;
	/**
	 * Created when a valid form is submitted and dismissed by the result runnable, which also
	 * shows it again while a login is started.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Must be non-null before onCreate, because displayInspectionDetail reads it at once; a
	 * successful update writes the server's returned name and phone back into this same object.
	 */
	public static Inspection inspection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting up Action Bar.
		getActionBar().setTitle(getString(R.string.txt_title_update_contactdetail));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_update_contact_detail);
		initialization();
		displayInspectionDetail();
	}

	/**
	 * Setting the reference to different ui widgets
	 */
	private void initialization() {
		// Texview for displaying inspection detail
		textViewPermitRecordNo = findViewById(R.id.textViewPermitRecordNo);
		textViewPermitType = findViewById(R.id.textViewPermitType);
		textViewPermitAddress = findViewById(R.id.textViewPermitAddress);
		// Setting the referenece to the submit button
		imageViewSubmit = findViewById(R.id.imageViewSubmit);
		// The same listener is also set on the enclosing relativeLayoutSubmit below, so a tap on
		// either view submits.
		imageViewSubmit.setOnClickListener(clickListener);
		// Setting the reference to the different fields with in the form.
		editTextContactName = findViewById(R.id.editTextContactName);
		editTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);
		// Setting the on click listener to the submit button
		findViewById(R.id.relativeLayoutSubmit).setOnClickListener(
				clickListener);
	}

	/**
	 * Displaying the record detail
	 */
	private void displayInspectionDetail() {
		textViewPermitRecordNo.setText(inspection.getCustomId());
		textViewPermitType.setText(inspection.getTypeDisplay());
		textViewPermitAddress.setText(inspection.getAddress());

		// Prefills the form with the current contact values, so the user edits them rather than
		// typing them from scratch.
		editTextContactName.setText(inspection.getContactFirstName());
		editTextPhoneNumber.setText(inspection.getContactPhoneNumber());
	}

	/**
	 * On click listener for the submit button
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The listener is set on relativeLayoutSubmit and on the imageViewSubmit inside it;
			// both submit the form.
			if (view.getId() == R.id.relativeLayoutSubmit || view.getId() == R.id.imageViewSubmit) {
				if (!isDataValid()) {
					return;
				}
				progressDialog = ProgressDialog
						.show(ActivityUpdateContactDetail.this,
								"Updating...",
								getString(R.string.txt_pleasewait), true, false);
				// Posting the form
				submitUpdateContactDetail();
			}
		}
	};

	/**
	 * Checking whether user has entered all the data accurately
	 */
	private boolean isDataValid() {
		// The name only has to be non-empty, so a single space passes.
		if (editTextContactName.getText().toString().length() <= 0) {
			displayAlert(getString(R.string.txt_msg_specifycontactname));
			return false;
		}
		// The phone text must have 1 to 13 characters; a 14-character entry such as
		// "(260)555-01234" fails and shows the phone alert.
		if (editTextPhoneNumber.getText().toString().length() <= 0
				|| editTextPhoneNumber.getText().toString().length() > 13) {
			displayAlert(getString(R.string.txt_msg_specifyphonenumber));
			return false;
		}
		return true;
	}

	/**
	 * Show Alert to bring to attention of the user
	 */
	private void displayAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.txt_msg_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * Submitting the form to the server for storing the update
	 */
	public void submitUpdateContactDetail() {
		/*
		 * We will handle all the post processing (user feed back ) in the
		 * runnable. This runnable will be called from the thread
		 */
		final Handler handler = new Handler();
		final ErrorReport errorReport = new ErrorReport();
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Flags are tested in this order and only the first match acts, so a timeout and a
				// parsing error never both show a toast.
				if (!errorReport.internetWorking) {
					progressDialog.dismiss();
					Toast.makeText(ActivityUpdateContactDetail.this,
							getString(R.string.txt_error_internet),
							Toast.LENGTH_LONG).show();
				} else if (errorReport.parsingError) {
					progressDialog.dismiss();
					Toast.makeText(ActivityUpdateContactDetail.this,
							getString(R.string.txt_error_parse),
							Toast.LENGTH_LONG).show();
				} else if (errorReport.timeout) {
					progressDialog.dismiss();
					Toast.makeText(ActivityUpdateContactDetail.this,
							getString(R.string.txt_error_timeout),
							Toast.LENGTH_LONG).show();
				} else if (errorReport.unAuthorized) {
					progressDialog.dismiss();
					Toast.makeText(ActivityUpdateContactDetail.this,
							getString(R.string.txt_error_unAuthorized),
							Toast.LENGTH_LONG).show();
				} else if (errorReport.tokenExpired) {
					// Token expired need to reLogin
					progressDialog.dismiss();
					// The progress dialog stays up while CommunicationModule runs the agency
					// login, with this activity passed as the Task whose onTaskComplete gets
					// TASK_LOGIN.
					progressDialog.show();
					CommunicationModule communicationModule = new CommunicationModule();
					communicationModule.loadAgencyLogin(
							ActivityUpdateContactDetail.this,
							ActivityUpdateContactDetail.this,
							Constants.TASK_LOGIN, null);
				} else if (!errorReport.postedSuccessfully) {
					progressDialog.dismiss();
					displayAlert(Constants.strErrorParse);
				} else if (errorReport.postedSuccessfully) {
					progressDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ActivityUpdateContactDetail.this);
					builder.setMessage(getString(R.string.txt_msg_contactdetailupdated));
					builder.setPositiveButton(getString(R.string.txt_msg_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Closing the activity after the OK button returns RESULT_OK,
									// which the worker thread already set.
									finish();
								}
							});
					builder.setCancelable(true);
					builder.show();
				}
			}
		};
		new Thread() {
			public void run() {
				super.run();
				if (Common.isInternetConnectionAvailable(ActivityUpdateContactDetail.this)) {
					try {
						String url = Constants.URL
								+ Constants.URL_UPDATE_INSPECTION_INFO ;
						// The URL template holds a "_____" placeholder for the inspection id, and
						// any spaces are then encoded as %20.
						url = url.replace("_____", inspection.getId());
						url = url.replaceAll(" ", "%20");
						HttpClient client = new DefaultHttpClient();
						HttpPut put = new HttpPut(url);
						// The same TIMEOUT_VALUE bounds both opening the connection and each wait
						// for response data.
						HttpConnectionParams.setSoTimeout(client.getParams(),
								Constants.TIMEOUT_VALUE);
						HttpConnectionParams.setConnectionTimeout(
								client.getParams(), Constants.TIMEOUT_VALUE);

						// put headers
						put.setHeader("Content-Type", "application/json");
						put.setHeader("Accept","*/*");
				 		put.setHeader("x-accela-appid", Constants.ACCELA_AGENCY_APPID);
						// The stored login token goes into the Authorization header as is; a 401
						// reply marks it expired.
						put.setHeader("Authorization",
								Common.userDetail.getToken());
						
						//Forming the body
						JSONObject jsonBody = new JSONObject();
						// The body takes the field text at send time, so it is
						// {"requestorFirstName": name, "requestorPhone": phone}.
						jsonBody.put("requestorFirstName",
								editTextContactName.getText().toString());
						jsonBody.put("requestorPhone",
								editTextPhoneNumber.getText().toString());
						String strBody = jsonBody.toString();
						put.setEntity(new StringEntity(strBody, HTTP.UTF_8));
						HttpResponse httpResponse = client.execute(put);
						InputStream inputStream = httpResponse.getEntity()
								.getContent();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(inputStream));
						String line = null;
						StringBuilder builder = new StringBuilder();
						// A read failure is only printed, and whatever lines were read so far are
						// still parsed below.
						try {
							while ((line = reader.readLine()) != null) {
								builder.append(line + "\n");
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

						String response = builder.toString();
						try {
							JSONObject jsonResponse = new JSONObject(response);
							// A "code" key marks an error reply; if it has no "status" field,
							// getInt throws and the catch below sets parsingError.
							if (jsonResponse.has("code")) {
								// Error response
								if (jsonResponse.getInt("status") == 401) {
									// Token Expired
									errorReport.tokenExpired = true;
								} else if (jsonResponse.getInt("status") == 500) {
									errorReport.unAuthorized = true;
								}
							} else {
								// Success response
								JSONObject jsonObject = jsonResponse
										.getJSONObject("result");
								// Both keys must be present in "result"; otherwise
								// postedSuccessfully stays false and the user gets the parse
								// alert.
								if (jsonObject.has("requestorFirstName")
										&& jsonObject.has("requestorPhone")) {
									// Updating the inspection
									inspection.setContactFirstName(jsonObject
											.getString("requestorFirstName"));
									inspection.setContactPhoneNumber(jsonObject
											.getString("requestorPhone"));
									errorReport.postedSuccessfully = true;
									// Set on the worker thread so the caller that started this
									// activity sees RESULT_OK once it finishes.
									setResult(RESULT_OK);
								} else {
									errorReport.postedSuccessfully = false;
								}
							}
						} catch (Exception e) {
							errorReport.parsingError = true;
						}
					} catch (ConnectTimeoutException e) {
						// Only a failed connection attempt counts as a timeout; any other
						// exception, including a read timeout or an I/O error, falls through to
						// parsingError.
						errorReport.timeout = true;
					} catch (Exception e) {
						errorReport.parsingError = true;
					}
				} else {
					errorReport.internetWorking = false;
				}
				// Posted on every path, success or failure, so the result runnable always runs and
				// the progress dialog is handled.
				handler.post(runnable);
			}

		}.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar's up arrow just closes the activity; the method returns false for
			// every item.
			finish();
		}
		return false;
	}

	@Override
	public void onTaskComplete(int taskId) {
		switch (taskId) {
		case Constants.TASK_LOGIN:
			break;
		}
	}
}
