/*
 * Shows one permit's details and the inspections recorded against it over roughly the past year,
 * fetched from a backend. onCreate draws the permit header and the empty-list message at once.
 * loadInspectionDetailFromBackend then shows a progress dialog and starts a worker thread that
 * posts a JSON query, filters and parses the reply into inspectionManager, and records failures in
 * an ErrorReport. The thread posts a runnable through a Handler, so the dialog, toasts and list
 * are updated on the main thread. On an expired token the runnable starts a login with TASK_LOGIN,
 * and onTaskComplete reruns the load when that code comes back.
 */
package com.cytario.allencountyinspectionrequest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytario.allencountyinspectionrequest.adapters.AdapterInspectionHistory;
import com.cytario.allencountyinspectionrequest.datastructures.ErrorReport;
import com.cytario.allencountyinspectionrequest.datastructures.Inspection;
import com.cytario.allencountyinspectionrequest.datastructures.InspectionManager;
import com.cytario.allencountyinspectionrequest.datastructures.Permit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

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
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/** The class manage inspection history of particular permit
 * */
public class ActivityInspectionHistory extends Activity implements Task
{
	// GUI Objects
	private TextView			textViewRecordNumber, textViewPermitType,
								textViewAddress, textViewDescription, textViewMessage;
	/**
	 * Created by each load and dismissed by the result runnable, except on the expired-token path,
	 * where it is handed to the login call instead.
	 */
	private ProgressDialog		progressDialog;

	// List view
	private ListView			listViewInspectionHistory;

