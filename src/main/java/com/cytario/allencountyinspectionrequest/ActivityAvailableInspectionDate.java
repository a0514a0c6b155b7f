/*
 * Fetches bookable inspection dates for the record and inspection type in the static fields, lists
 * the weekday ones, and then asks for a morning or afternoon preference before opening the submit
 * screen. A background thread does the download and parsing, filling dateManager and setting flags
 * on a shared ErrorReport. A Handler then runs a Runnable on the calling thread that dismisses the
 * loading dialog and shows an error toast, logs in again, or lists the dates. An expired token
 * starts a login whose completion comes back through onTaskComplete and restarts the whole load.
 * The chosen date and time period leave this screen through Common.scheduledDate and Common.ampm.
 */
package com.cytario.allencountyinspectionrequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cytario.allencountyinspectionrequest.adapters.AdapterDate;
import com.cytario.allencountyinspectionrequest.datastructures.ErrorReport;
import com.cytario.allencountyinspectionrequest.datastructures.SelectDate;
import com.cytario.allencountyinspectionrequest.datastructures.SelectDateManager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityAvailableInspectionDate extends Activity implements Task {

    private ListView listViewDate;
    private SelectDateManager dateManager;
    private ProgressBar progressBar;
    TextView textViewError;
    private ProgressDialog progressDialog;

    private AdapterDate adapterDate;

    /**
     * Start date sent as the startDate query value, in yyyy-MM-dd form, recomputed on each load.
     */
    public static String currentDate = "";
    /**
     * In INSPECTION mode, the listed date whose server form equals this string is shown as
     * preselected.
     */
    public static String strDateToMatch = "";
    public static String recordId = "";
    public static String inspectionId = "";
    public static String inspectionTypeId = "";
    /**
     * Only INSPECTION changes how the list starts out; any other value leaves every row's
     * selection flag as the server data left it.
     */
    public static Common.INSP_TYPE_DATE inspType = Common.INSP_TYPE_DATE.PERMIT;

    private int selectedDateItemId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(getString(R.string.txt_title_date));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_date);

        // Clears any time preference kept from an earlier visit, so the NEXT check in the AM/PM
        // dialog starts from "nothing chosen".
        Common.ampm = -1;

        initialization();
        loadInspectionDates();
    }

    private void initialization() {

        listViewDate = findViewById(R.id.listViewCategory);
        listViewDate.setOnItemClickListener(itemClickListener);

        progressBar = findViewById(R.id.progressBar);
        textViewError = findViewById(R.id.textViewError);
    }

    private void loadInspectionDates() {

        //Display loading message.
        progressDialog = ProgressDialog.show(this, getString(R.string.txt_loading), getString(R.string.txt_pleasewait), true, false);

        boolean isAfterSevenThirty = false;
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Counts as after 7:30 only from 7:31 onward: at 07:30 the search starts today, and at
        // 07:31 or 08:00 it starts tomorrow.
        if ((calendar.get(Calendar.HOUR_OF_DAY) == 7 && calendar.get(Calendar.MINUTE) > 30) || calendar.get(Calendar.HOUR_OF_DAY) > 7)
            isAfterSevenThirty = true;

        if (isAfterSevenThirty)
            calendar.add(Calendar.DATE, 1);
        currentDate = sdf.format(calendar.getTime());

        loadAvailableInspectionDates();
    }

    private void displayAvailableDates() {
        // dateManager is still null if no load has yet replaced it. It can also exist with size 0
        // when every returned date fell on a weekend, and both cases show the no-dates message.
        if (dateManager != null && dateManager.getSize() > 0) {

            if (inspType == Common.INSP_TYPE_DATE.INSPECTION) {
                for (int i = 0; i < dateManager.getSize(); i++) {
                    if (dateManager.getDateAt(i).getDateServer().equals(strDateToMatch))
                        dateManager.getDateAt(i).setSelected(true);
                    else
                        dateManager.getDateAt(i).setSelected(false);
                }
            }

            // A fresh adapter is built on every display, so the list always reflects the current
            // dateManager instance.
            adapterDate = new AdapterDate(ActivityAvailableInspectionDate.this, R.layout.row_inspection_code_date, dateManager);
            listViewDate.setAdapter(adapterDate);
            adapterDate.notifyDataSetChanged();

            listViewDate.setVisibility(View.VISIBLE);
            textViewError.setVisibility(View.GONE);

        } else {

            listViewDate.setVisibility(View.GONE);
            textViewError.setVisibility(View.VISIBLE);
            textViewError.setText(getString(R.string.txt_error_noavailabledatesfound));
        }
    }


    //region adapterDate Item Click
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clears every row first so at most one date is selected. Because the tapped row was
            // just cleared, the test below always takes the else branch and the tapped row ends up
            // selected.
            for (int i = 0; i < dateManager.getSize(); i++)
                dateManager.getDateAt(i).setSelected(false);

            if (dateManager.getDateAt(position).isSelected())
                dateManager.getDateAt(position).setSelected(false);
            else {
                dateManager.getDateAt(position).setSelected(true);
            }
            adapterDate.notifyDataSetChanged();
            // Stores the yyyy-MM-dd server form, not the weekday display text.
            Common.scheduledDate = dateManager.getDateAt(position).getDateServer();
            displayAlertForAmPmSelection();
        }
    };

    private void displayAlertForAmPmSelection() {
        // The chosen index goes into Common.ampm: 0 is MORNING, 1 is AFTERNOON. Each dialog
        // starts with no choice.
        Common.ampm = -1;
        final String ampm[] = {"MORNING", "AFTERNOON"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAvailableInspectionDate.this);
        builder.setTitle("Select Preferred Time.");
        TextView textView = new TextView(ActivityAvailableInspectionDate.this);
        textView.setText("We will try our best to accomodate your time preference. The actual time will depend on inspection workload for that day.");
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(textView);
        // The null listener is replaced after show(). This stops a NEXT press from closing the
        // dialog automatically before a period is picked.
        builder.setPositiveButton("NEXT", null);
        builder.setSingleChoiceItems(ampm, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Common.ampm = whichButton;
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only once the dialog is shown, so these calls must follow
        // show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("NEXT");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.ampm == -1) {
                    // No time period chosen yet; keep the dialog open.
                    return;
                }
                else {
                    dialog.dismiss();

                    Intent intent = new Intent(ActivityAvailableInspectionDate.this, ActivitySubmitPermitInspection.class);
                    // When this returns, onActivityResult closes this screen if the submit screen
                    // set its rescheduled flag.
                    startActivityForResult(intent, Constants.ACTIVITY_SUBMIT_PERMIT_INSPECTION);
                }
            }
        });
    }

    private void displayAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAvailableInspectionDate.this);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(true);
        builder.show();
    }

    //endregion


    //region Load data from server
    private void loadAvailableInspectionDates() {
        // new Handler() binds to the looper of the thread calling this method, so r runs there. On
        // the onCreate path, that is the main thread, where the views can be touched.
        final Handler handler = new Handler();

        // Written by the worker thread and read by r after the post. The checks in r run in a
        // fixed order, and only the first flag that matches is acted on.
        ErrorReport errorReport = new ErrorReport();

        final Runnable r = new Runnable() {
            public void run() {

                // Dismissed before any branch, so the token branch must open a new dialog and hand
                // it to the login call.
                progressDialog.dismiss();

                if (!errorReport.internetWorking) {
                    Toast.makeText(ActivityAvailableInspectionDate.this, getString(R.string.txt_error_internet), Toast.LENGTH_LONG).show();
                } else if (errorReport.parsingError) {
                    Toast.makeText(ActivityAvailableInspectionDate.this, getString(R.string.txt_error_parse), Toast.LENGTH_LONG).show();
                } else if (errorReport.timeout) {
                    Toast.makeText(ActivityAvailableInspectionDate.this, getString(R.string.txt_error_timeout), Toast.LENGTH_LONG).show();
                } else if (errorReport.tokenExpired) {
                    // After login, onTaskComplete(TASK_LOGIN) calls loadInspectionDates again,
                    // which recomputes the start date and downloads the list afresh.
                    progressDialog = ProgressDialog.show(ActivityAvailableInspectionDate.this, getString(R.string.txt_loading), getString(R.string.txt_pleasewait), true, false);
                    CommunicationModule commModule = new CommunicationModule();
                    commModule.loadAgencyLogin(ActivityAvailableInspectionDate.this, ActivityAvailableInspectionDate.this, Constants.TASK_LOGIN, progressDialog);

                } else if (errorReport.unAuthorized) {
                    Toast.makeText(ActivityAvailableInspectionDate.this, getString(R.string.txt_error_unAuthorized), Toast.LENGTH_LONG).show();
                } else {
                    displayAvailableDates();
                }
            }
        };

		/* Spawn a new thread to download the data. */
        Thread t = new Thread() {
            public void run() {
                super.run();
                if (Common.isInternetConnectionAvailable(ActivityAvailableInspectionDate.this)) {
                    try {
                        // Fetches at most 20 dates from the first page. The values are joined in
                        // unencoded, and only spaces are escaped on the next line: a recordId of
                        // "AB 12" is sent as "AB%2012".
                        String URL_REQUEST = Constants.URL + Constants.URL_AVAILABLE_DATES_V4 + "recordId=" + recordId + "&typeId=" + inspectionTypeId + "&startDate=" + currentDate + "&limit=20&offset=0&lang=en_US";
                        URL_REQUEST = URL_REQUEST.replaceAll(" ", "%20");
                        URLConnection connection = new URL(URL_REQUEST).openConnection();
                        connection.setRequestProperty("x-accela-appid", Constants.ACCELA_AGENCY_APPID);
                        connection.setRequestProperty("Authorization", Common.userDetail.getToken());
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Accept", "application/json");
                        InputStream is = Common.validateHeaderFields((HttpURLConnection) connection);
                        BufferedInputStream bufferinstream = new BufferedInputStream(is);
                        // Reads the body one byte at a time into a buffer that starts at 400 bytes
                        // and grows. The bytes are then decoded with the platform default charset.
                        ByteArrayBuffer byteBuffer = new ByteArrayBuffer(400);
                        int current = 0;
                        while ((current = bufferinstream.read()) != -1) {
                            byteBuffer.append((byte) current);
                        }
                        String response = new String(byteBuffer.toByteArray());

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A body carrying "code" is treated as an error envelope: status 401
                            // marks the token expired and 500 marks unauthorized. Any other status
                            // sets no flag, so r goes on to displayAvailableDates.
                            if (jsonObject.has("code")) {
                                if (jsonObject.getInt("status") == 401)
                                    errorReport.tokenExpired = true;
                                else if (jsonObject.getInt("status") == 500)
                                    errorReport.unAuthorized = true;
                            } else {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE, MM-dd-yyyy", Locale.US);

                                JSONArray jsonArrayDates = jsonObject.getJSONArray("result");
                                // dateManager is replaced only for a non-empty result; an empty
                                // array leaves it as it was.
                                if (jsonArrayDates.length() > 0) {
                                    dateManager = new SelectDateManager();

                                    for (int i = 0; i < jsonArrayDates.length(); i++) {
                                        SelectDate selectDate = new SelectDate();

                                        // A date string that does not parse as yyyy-MM-dd throws
                                        // here, and the catch below turns that into a parse error.
                                        Date date = sdf.parse(jsonArrayDates.getString(i));
                                        // Full weekday names are English, which the weekend test
                                        // below matches.
                                        selectDate.setDate(sdf2.format(date));
                                        selectDate.setDateServer(sdf.format(date));

                                        // Weekend dates are skipped.
                                        if (!(selectDate.getDate().toLowerCase().contains("saturday") || selectDate.getDate().toLowerCase().contains("sunday"))) {
                                            dateManager.addDate(selectDate);

                                            // Stops after index 9 only when that entry was kept.
                                            // If index 9 is a weekend, the loop keeps adding
                                            // weekday dates through the end of the array.
                                            if (i == 9)
                                                break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Covers JSON and date-parse failures in the response body.
                            errorReport.parsingError = true;
                        }

                    } catch (ConnectTimeoutException ex) {
                        // Timeouts thrown as this exception type set the timeout flag, and any
                        // other failure during the request counts as a parse error.
                        errorReport.timeout = true;
                    } catch (Exception ex) {
                        errorReport.parsingError = true;
                    }
                } else {
                    // No request is made when there is no connection.
                    errorReport.internetWorking = false;
                }
                // Posted after every outcome handled above, so the loading dialog is dismissed on
                // success and on each error branch.
                handler.post(r);
            }
        };
        t.start();
    }

    //endregion

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, and false is returned even after it is handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return false;
    }

    @Override
    public void onTaskComplete(int task) {
        // Only a completed login matters here: it means a refreshed token, so the date load is
        // retried from the start.
        if (task == Constants.TASK_LOGIN) {
            loadInspectionDates();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checks only the rescheduled flag, whatever the request or result code, so a finished
        // reschedule also closes this screen.
        if (ActivitySubmitPermitInspection.rescheduled)
            finish();
    }
}
