/*
 * Screen where the user types a license number and presses Enter to check it against the records
 * backend before moving on to inspection group selection. On Enter the number loses its spaces, a
 * blocking progress dialog appears, and validateAndLogin either logs in first (when
 * Common.userDetail is null) or posts a record search. A successful search leads to
 * loadPermitTypeById, which fetches the permit's record type and starts ActivityGroupCode. Each
 * network call runs on a new Thread, records its outcome in an ErrorReport and posts a Runnable
 * through a Handler made on the UI thread, so toasts, dialogs and navigation happen there. Login
 * completion comes back through onTaskComplete, which re-enters validateAndLogin.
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
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cytario.allencountyinspectionrequest.datastructures.ErrorReport;
import com.cytario.allencountyinspectionrequest.datastructures.InspectionManager;
import com.cytario.allencountyinspectionrequest.datastructures.PermitManager;
import com.cytario.allencountyinspectionrequest.datastructures.PermitType;
import com.cytario.allencountyinspectionrequest.fragments.FragmentInspection;
import com.cytario.allencountyinspectionrequest.fragments.FragmentPermit;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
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
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityValidate extends Activity implements Task {

    /**
     * isValidate is set to true once a license search returns records; validationOn is true only
     * while a search started by validateAndLogin is in flight, and every outcome of that search
     * sets it back to false.
     */
    public static boolean isValidate = false, validationOn = false;
    private EditText editTextLicenseNumber;
    private ProgressDialog progressDialog;
    private PermitType permitType;
    private PermitManager permitManager;
    /**
     * strValue holds the last entered license number with spaces removed and is copied into
     * ActivityHome.strValue; customId is sent as the customId filter in the search body.
     */
    public static String strValue = "", customId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(getString(R.string.txt_title_app));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_validate);
        initialization();
    }

    private void initialization() {
        editTextLicenseNumber = findViewById(R.id.editTextLicenseNumber);
        editTextLicenseNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter is handled, so one press starts one request;
                // returning true consumes the event, while other keys return false and reach the
                // field as usual.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (editTextLicenseNumber.getText().length() > 0) {
                        strValue = editTextLicenseNumber.getText().toString();
                        // When Common.isWhiteSpace reports true, every plain space is removed and
                        // the field is updated to match, e.g. "AB 12 3" becomes "AB123".
                        if (Common.isWhiteSpace(strValue)) {
                            strValue = strValue.replace(" ", "");
                            editTextLicenseNumber.setText(strValue);
                        }
                        // The dialog is indeterminate and not cancelable; the same instance is
                        // passed down so whichever result handler ends the flow can dismiss it.
                        progressDialog = ProgressDialog.show(ActivityValidate.this, getString(R.string.txt_loading), getString(R.string.txt_pleasewait), true, false);
                        validateAndLogin();
                    } else
                        displayAlert(getString(R.string.txt_msg_pleaseenterlicensenumber));
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Without a session this starts the agency login, whose completion arrives as TASK_LOGIN in
     * onTaskComplete and calls this method again; with a session it resets shared paging and
     * inspection state and runs the search.
     */
    private void validateAndLogin() {
        // log in first when no user session exists yet
        if (Common.userDetail == null) {
            CommunicationModule communicationModule = new CommunicationModule();
            communicationModule.loadAgencyLogin(ActivityValidate.this, this, Constants.TASK_LOGIN, progressDialog);
        } else {
            ActivityValidate.validationOn = true;
            permitManager = new PermitManager();
            FragmentInspection.inspectionManagerDisplay = new InspectionManager();
            // The search starts from the first page because loadPermitRecordsFromBackend reads
            // Common.PAGE_OFFSET for its offset.
            Common.PAGE_OFFSET = 0;
            ActivityHome.strValue = ActivityValidate.strValue;
            loadPermitRecordsFromBackend(ActivityValidate.this, this, Constants.TASK_PERMIT_RECORD, ActivityValidate.customId, ActivityValidate.strValue, ActivityHome.strStreetNo, ActivityHome.strStreetName, ActivityHome.strStreetSuffix, Common.buttonTypeText,progressDialog);
        }
    }

    /**
     * Posts a record search for the license number on a worker thread and, back on the UI thread,
     * turns the ErrorReport into a toast, a fresh login, a no-record alert or the permit type
     * lookup.
     */
    public void loadPermitRecordsFromBackend(final Activity activity, final Task taskListener, final int taskId, final String customId, final String licenseNumber, final String streetNo, final String streetName, final String streetSuffix, final String typeText, final ProgressDialog progressDialog) {
        // Created on the calling UI thread, so the Runnable posted to it from the worker runs on
        // that thread and may touch views.
        final Handler handler = new Handler();
        // Shared by both threads: the worker only writes flags and then posts, and the runnable
        // reads them after the post.
        final ErrorReport errorReport = new ErrorReport();
        // below task is being executed when background worker is finished
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Checks run in a fixed order and the first match wins: no connection, parse
                // failure, timeout, expired token, status 500, then the record count; every branch
                // sets validationOn to false.
                if (!errorReport.internetWorking) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_internet), Toast.LENGTH_LONG).show();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ActivityValidate.validationOn = false;
                    return;
                }
                if (errorReport.parsingError) {
                    Toast.makeText(activity, activity.getString(R.string.txt_msg_norecordsfound), Toast.LENGTH_LONG).show();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ActivityValidate.validationOn = false;
                    return;
                }
                if (errorReport.timeout) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_timeout), Toast.LENGTH_LONG).show();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ActivityValidate.validationOn = false;
                    return;
                }
                // An expired token (status 401) starts a new login and leaves the dialog showing;
                // its TASK_LOGIN callback re-runs validateAndLogin, which repeats the search.
                if (errorReport.tokenExpired) {
                    CommunicationModule communicationModule = new CommunicationModule();
                    communicationModule.loadAgencyLogin(activity, taskListener, Constants.TASK_LOGIN, progressDialog);
                    ActivityValidate.validationOn = false;
                    return;
                }
                if (errorReport.unAuthorized) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_unAuthorized), Toast.LENGTH_LONG).show();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ActivityValidate.validationOn = false;
                    return;
                }
                // No matching records dismisses the dialog and shows an alert; on a match the
                // dialog stays up until loadPermitTypeById's result handler dismisses it.
                if (!errorReport.recordsFound) {
                    ActivityValidate.validationOn = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    displayAlert(getString(R.string.txt_msg_norecordfound_license));
                    return;
                } else if (errorReport.recordsFound) {
                    ActivityValidate.isValidate = true;
                    ActivityValidate.validationOn = false;
                    loadPermitTypeById();

                }
            }

        };
        new Thread() {
            public void run() {
                super.run();
                JSONObject jsonObject;
                // With no connection nothing is sent and only internetWorking is set to false.
                if (Common.isInternetConnectionAvailable(activity)) {
                    // Paging offset for the query string; with PAGE_OFFSET 0 the URL ends in
                    // offset=0&limit=10&expand=addresses.
                    int loadOffSet = Common.PAGE_OFFSET;
                    try {
                            // Spaces anywhere in the built URL are encoded as %20.
                            String strURL = (Constants.URL + Constants.URL_LICENSE_NUMBER + "offset=" + loadOffSet + "&limit=10&expand=addresses").replaceAll(" ", "%20");
                            HttpClient httpClient = new DefaultHttpClient();
                            HttpPost postRequest = new HttpPost(strURL);
                            // Read and connect timeouts both use Constants.TIMEOUT_VALUE; only
                            // ConnectTimeoutException is reported as timeout, and other I/O
                            // failures fall to the generic catch and set parsingError.
                            HttpConnectionParams.setSoTimeout(httpClient.getParams(), Constants.TIMEOUT_VALUE);
                            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), Constants.TIMEOUT_VALUE);
                            postRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
                            postRequest.setHeader("Accept", "*/*");
                            postRequest.setHeader("x-accela-appid", Constants.ACCELA_AGENCY_APPID);
                            postRequest.setHeader("Authorization", Common.userDetail.getToken());

                            List<NameValuePair> uriParameters = new ArrayList<NameValuePair>(2);
                            uriParameters.add(new BasicNameValuePair("client_id", Constants.ACCELA_AGENCY_APPID));
                            uriParameters.add(new BasicNameValuePair("client_secret", Constants.ACCELA_AGENCY_APPSECRET));
                            uriParameters.add(new BasicNameValuePair("environment", Constants.ACCELA_ENVIRONMENT));
                            uriParameters.add(new BasicNameValuePair("username", Constants.ACCELA_GRANT_USERNAME));
                            uriParameters.add(new BasicNameValuePair("password", Constants.ACCELA_GRANT_PASSWORD));
                            uriParameters.add(new BasicNameValuePair("grant_type", Constants.ACCELA_GRANT_TYPE));
                            uriParameters.add(new BasicNameValuePair("scope", Constants.ACCELA_SCOPE));

                            postRequest.setEntity(new UrlEncodedFormEntity(uriParameters));

                            // JSONObject.quote escapes each value and wraps it in quotes, so a
                            // quote in the license number cannot break the body; the filter asks
                            // for records in status Inspection whose professional license number
                            // matches.
                            String urlParameters = "{\"module\": " + JSONObject.quote(typeText) + ", \"status\": { \"value\": \"Inspection\"},\"customId\": " + JSONObject.quote(ActivityValidate.customId) + ",\"professional\":{\"licenseNumber\": " + JSONObject.quote(licenseNumber) + "}}";

                            // The JSON text becomes the request body, encoded as UTF-8.
                            postRequest.setEntity(new StringEntity(urlParameters, "UTF-8"));

                            HttpResponse response = httpClient.execute(postRequest);

                            InputStream inputStream = response.getEntity().getContent();

                            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream));

                            StringBuilder stringBuilder = new StringBuilder();

                            String bufferedStrChunk = null;

                            // Read failures are only logged and the stream is closed in every
                            // case; whatever was read is still parsed below.
                            try {
                                while ((bufferedStrChunk = bufferReader.readLine()) != null) {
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
                            String strResponse = stringBuilder.toString();
                            try {
                                jsonObject = new JSONObject(strResponse);
                                // An error body carries a code field: status 401 marks the token
                                // expired, 500 sets unAuthorized, and other statuses set no flag;
                                // a missing status throws and sets parsingError.
                                if (jsonObject.has("code")) {
                                    if (jsonObject.getInt("status") == 401)
                                        errorReport.tokenExpired = true;
                                    else if (jsonObject.getInt("status") == 500)
                                        errorReport.unAuthorized = true;
                                } else {
                                    // Without code, only status 200 is examined: a non-empty
                                    // result array marks records found, and an empty or absent one
                                    // marks none.
                                    if (jsonObject.getInt("status") == 200) {
                                        if (jsonObject.has("result")) {
                                            JSONArray jsonArrayResult = jsonObject.getJSONArray("result");
                                            if (jsonArrayResult != null && jsonArrayResult.length() > 0) {
                                                errorReport.recordsFound = true;
                                            } else errorReport.recordsFound = false;
                                        } else errorReport.recordsFound = false;
                                    }
                                }
                            } catch (Exception e) {
                                errorReport.parsingError = true;
                            }
                    } catch (ConnectTimeoutException e) {
                        errorReport.timeout = true;
                    } catch (Exception e) {
                        errorReport.parsingError = true;
                    }
                } else errorReport.internetWorking = false;

                // report the result back on the UI thread
                handler.post(runnable);
            }
        }.start();
    }

    /**
     * Fetches the record type of the permit selected in FragmentPermit, keeps its first inspection
     * group, and on success hands it to ActivityGroupCode and closes this screen. Its result
     * handler first dismisses the current progress dialog, which ends the one shown on Enter.
     */
    private void loadPermitTypeById() {
        final Handler handler = new Handler();
        final ErrorReport errorReport = new ErrorReport();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                //              worker thread finished (return result)
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (!errorReport.internetWorking) {
                    Toast.makeText(ActivityValidate.this, getString(R.string.txt_error_internet), Toast.LENGTH_LONG).show();
                    return;
                }
                if (errorReport.parsingError) {
                    Toast.makeText(ActivityValidate.this, getString(R.string.txt_msg_norecordsfound), Toast.LENGTH_LONG).show();
                    return;
                }
                if (errorReport.timeout) {
                    Toast.makeText(ActivityValidate.this, getString(R.string.txt_error_timeout), Toast.LENGTH_LONG).show();
                    return;
                }
                // On an expired token a new dialog replaces the dismissed one and login restarts;
                // onTaskComplete then re-runs validateAndLogin, which repeats the search before
                // this lookup.
                if (errorReport.tokenExpired) {
                    progressDialog = ProgressDialog.show(ActivityValidate.this, getString(R.string.txt_loading), getString(R.string.txt_pleasewait), true, false);
                    CommunicationModule communicationModule = new CommunicationModule();
                    communicationModule.loadAgencyLogin(ActivityValidate.this, ActivityValidate.this, Constants.TASK_LOGIN, progressDialog);
                    return;
                }
                if (errorReport.unAuthorized) {
                    Toast.makeText(ActivityValidate.this, getString(R.string.txt_msg_norecordsfound), Toast.LENGTH_LONG).show();
                    return;
                }
                // Reached only when no error flag is set; the group is handed over through a
                // static field before the next screen starts, and finish removes this screen from
                // the back stack.
                ActivityGroupCode.selectedID = permitType.getPermitTypeInspectionGroups();
                Intent intent = new Intent(ActivityValidate.this, ActivityGroupCode.class);
                startActivityForResult(intent, Constants.ACTIVITY_CATEGORY);
                finish();
            }
        };
        new Thread() {
            public void run() {
                super.run();
                JSONObject jsonObject;
                if (Common.isInternetConnectionAvailable(ActivityValidate.this)) {
                    try {
                        // The type id comes from the permit at
                        // FragmentPermit.selectedPermitItemId, so that list and selection must be
                        // populated first; Common.lang is appended as the lang query parameter.
                        String urlString = (Constants.URL + Constants.URL_PERMIT_TYPE_ID + FragmentPermit.permitManager.getPermitAt(FragmentPermit.selectedPermitItemId).getTypeId() + "?lang=" + Common.lang).replaceAll(" ", "%20");
                        URL url = new URL(urlString);
                        URLConnection connection = url.openConnection();
                        connection.setRequestProperty("x-accela-appid", Constants.ACCELA_AGENCY_APPID);
                        connection.setRequestProperty("Authorization", Common.userDetail.getToken());
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Accept", "application/json");
                        InputStream inputStream = Common.validateHeaderFields((HttpURLConnection) connection);
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                        // The buffer starts at 400 bytes and grows as bytes are appended one at a
                        // time; new String decodes them with the platform default charset.
                        ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(400);
                        int intData;
                        while ((intData = bufferedInputStream.read()) != -1)
                            byteArrayBuffer.append((byte) intData);
                        String response = new String(byteArrayBuffer.toByteArray());
                        try {
                            jsonObject = new JSONObject(response);
                            // Unlike the search, any status other than 401 or 500 in an error body
                            // counts here as a parse error.
                            if (jsonObject.has("code")) {
                                if (jsonObject.getInt("status") == 401)
                                    errorReport.tokenExpired = true;
                                else if (jsonObject.getInt("status") == 500)
                                    errorReport.unAuthorized = true;
                                else
                                    errorReport.parsingError = true;
                            } else {
                                // A missing recordType, module, group, subGroup or
                                // inspectionGroups key throws and becomes parsingError.
                                JSONObject recordType = jsonObject.getJSONObject("recordType");
                                permitType = new PermitType();
                                permitType.setPermitTypeModule(recordType.getString("module"));
                                permitType.setPermitTypeGroup(recordType.getString("group"));
                                permitType.setPermitTypeSubGroup(recordType.getString("subGroup"));
                                JSONArray inspectionGroups = recordType.getJSONArray("inspectionGroups");
                                // Only the group at index 0 is kept; with an empty array no group
                                // is set on permitType.
                                if (inspectionGroups.length() > 0)
                                    permitType.setPermitTypeInspectionGroups(inspectionGroups.getString(0));
                            }
                        } catch (Exception e) {
                            errorReport.parsingError = true;
                        }
                    } catch (ConnectTimeoutException e) {
                        errorReport.timeout = true;
                    } catch (Exception e) {
                        errorReport.parsingError = true;
                    }
                } else errorReport.internetWorking = false;
                if (ActivityValidate.this != null && !ActivityValidate.this.toString().contains("ActivityValidate"))
                    return;
                // report the result back on the UI thread
                handler.post(runnable);
            }
        }.start();
    }

    /**
     * Shows a cancelable dialog with the message centred horizontally in a plain TextView and an
     * OK button that only dismisses it.
     */
    private void displayAlert(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityValidate.this);
        TextView textView = new TextView(ActivityValidate.this);
        textView.setText(message);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        alertDialog.setPositiveButton(getString(R.string.txt_msg_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setView(textView);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * The action bar Up button closes this screen; false is returned for every item, including Up.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }

    /**
     * Callback from CommunicationModule: TASK_LOGIN re-enters validateAndLogin, which searches
     * once Common.userDetail is set; TASK_PERMIT_RECORD marks validation done and goes straight to
     * the permit type lookup; TASK_ADDRESS_RECORDID does nothing.
     */
    @Override
    public void onTaskComplete(int taskid) {
        if (taskid == Constants.TASK_LOGIN)
            validateAndLogin();
        else if (taskid == Constants.TASK_PERMIT_RECORD) {
            isValidate = true;
            validationOn = false;
            loadPermitTypeById();
        } else if (taskid == Constants.TASK_ADDRESS_RECORDID) {
        }
    }

}