	// Objects
	private InspectionManager	inspectionManager;
	/**
	 * Rebuilt each time displayInspectionHistory finds inspections; it stays null while none have
	 * been loaded.
	 */
	private AdapterInspectionHistory 	adapterInspectionHistory;
	/**
	 * Static, so the permit has to be placed here before the activity starts. The header fields
	 * and the request's record id are read from it, and the default is an empty Permit.
	 */
	public static Permit		permit			= new Permit();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getActionBar().setTitle(getString(R.string.txt_inspection_history));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_inspection_history);

		// Initializing objects
		initialization();

		// Load detail from backend
		loadInspectionDetailFromBackend();
	}

	/** Initialize objects */
	private void initialization()
	{
		this.textViewRecordNumber = findViewById(R.id.textViewPermitRecordNo);
		this.textViewPermitType = findViewById(R.id.textViewPermitType);
		this.textViewAddress = findViewById(R.id.textViewPermitAddress);
		this.textViewDescription = findViewById(R.id.textViewDescription);
		this.textViewMessage = findViewById(R.id.textViewMessage);
		this.listViewInspectionHistory = findViewById(R.id.listViewInspectionHistory);

		// Runs before any data is loaded, so inspectionManager is still null and the header
		// appears with the empty message until the backend result arrives.
		this.displayInspectionHistory();
	}

	/** Display data of particular permit and respective inspection history */
	private void displayInspectionHistory()
	{
		findViewById(R.id.linearLayoutText).setVisibility(View.VISIBLE);

		this.textViewRecordNumber.setText(permit.getCustomId());
		this.textViewPermitType.setText(permit.getTypeDisplay());
		this.textViewAddress.setText(permit.getAddress());
		this.textViewDescription.setText(permit.getDescription());

		// Check if permit has any inspection:
		if (this.inspectionManager != null && this.inspectionManager.getSize() > 0)
		{
			// Hide empty text view and show list view
			this.textViewMessage.setVisibility(View.INVISIBLE);
			this.listViewInspectionHistory.setVisibility(View.VISIBLE);

			// Set the adapter to list view
			this.adapterInspectionHistory = new AdapterInspectionHistory(ActivityInspectionHistory.this, R.layout.row_inspection_history, this.inspectionManager);
			this.listViewInspectionHistory.setAdapter(this.adapterInspectionHistory);
			this.adapterInspectionHistory.notifyDataSetChanged();
		}
		else
		{
			// Show empty text view
			this.textViewMessage.setVisibility(View.VISIBLE);
			// This branch also covers a null inspectionManager, which is the state before the
			// first load and whenever no response has produced a list.
			this.listViewInspectionHistory.setVisibility(View.INVISIBLE);
		}
	}

	/** Method will load inspection detail of particular permit */
	private void loadInspectionDetailFromBackend()
	{
		// Show progress dialog
		this.progressDialog = ProgressDialog.show(ActivityInspectionHistory.this, this.getString(R.string.txt_loading), this.getString(R.string.txt_pleasewait), true, false);

		// To get callback from the thread.
		final Handler handler = new Handler();

		// A new report is made for every load, so a reload after re-login does not inherit the
		// expired-token flag. The worker thread writes its flags before handler.post, and the
		// runnable reads them afterwards.
		final ErrorReport errorReport = new ErrorReport();

		// Defining runnable thread earlier because it is required in thread.
		final Runnable runnable = new Runnable()
		{
			// The flags are checked in a fixed order and the first one set decides the outcome. An
			// error reply whose status is neither 401 nor 500 sets no flag, so it falls through to
			// the success path below.
			public void run()
			{
				// internetWorking is set false only when the connectivity check fails, before any
				// request is made.
				if (!errorReport.internetWorking)
				{
					// Internet not working
					displayInspectionHistory();

					// Display alert
					Toast.makeText(ActivityInspectionHistory.this, getString(R.string.txt_error_internet), Toast.LENGTH_LONG).show();

					if (progressDialog != null)
					{
						progressDialog.dismiss();
					}
				}
				else if (errorReport.parsingError)
				{
					// Response parsing error
					displayInspectionHistory();

					if (progressDialog != null)
					{
						progressDialog.dismiss();
					}
					// Parse failures show no toast; any inspections added before the exception are
					// still displayed.
					return;
				}
				else if (errorReport.timeout)
				{
					// Connection was timed out.
					displayInspectionHistory();

					Toast.makeText(ActivityInspectionHistory.this, getString(R.string.txt_error_timeout), Toast.LENGTH_LONG).show();

					if (progressDialog != null)
					{
						progressDialog.dismiss();
					}
					return;
				}
				else if (errorReport.tokenExpired)
				{
					// Token expired re login
					displayInspectionHistory();

					// The dialog is not dismissed here. It is passed to the login call together
					// with this activity as the Task and TASK_LOGIN, which onTaskComplete matches
					// to start the load again.
					CommunicationModule communicationModule = new CommunicationModule();
					communicationModule.loadAgencyLogin(ActivityInspectionHistory.this, ActivityInspectionHistory.this, Constants.TASK_LOGIN, progressDialog);
					return;
				}
				else if (errorReport.unAuthorized)
				{
					// Unauthorized request
					displayInspectionHistory();

					// A JSON error body with status 500 is what sets unAuthorized.
					Toast.makeText(ActivityInspectionHistory.this, getString(R.string.txt_error_unAuthorized), Toast.LENGTH_LONG).show();

					if (progressDialog != null)
					{
						progressDialog.dismiss();
					}
					return;
				}

				// Inspection history is loaded
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}

				displayInspectionHistory();
			}
		};

		// Starting a new thread to make a blocking request
		new Thread()
		{
			@Override
			public void run()
			{
				super.run();

				// Check if internet available
				if (Common.isInternetConnectionAvailable(ActivityInspectionHistory.this))
				{
					// The blocking execute call runs on this worker thread; views are touched only
					// from the posted runnable.
					try
					{
						// Request URL
						String	url = Constants.URL + Constants.URL_INSPECTIONS_V4;
						// Spaces in the configured URL are escaped as %20 before the request is
						// built.
						url = url.replaceAll(" ", "%20");

						// POST method
						HttpClient httpClient = new DefaultHttpClient();
						HttpPost httpPost = new HttpPost(url);

						// Defining the HTTP request
						HttpParams httpParameters = httpClient.getParams();
						// Both the read and the connect timeout use TIMEOUT_VALUE. Only a connect
						// timeout is caught as ConnectTimeoutException below; a read timeout lands
						// in the generic catch and is reported as parsingError.
						HttpConnectionParams.setSoTimeout(httpParameters, Constants.TIMEOUT_VALUE);
						HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.TIMEOUT_VALUE);

						httpPost.setHeader("Content-Type", "application/json");
						httpPost.setHeader("Accept", "application/json");
						httpPost.setHeader("x-accela-appid", Constants.ACCELA_AGENCY_APPID);
						httpPost.setHeader("Authorization", Common.userDetail.getToken());

						// Adding parameters
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("client_id", Constants.ACCELA_AGENCY_APPID));
						nameValuePairs.add(new BasicNameValuePair("client_secret", Constants.ACCELA_AGENCY_APPSECRET));
						nameValuePairs.add(new BasicNameValuePair("environment", Constants.ACCELA_ENVIRONMENT));
						nameValuePairs.add(new BasicNameValuePair("username", Constants.ACCELA_GRANT_USERNAME));
						nameValuePairs.add(new BasicNameValuePair("password", Constants.ACCELA_GRANT_PASSWORD));
						nameValuePairs.add(new BasicNameValuePair("grant_type", Constants.ACCELA_GRANT_TYPE));
						nameValuePairs.add(new BasicNameValuePair("scope", Constants.ACCELA_SCOPE));

						// Setting parameters to HttpPost
						httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						String dateFrom;
						String dateTo;

						// Date from today minus one year:
						SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
						Calendar calFrom = Calendar.getInstance();
						Calendar calTo = Calendar.getInstance();

						// Date from
						calFrom.add(Calendar.YEAR, -1);
						// The query window spans from exactly one year before today to two days
						// after today, both formatted as yyyy-MM-dd.
						dateFrom = SDF.format(calFrom.getTime());
						// Date to
						dateTo = SDF.format(calTo.getTime());
						// To date
						calTo.add(Calendar.DATE, 2);
						dateTo = SDF.format(calTo.getTime());

						// Request body
						String request = "{\"recordId\" : {\"id\": \"recordid\"},"
								+ "\"scheduleDateFrom\" : \"datefrom\","
								+ "\"scheduleDateTo\" : \"dateto\"}";
						// The body is built by replacing the placeholder words in the template
						// with the permit id and the two dates.
						request = request.replace("recordid", permit.getId());
						request = request.replace("datefrom", dateFrom);
						request = request.replace("dateto", dateTo);

						httpPost.setEntity(new StringEntity(request, "UTF-8"));

						// Making HTTP Request
						HttpResponse httpResponse = httpClient.execute(httpPost);

						// Checking response
						InputStream in = httpResponse.getEntity().getContent();
						// Lines are rejoined with a trailing newline each. An IOException midway
						// keeps the text read so far, which is then handed to the JSON parser as
						// it is.
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						StringBuilder str = new StringBuilder();
						String line = null;
						try
						{
							while ((line = reader.readLine()) != null)
							{
								str.append(line + "\n");
							}
						} catch (IOException e)
						{
							e.printStackTrace();
						} finally
						{
							try
							{
								in.close();
							} catch (IOException e)
							{
								e.printStackTrace();
							}
						}

						// Response string
						String JSONResponse = str.toString();

						// Parsing response
						try
						{
							// A body with a "code" key is treated as an error reply, and its
							// numeric "status" picks the flag. Any other body must hold a "result"
							// array, or the JSONException is reported as a parsing error.
							JSONObject json = new JSONObject(JSONResponse);
							JSONArray	jsonArrayResults;

							// Error response
							if (json.has("code"))
							{
								if (json.getInt("status") == 401)
								{
									errorReport.tokenExpired = true;
								}

								if (json.getInt("status") == 500)
								{
									errorReport.unAuthorized = true;
								}
							}
							else
							{
								// Success response
								jsonArrayResults = json.getJSONArray("result");

								// An empty result array leaves inspectionManager unchanged, so the
								// list keeps the previous result or the empty message.
								int	size	= jsonArrayResults.length();

								// If response contains data
								if (size > 0)
								{
									// Create a list of inspections
									inspectionManager = new InspectionManager();
									// A fresh manager is made just before this loop, so items from
									// an earlier load are dropped. A JSON or date exception midway
									// leaves the items added so far, unsorted.
									for (int i = 0; i < size; i++)
									{
										JSONObject jsonObject = jsonArrayResults.getJSONObject(i);
										Inspection inspection = new Inspection();

										// Submit date; empty or future dates are skipped
										if (jsonObject.has("submitDate"))
										{
											// Records with no submitDate key are kept without date
											// fields. An empty string or a date after now skips
											// the record, and a ParseException aborts the whole
											// parse. SDF reads only the leading yyyy-MM-dd part of
											// the string.
											String stringScheduledDate = jsonObject.getString("submitDate");
											if (stringScheduledDate.equals(""))
											{
												continue;
											}
											Date scheduledDate = SDF.parse(stringScheduledDate);

											// The parsed date is midnight of its day, so a record
											// dated today is before now and is kept.
											if (Calendar.getInstance().getTime().before(scheduledDate))
											{
												continue;
											}

											SimpleDateFormat SDFDay = new SimpleDateFormat("dd");
											// "MMM" gives the abbreviated month name in the
											// default locale.
											SimpleDateFormat SDFMonth = new SimpleDateFormat("MMM");
											SimpleDateFormat SDFYear = new SimpleDateFormat("yyyy");
											SimpleDateFormat SDFFull = new SimpleDateFormat("yyyy-MM-dd");

											String date = SDFDay.format(scheduledDate);
											inspection.setScheduleDateDay(date);

											date = SDFMonth.format(scheduledDate);
											inspection.setScheduleDateMonth(date);

											date = SDFYear.format(scheduledDate);
											inspection.setScheduleDateYear(date);

											// dateTimeStamp holds the parsed date in epoch
											// milliseconds as a decimal string.
											String dateTimeStamp = String.valueOf(scheduledDate.getTime());
											inspection.setDateTimeStamp(dateTimeStamp);

											date = SDFFull.format(scheduledDate);
											inspection.setScheduleDate(date);
										}

										// Inspection type
										if (jsonObject.has("type"))
										{
											JSONObject jsonObjectDisplay = jsonObject.getJSONObject("type");
											inspection.setName(jsonObjectDisplay.getString("value"));
										}

										// Starting true means a record with no "status" key is
										// kept, with no status set.
										boolean hasStat = true;

										// Status; inspections with other statuses are skipped
										if (jsonObject.has("status"))
										{
											JSONObject jsonObjectStatus = jsonObject.getJSONObject("status");
											String status = jsonObjectStatus.getString("value");

											// Matching ignores case but needs the exact text. For
											// example, "5 - requested" passes, while "5 -
											// Requested " with a trailing space is skipped.
											if (status.equalsIgnoreCase("5 - Requested") || status.equalsIgnoreCase("4 - Concrete Requested")
													|| status.equalsIgnoreCase("2 - Claimed")
													|| status.equalsIgnoreCase("1 - En Route")
													|| status.equalsIgnoreCase("Stop Work Order Penalty"))
											{
												hasStat = true;
											}
											else
											{
												hasStat = false;
											}

											if (!hasStat)
											{
												continue;
											}

											inspection.setStatus(jsonObjectStatus.getString("value"));
										}

										// Inspector; a missing or null name shows "N/A"
										if (!jsonObject.isNull("inspectorFullName"))
										{
											// isNull is true both for a missing key and for a JSON
											// null, so either case shows "N/A".
											inspection.setInspectordisplay(jsonObject.getString("inspectorFullName"));
										}
										else
										{
											inspection.setInspectordisplay("N/A");
										}

										// Comment
										String comment = "";
										if (jsonObject.has("comments"))
										{
											JSONArray jsonArrayComment = jsonObject.getJSONArray("comments");

											for (int j = 0; j < jsonArrayComment.length(); j++)
											{
												JSONObject jsonObjectComment = jsonArrayComment.getJSONObject(j);
												// Each comment's content is followed by a blank
												// line: two comments "a" and "b" give "a\n\nb\n\n".
												// No comments key or an empty array gives "N/A".
												comment = comment + jsonObjectComment.getString("content") + "\n\n";
											}
										}

										if (!comment.equals(""))
										{
											inspection.setComments(comment);
										}
										else
										{
											inspection.setComments("N/A");
										}

										// Add inspection in to list
										inspectionManager.addInspection(inspection);
									}

									// Sort by dates
									Collections.sort(inspectionManager.getInspectionList(), new ComparatorInspections());
								}
							}
						} catch (Exception e)
						{
							errorReport.parsingError = true;
						}
					}
					catch(ConnectTimeoutException e)
					{
						errorReport.timeout = true;
					}
					catch (Exception e)
					{
						// Any other failure while building or sending the request, including a
						// read timeout, is also reported as a parsing error.
						errorReport.parsingError = true;
					}
				}
				else
				{
					errorReport.internetWorking = false;
				}

				// Posted in every outcome, so after each attempt the dialog is handled and the
				// list is redrawn on the main thread.
				handler.post(runnable);
			}
		}.start();
	}

	/** Home button listener */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}

		// Returns false even after finishing on the home button.
		return false;
	}

	/** Task completions callback */
	@Override
	public void onTaskComplete(int taskCode)
	{
		if (taskCode == Constants.TASK_LOGIN)
		{
			// Reruns the whole load, with a new progress dialog and ErrorReport, after the
			// re-login started by an expired token.
			this.loadInspectionDetailFromBackend();
		}
	}
}
