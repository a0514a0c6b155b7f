/*
 * Runs the app's calls to a remote REST backend on background threads and reports each outcome
 * back through a Handler. All seven public methods have the same shape. Each creates an
 * ErrorReport and a result Runnable, then starts a Thread that checks connectivity, sends one or
 * more HTTP requests with Apache HttpClient or HttpURLConnection, and parses the JSON reply.
 * Failures are stored as ErrorReport flags before the Runnable is posted, and the Runnable then
 * shows a Toast, dismisses the ProgressDialog, starts a new login or calls Task.onTaskComplete.
 * Results are kept in shared static state rather than returned: the login's token in
 * Common.userDetail is sent as the Authorization header by later calls, permit searches fill
 * FragmentPermit.permitManager, which the professional and address lookups then update by managed
 * id, and inspection loads fill FragmentInspection.inspectionManagerDisplay.
 */
package com.cytario.allencountyinspectionrequest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cytario.allencountyinspectionrequest.datastructures.ErrorReport;
import com.cytario.allencountyinspectionrequest.datastructures.Inspection;
import com.cytario.allencountyinspectionrequest.datastructures.InspectionComparatorDate;
import com.cytario.allencountyinspectionrequest.datastructures.InspectionManager;
import com.cytario.allencountyinspectionrequest.datastructures.Permit;
import com.cytario.allencountyinspectionrequest.datastructures.PermitComparatorDate;
import com.cytario.allencountyinspectionrequest.datastructures.PermitManager;
import com.cytario.allencountyinspectionrequest.datastructures.UserDetails;
import com.cytario.allencountyinspectionrequest.fragments.FragmentInspection;
import com.cytario.allencountyinspectionrequest.fragments.FragmentPermit;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields. Each call builds its own client, ErrorReport, Handler and Runnable, so two calls
 * share no per-request state. They meet only in the static fields of Common, FragmentPermit,
 * FragmentInspection and ActivityValidate.
 */
public class CommunicationModule {

    /**
     * Sends the configured client credentials as a form POST and keeps the returned access token
     * as the app's login. On success Common.userDetail holds a new UserDetails with the token,
     * that object is persisted, and the Task receives taskId. On any failure flag the user sees a
     * Toast and the dialog is dismissed. Other methods call this again with Constants.TASK_LOGIN
     * when a reply reports status 401, passing along their own task and dialog.
     */
    public void loadAgencyLogin(final Activity activity, final Task task, final int taskId, final ProgressDialog progressDialog) {

        // The no-argument Handler constructor binds to the Looper of the calling thread. This
        // method must therefore be called from a thread that has one, normally the main thread.
        // The posted Runnable then runs there, which is where Toast and ProgressDialog may be
        // touched.
        final Handler handler = new Handler();
        // Written only by the worker thread and read only by the Runnable. The worker sets every
        // flag before it calls handler.post, so the Runnable sees the final state of the request.
        final ErrorReport errorReport = new ErrorReport();
        // The flags are checked in a fixed order: connectivity, then parsing, then timeout, then
        // credentials. The first flag that is set chooses the message, dismisses the dialog and
        // ends the run. Only when no flag is set is the task completed.
        final Runnable r = new Runnable() {
            @Override
            public void run() {

                if (!errorReport.internetWorking) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_internet), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }

                    return;
                }

                if (errorReport.parsingError) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_parse), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }

                    return;
                }

                if (errorReport.timeout) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_timeout), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }

                    return;
                }

                // Both flags end in the same wrong-credentials message here, and no new login is
                // started. A status 401 during the login itself is therefore final for this
                // attempt.
                if (errorReport.unAuthorized || errorReport.tokenExpired) {
                    Toast.makeText(activity, "Incorrect username or password", Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }
                    return;
                }

                // The success path does not dismiss the progressDialog. Whatever the Task does
                // with taskId is left to close it.
                task.onTaskComplete(taskId);
            }
        };

        new Thread() {
            @Override
            public void run() {

                // No request is made when the device reports no connection. Only the connectivity
                // flag is cleared, and the Runnable is posted once at the end.
                if (Common.isInternetConnectionAvailable(activity)) {
                    try {
                        String url = Constants.URL + Constants.URL_LOGIN_AGENCY;
                        // Only spaces are percent-encoded. Any other reserved character in the
                        // configured path is sent as it stands.
                        url = url.replaceAll(" ", "%20");
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(url);
                        // HttpConnectionParams takes milliseconds. The same
                        // Constants.TIMEOUT_VALUE limits both the wait for a socket read and the
                        // wait for the connection to open.
                        HttpConnectionParams.setSoTimeout(httpclient.getParams(), Constants.TIMEOUT_VALUE);
                        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), Constants.TIMEOUT_VALUE);
                        httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
                        httppost.setHeader("Accept", "application/json");
                        // The capacity of 2 is only the starting size. The list grows to hold the
                        // eight form fields added below.
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        nameValuePairs.add(new BasicNameValuePair("client_id", Constants.ACCELA_AGENCY_APPID));
                        nameValuePairs.add(new BasicNameValuePair("client_secret", Constants.ACCELA_AGENCY_APPSECRET));
                        nameValuePairs.add(new BasicNameValuePair("environment", Constants.ACCELA_ENVIRONMENT));
                        nameValuePairs.add(new BasicNameValuePair("username", Constants.ACCELA_GRANT_USERNAME));
                        nameValuePairs.add(new BasicNameValuePair("password", Constants.ACCELA_GRANT_PASSWORD));
                        nameValuePairs.add(new BasicNameValuePair("grant_type", Constants.ACCELA_GRANT_TYPE));
                        nameValuePairs.add(new BasicNameValuePair("scope", Constants.ACCELA_SCOPE));
                        nameValuePairs.add(new BasicNameValuePair("agency_name", Constants.ACCELA_AGENCY_NAME));

                        // The eight pairs are URL-encoded into the body, which matches the form
                        // Content-Type header set above.
                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                        HttpResponse response = httpclient.execute(httppost);

                        InputStream is = response.getEntity().getContent();
                        // Each line is read and a "\n" appended again, so the text always ends
                        // with a newline. JSONObject accepts this trailing whitespace.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        try {
                            while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                        } catch (IOException e) {
                            // A read failure is only printed. Whatever was read before it is still
                            // parsed below, and a truncated body then fails as JSON.
                            e.printStackTrace();
                        } finally {
                            try {
                                // Closing in finally releases the response stream even when
                                // reading stopped early.
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        String responseBody = sb.toString();

                        try {
                            JSONObject resultObj = new JSONObject(responseBody);
                            // This check comes before the "code" check. It posts the Runnable
                            // itself and returns, so the final post at the end of run is skipped
                            // and the Runnable still runs exactly once.
                            if (resultObj.has("error_description") || resultObj.has("error")) {
                                errorReport.unAuthorized = true;
                                handler.post(r);
                                return;
                            }
                            // Errors are read from the JSON body ("code" plus "status"), never
                            // from the HTTP status line. A "code" with any status is a failed
                            // login.
                            if (resultObj.has("code")) {
                                // getInt throws when "status" is absent or not numeric, and the
                                // outer catch then reports a parse failure. For example,
                                // {"code":"x","status":401} sets tokenExpired, while the same body
                                // with status 403 sets unAuthorized.
                                if (resultObj.getInt("status") == 401) {
                                    errorReport.tokenExpired = true;
                                } else {
                                    errorReport.unAuthorized = true;
                                }
                            } else {
                                // A JSON object with neither "code" nor "access_token" sets no
                                // flag. The task is then completed with taskId while
                                // Common.userDetail keeps its earlier value and nothing is
                                // persisted.
                                if (resultObj.has("access_token")) {
                                    // getString turns a JSON null into the text "null", so only a
                                    // truly empty string takes the failed branch below.
                                    String token = resultObj.getString("access_token");
                                    // An empty access_token sets Common.userDetail to null, and
                                    // that null is still serialized; the login is reported as
                                    // failed.
                                    if (token.equals("")) {
                                        Common.userDetail = null;
                                        errorReport.unAuthorized = true;
                                    } else {
                                        // create user object to save details
                                        Common.userDetail = new UserDetails();
                                        // put the token in the user object
                                        Common.userDetail.setToken(token);
                                    }
                                    // persist user details
                                    Common.serializeUserDetails();
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while reading the JSON ends here and is shown as a parse
                            // error. This includes a body that is not a JSON object and a "status"
                            // value that is not numeric.
                            errorReport.parsingError = true;
                        }
                    } catch (org.apache.http.conn.ConnectTimeoutException e) {
                        // ConnectTimeoutException is thrown only while the connection is being
                        // opened. A read that runs past the socket timeout throws a different
                        // exception and falls to the generic branch below, which reports it as a
                        // parse error.
                        errorReport.timeout = true;
                    } catch (Exception e) {
                        errorReport.parsingError = true;
                    }
                } else {
                    // When offline, internetWorking is false and every other flag is untouched.
                    // The Runnable tests this flag first.
                    errorReport.internetWorking = false;
                }

                handler.post(r);
            }
        }.start();
    }

    /**
     * Looks up a license number with a GET request. On success it stores the first match's
     * ivrUserNumber and licenseNumber in Common, then completes the task with taskId. This worker
     * only ever sets the connectivity, parse and timeout flags. Every case where the lookup fails
     * to produce a match is reported through the parse flag.
     */
    public void getProfessionalsToVerifyLicenseNumberAndIvrUserNumber(final Activity activity, final Task task, final int taskId, final String licenseNumber, final ProgressDialog progressDialog) {

        final Handler handler = new Handler();
        final ErrorReport errorReport = new ErrorReport();
        final Runnable r = new Runnable() {
            @Override
            public void run() {

                if (!errorReport.internetWorking) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_internet), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }

                    return;
                }

                // Besides malformed JSON, this flag also covers an empty result, a first result
                // without ivrUserNumber, and a request that fails before it is sent. All of these
                // show the invalid-license message.
                if (errorReport.parsingError) {
                    Toast.makeText(activity, "Invalid license number.", Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }

                    return;
                }

                if (errorReport.timeout) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_timeout), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }

                    return;
                }

                if (errorReport.unAuthorized) {
                    Toast.makeText(activity, "Incorrect username or password", Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }
                    return;
                }

                task.onTaskComplete(taskId);
            }
        };

        new Thread() {
            @Override
            public void run() {

                if (Common.isInternetConnectionAvailable(activity)) {
                    try {
                        String url = Constants.URL + Constants.URL_IVRUSERNUMBER;
                        // The license number is the replacement text of replaceAll, where "$" and
                        // backslash have special meaning and are not inserted as typed. The
                        // substitution runs before the space encoding below, so a space in the
                        // number is sent as %20.
                        url = url.replaceAll("____", licenseNumber);
                        url = url.replaceAll(" ", "%20");

                        HttpClient httpclient = new DefaultHttpClient();
                        HttpGet httpget = new HttpGet(url);
                        HttpConnectionParams.setSoTimeout(httpclient.getParams(), Constants.TIMEOUT_VALUE);
                        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), Constants.TIMEOUT_VALUE);
                        // Only an Accept header and the token are sent. The request is a plain GET
                        // with no body.
                        httpget.setHeader("Accept", "application/json");
                        // The stored token is sent as the header value as it stands. If
                        // Common.userDetail is null, for instance after an empty token at login,
                        // getToken throws. The generic catch then reports that as an invalid
                        // license number.
                        httpget.setHeader("Authorization", Common.userDetail.getToken());
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        nameValuePairs.add(new BasicNameValuePair("client_id", Constants.ACCELA_AGENCY_APPID));
                        nameValuePairs.add(new BasicNameValuePair("client_secret", Constants.ACCELA_AGENCY_APPSECRET));
                        nameValuePairs.add(new BasicNameValuePair("environment", Constants.ACCELA_ENVIRONMENT));
                        nameValuePairs.add(new BasicNameValuePair("username", Constants.ACCELA_GRANT_USERNAME));
                        nameValuePairs.add(new BasicNameValuePair("password", Constants.ACCELA_GRANT_PASSWORD));
                        nameValuePairs.add(new BasicNameValuePair("grant_type", Constants.ACCELA_GRANT_TYPE));
                        nameValuePairs.add(new BasicNameValuePair("scope", Constants.ACCELA_SCOPE));
                        nameValuePairs.add(new BasicNameValuePair("agency_name", Constants.ACCELA_AGENCY_NAME));

                        // execute throws ConnectTimeoutException when the connection cannot be
                        // opened within TIMEOUT_VALUE. That case is caught at the end of run as a
                        // timeout.
                        HttpResponse response = httpclient.execute(httpget);

                        InputStream is = response.getEntity().getContent();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        try {
                            while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        String responseBody = sb.toString();

                        try {
                            JSONObject resultObj = new JSONObject(responseBody);

                            // Success needs a "result" array with at least one element whose first
                            // element has "ivrUserNumber". Later elements are never examined, even
                            // when the search returns several professionals.
                            if (resultObj.has("result")) {
                                JSONArray jsonArrayResult = resultObj.getJSONArray("result");

                                if (jsonArrayResult.length() > 0) {
                                    JSONObject objResult = jsonArrayResult.getJSONObject(0);
                                    if (objResult.has("ivrUserNumber")) {
                                        // ivrUserNumber is written before licenseNumber is read.
                                        // If "licenseNumber" is missing, getString throws and a
                                        // parse failure is reported, yet Common.ivrUserNumber
                                        // already holds the new value.
                                        Common.ivrUserNumber = objResult.getString("ivrUserNumber");
                                        Common.searchScreenLicenseNumber = objResult.getString("licenseNumber");
                                        // Posting and returning here skips both the parse flag
                                        // below and the final post, so the Runnable runs once,
                                        // with no flags set.
                                        handler.post(r);
                                        return;
                                    }

                                }
                            }

                            // Reached whenever any of the three conditions above fails, including
                            // a reply that reports a "code" error.
                            errorReport.parsingError = true;
                        } catch (Exception e) {
                            errorReport.parsingError = true;
                        }
                    } catch (org.apache.http.conn.ConnectTimeoutException e) {
                        errorReport.timeout = true;
                    } catch (Exception e) {
                        errorReport.parsingError = true;
                    }
                } else {
                    errorReport.internetWorking = false;
                }

                handler.post(r);
            }
        }.start();
    }


    /**
     * Fetches a remote settings object and copies its "android" block into appSecret: title,
     * message, start and end texts, two blocking flags and a numeric versionCheck. Unlike the
     * other methods, every failure branch still completes the task, with id 0. The caller can
     * therefore tell success (taskId) from failure (0) by the id alone.
     */
    public void getSecrets(final AppSecret appSecret, final Activity activity, final Task task, final int taskId, final ProgressDialog progressDialog) {
        final Handler handler = new Handler();
        final ErrorReport errorReport = new ErrorReport();
        // Created on the calling thread but used only inside the worker below.
        final HttpClient httpclient = new DefaultHttpClient();

        final Runnable r = new Runnable() {
            @Override
            public void run() {

                if (!errorReport.internetWorking) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_internet), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }
                    // Reporting 0 lets the caller continue its own flow even when the settings
                    // could not be read.
                    task.onTaskComplete(0);
                    return;
                }

                if (errorReport.parsingError) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_parse), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }
                    task.onTaskComplete(0);
                    return;
                }

                if (errorReport.timeout) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_timeout), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }
                    task.onTaskComplete(0);
                    return;
                }

                // A new login is started with the same task and dialog, and 0 is reported at once
                // without waiting for it. The task may therefore receive 0 now and
                // Constants.TASK_LOGIN later, when the login succeeds.
                if (errorReport.tokenExpired) {
                    loadAgencyLogin(activity, task, Constants.TASK_LOGIN, progressDialog);
                    task.onTaskComplete(0);
                    return;
                }
                if (errorReport.unAuthorized) {
                    // Reached for an "error" or "error_description" body and for a "code" reply
                    // with status 500.
                    Toast.makeText(activity, activity.getString(R.string.txt_error_unAuthorized), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }
                    task.onTaskComplete(0);
                    return;
                }

                task.onTaskComplete(taskId);
            }
        };

        new Thread() {
            @Override
            public void run() {

                if (Common.isInternetConnectionAvailable(activity)) {
                    try {
                        StringBuilder builder = new StringBuilder();
                        HttpGet httpGet = new HttpGet();
                        // This URL comes from Constants.URL_GET_SECRETS alone, with no
                        // Constants.URL prefix. String.replace substitutes the "{value}" text
                        // literally with Constants.UM_ENTERPRISE_KEY, and no space encoding is
                        // applied.
                        String serviceUrl=Constants.URL_GET_SECRETS.replace("{value}",Constants.UM_ENTERPRISE_KEY);
                        httpGet.setURI(new URI(serviceUrl));

                        HttpResponse response = httpclient.execute(httpGet);


                        // The response stream is read line by line. A read failure is only
                        // printed, and whatever text was collected is parsed below.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                        String line;
                        try {
                            while ((line = reader.readLine()) != null) {
                                builder.append(line + "\n");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        String responseBody = builder.toString();

                        try {
                            JSONObject resultObj = new JSONObject(responseBody);

                            // Uses the same error-key test as the login. Here it leads to the
                            // unAuthorized Toast, and the task then receives 0.
                            if (resultObj.has("error_description") || resultObj.has("error")) {
                                errorReport.unAuthorized = true;
                                handler.post(r);
                                return;
                            }
                            // With a "code" present, 401 sets tokenExpired and 500 sets
                            // unAuthorized. Any other status sets no flag, so the task completes
                            // with taskId even though appSecret was not changed.
                            if (resultObj.has("code")) {
                                if (resultObj.getInt("status") == 401) {
                                    errorReport.tokenExpired = true;
                                } else if (resultObj.getInt("status") == 500) {
                                    errorReport.unAuthorized = true;
                                }
                            } else {
                                // All seven values are read before any setter runs. A single
                                // missing or mistyped key throws a JSONException that is logged
                                // and leaves appSecret wholly unchanged. No flag is set in that
                                // case, so the task still receives taskId.
                                try {
                                    Log.e("getSecrets", "response" + resultObj);
                                    JSONObject obj = resultObj.getJSONObject("android");
                                    String title = obj.getString("title");
                                    String message = obj.getString("message");
                                    String startDate = obj.getString("startDate");
                                    String endDate = obj.getString("endDate");
                                    Boolean blockingCall=obj.getBoolean("blockingCall");
                                    Boolean blockingCallVersionCheck=obj.getBoolean("blockingCallVersionCheck");
                                    Double versionCheck=obj.getDouble("versionCheck");
                                    // An empty text keeps whatever appSecret already held for that
                                    // field. The two flags and versionCheck are written whenever
                                    // all seven reads succeeded.
                                    if (!title.isEmpty()) {
                                        appSecret.setTitle(title);
                                    }
                                    if (!message.isEmpty()) {
                                        appSecret.setMessage(message);
                                    }
                                    if (!startDate.isEmpty()) {
                                        appSecret.setStartDate(startDate);
                                    }
                                    if (!endDate.isEmpty()) {
                                        appSecret.setEndDate(endDate);
                                    }
                                    appSecret.setBlockingCall(blockingCall);
                                    appSecret.setBlockingCallVersionCheck(blockingCallVersionCheck);
                                    if(versionCheck!=null){
                                        appSecret.setVersionCheck(versionCheck);
                                    }

                                } catch (JSONException err) {
                                    // Only logged. This inner catch keeps a JSON shape problem in
                                    // the "android" block from becoming a parse failure.
                                    Log.d("FragmentInspection", err.toString());
                                }

                            }
                        } catch (Exception e) {
                            errorReport.parsingError = true;
                        }
                    } catch (org.apache.http.conn.ConnectTimeoutException e) {
                        errorReport.timeout = true;
                    } catch (Exception e) {
                        errorReport.parsingError = true;
                    }
                } else {
                    errorReport.internetWorking = false;
                }
                handler.post(r);
            }
        }.start();
    }


    /**
     * Searches permits for a license number with a JSON POST and a street, suffix and
     * permit-number filter, fetching 10 records from Common.PAGE_OFFSET. Parsed records are merged
     * into the static FragmentPermit.permitManager, and FragmentPermit.hasMore gets the server's
     * paging flag. Every failure branch in the Runnable clears ActivityValidate.validationOn. An
     * empty result still completes the task after its Toast.
     */
    public void loadPermitRecordsFromBackend(final Activity activity, final Task task, final int taskId, final String strLicenseNumber, final String strPermitNumber, final String strStreet, final String strStreetNo, final String strStreetName, final String strStreetSuffix, final String strTypeText, final ProgressDialog progressDialog) {
        final Handler handler = new Handler();
        final ErrorReport errorReport = new ErrorReport();
        final Runnable r = new Runnable() {
            @Override
            public void run() {

                if (!errorReport.internetWorking) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_internet), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }
                    // Each failure branch sets validationOn to false before returning. The success
                    // path leaves it as it was.
                    ActivityValidate.validationOn = false;
                    return;
                }

                if (errorReport.parsingError) {
                    // A parse failure is shown to the user as "no records found", not as a parse
                    // error.
                    Toast.makeText(activity, activity.getString(R.string.txt_msg_norecordsfound), Toast.LENGTH_LONG).show();
                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }
                    ActivityValidate.validationOn = false;
                    return;
                }

                if (errorReport.timeout) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_timeout), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }
                    ActivityValidate.validationOn = false;
                    return;
                }

                // The dialog is handed to the new login, which dismisses it only when the login
                // itself fails.
                if (errorReport.tokenExpired) {
                    loadAgencyLogin(activity, task, Constants.TASK_LOGIN, progressDialog);
                    ActivityValidate.validationOn = false;
                    return;
                }
                if (errorReport.unAuthorized) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_unAuthorized), Toast.LENGTH_LONG).show();
                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }
                    ActivityValidate.validationOn = false;
                    return;
                }

                // Unlike the branches above, this one does not return. After the Toast and the
                // dismiss it still falls through to onTaskComplete(taskId).
                if (!errorReport.recordsFound) {
                    Toast.makeText(activity, activity.getString(R.string.txt_msg_norecordsfound), Toast.LENGTH_LONG).show();
                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }
                }

                task.onTaskComplete(taskId);
            }
        };

        new Thread() {
            @Override
            public void run() {

                if (Common.isInternetConnectionAvailable(activity)) {
                    try {
                        // The query string carries Common.PAGE_OFFSET, a fixed page size of 10 and
                        // Common.lang. The expand list makes each record include its addresses and
                        // professionals, which the parsing below reads.
                        String url = Constants.URL + Constants.URL_LICENSE_NUMBER + "offset=" + Common.PAGE_OFFSET + "&limit=10&lang=" + Common.lang + "&expand=addresses,professionals";
                        url = url.replaceAll(" ", "%20");

                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(url);
                        HttpConnectionParams.setSoTimeout(httpclient.getParams(), Constants.TIMEOUT_VALUE);
                        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), Constants.TIMEOUT_VALUE);
                        httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
                        httppost.setHeader("Accept", "application/json");
                        httppost.setHeader("Authorization", Common.userDetail.getToken());
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        nameValuePairs.add(new BasicNameValuePair("client_id", Constants.ACCELA_AGENCY_APPID));
                        nameValuePairs.add(new BasicNameValuePair("client_secret", Constants.ACCELA_AGENCY_APPSECRET));
                        nameValuePairs.add(new BasicNameValuePair("environment", Constants.ACCELA_ENVIRONMENT));
                        nameValuePairs.add(new BasicNameValuePair("username", Constants.ACCELA_GRANT_USERNAME));
                        nameValuePairs.add(new BasicNameValuePair("password", Constants.ACCELA_GRANT_PASSWORD));
                        nameValuePairs.add(new BasicNameValuePair("grant_type", Constants.ACCELA_GRANT_TYPE));
                        nameValuePairs.add(new BasicNameValuePair("scope", Constants.ACCELA_SCOPE));
                        nameValuePairs.add(new BasicNameValuePair("agency_name", Constants.ACCELA_AGENCY_NAME));
                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        // These are the defaults for every type other than "Fire". The literal
                        // word statusValue in the body is a placeholder that is swapped for this
                        // value at the end.
                        String module = "{\"type\": {\"group\": \"Building\"},";
                        String statusValue = "\"Permit Issued\"";

                        // For "Fire" the group becomes Fire and the status value becomes "Issued".
                        // The module field still carries strTypeText as it is.
                        if (strTypeText.equals("Fire")) {
                            statusValue = "\"Issued\"";
                            module = "{\"type\": {\"group\": \"Building\"},";
                            module = module.replace("Building", "Fire");
                            module = module.replace("Project", "Permit");
                        }

                        // JSONObject.quote adds the surrounding quotes and escapes quotes and
                        // backslashes in user input. The body always ends with "}}" (professional,
                        // then the top level), and each step below relies on that ending. For type
                        // "Building" and license "L1", the body is {"type": {"group":
                        // "Building"},"module": "Building", "status": { "value":
                        // statusValue},"professional":{"licenseNumber": "L1"}}.
                        String body = module + "\"module\": " + JSONObject.quote(strTypeText) + ", \"status\": { \"value\": statusValue},\"professional\":{\"licenseNumber\": " + JSONObject.quote(strLicenseNumber) + "}}";

                        // The final "}" is removed and an address object is added as a sibling of
                        // professional. With name "Main", the example ends in ..."L1"},"address":
                        // {"streetName": "Main"}}.
                        if (strStreetName.length() > 0) {
                            body = body.substring(0, body.length() - 1) + "," + "\"address\": {\"streetName\": " + JSONObject.quote(strStreetName) + "}}";
                        }
                        // The contains test searches the whole body text, so "address" anywhere in
                        // it counts. When an address object exists, one more "}" is cut and
                        // houseNumberStart goes inside it; otherwise a new address object starts
                        // with streetStart. With "12" added to the example, it ends in
                        // {"streetName": "Main","houseNumberStart": "12"}}.
                        if (strStreetNo.length() > 0) {
                            String subBody = body.substring(0, body.length() - 1);

                            if (subBody.contains("address")) {
                                body = subBody.substring(0, subBody.length() - 1) + ",\"houseNumberStart\": " + JSONObject.quote(strStreetNo) + "}}";
                            } else {
                                body = subBody + "," + "\"address\": {\"streetStart\": " + JSONObject.quote(strStreetNo) + "}}";
                            }
                        }

                        // This uses the same trimming as the house number. streetSuffix is nested
                        // as {"value": ...} inside the existing or a new address object, and the
                        // body still ends in "}}".
                        if (strStreetSuffix.length() > 0) {

                            String subBody = body.substring(0, body.length() - 1);

                            if (subBody.contains("address")) {
                                body = subBody.substring(0, subBody.length() - 1) + ",\"streetSuffix\" : { \"value\":" + JSONObject.quote(strStreetSuffix) + "}  }}";
                            } else {
                                body = subBody + "," + "\"address\": {\"streetSuffix\" : { \"value\":" + JSONObject.quote(strStreetSuffix) + "}  }}";
                            }
                        }
                        // Only one "}" is cut, so customId sits at the top level with a "%" put in
                        // front of the number. This step must stay last: after it the body ends in
                        // a single "}", and the address steps above would cut the wrong brace.
                        if (strPermitNumber.length() > 0) {
                            body = body.substring(0, body.length() - 1) + ", \"customId\": " + JSONObject.quote("%" + strPermitNumber) + "}";
                        }
                        // String.replace swaps every occurrence of the literal text statusValue,
                        // including any that user input placed in the body.
                        body = body.replace("statusValue", statusValue);
                        httppost.setEntity(new StringEntity(body, "UTF-8"));
                        HttpResponse response = httpclient.execute(httppost);

                        InputStream is = response.getEntity().getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        try {
                            while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        String strResultRecords = sb.toString();
                        try {
                            JSONObject result = new JSONObject(strResultRecords);
                            JSONArray jsonArrayResult;

                            // A "code" reply sets tokenExpired for 401 and unAuthorized for 500.
                            // Any other status sets no flag, and recordsFound keeps whatever
                            // ErrorReport starts with.
                            if (result.has("code")) {
                                if (result.getInt("status") == 401) {
                                    errorReport.tokenExpired = true;
                                } else if (result.getInt("status") == 500) {
                                    errorReport.unAuthorized = true;
                                }
                            } else {
                                // getInt throws when "status" is absent, which ends in a parse
                                // failure. A status other than 200 sets no flag at all.
                                if (result.getInt("status") == 200) {

                                    // A missing "page" object throws here, before any record is
                                    // read, and the search is reported as a parse failure.
                                    FragmentPermit.hasMore = result.getJSONObject("page").getBoolean("hasmore");
                                    jsonArrayResult = result.getJSONArray("result");

                                    if (jsonArrayResult != null && jsonArrayResult.length() > 0) {

                                        // Records are collected here first, so the shared
                                        // permitManager is changed only after the whole page has
                                        // been parsed.
                                        PermitManager permitsTemp = new PermitManager();

                                        for (int i = 0; i < jsonArrayResult.length(); i++) {
                                            // Each record has its own try, so a record that throws
                                            // is dropped silently and the rest of the page is
                                            // kept.
                                            try {
                                                Permit permit = new Permit();
                                                JSONObject obj = jsonArrayResult.getJSONObject(i);

                                                if (obj.has("serviceProviderCode")) {
                                                    permit.setServiceProviderCode(obj.getString("serviceProviderCode"));
                                                }
                                                if (obj.has("id")) {
                                                    permit.setId(obj.getString("id"));
                                                }
                                                if (obj.has("customId")) {
                                                    permit.setCustomId(obj.getString("customId"));
                                                }

                                                if (obj.has("name")) {
                                                    permit.setName(obj.getString("name"));
                                                }
                                                if (obj.has("description")) {

                                                    // The description is lowercased and its first
                                                    // character uppercased. "NEW ROOF" becomes "New
                                                    // roof", and an empty description stays empty.
                                                    permit.setDescription(obj.getString("description").toLowerCase());
                                                    StringBuilder sComment = new StringBuilder(permit.getDescription());
                                                    if (sComment.length() > 0) {
                                                        sComment.setCharAt(0, Character.toUpperCase(sComment.charAt(0)));
                                                    }
                                                    permit.setDescription(sComment.toString());
                                                }
                                                // The type object is read three times. If it lacks
                                                // "type", "id" or "text", getString throws and the
                                                // whole record is dropped.
                                                if (obj.has("type")) {
                                                    permit.setType(obj.getJSONObject("type").getString("type"));
                                                }
                                                if (obj.has("type")) {
                                                    permit.setTypeId(obj.getJSONObject("type").getString("id"));
                                                }
                                                if (obj.has("type")) {
                                                    permit.setTypeDisplay(obj.getJSONObject("type").getString("text"));
                                                }

                                                if (obj.has("openedDate")) {
                                                    String jOpenedDate = obj.getString("openedDate");

                                                    // The text is parsed in the device's default time
                                                    // zone. The record keeps the date part as yyyy-MM-dd
                                                    // plus the epoch milliseconds as a string. A date in
                                                    // any other layout throws ParseException and drops
                                                    // the record.
                                                    SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                    java.util.Date myDate = sourceFormat.parse(jOpenedDate);
                                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                                    String date = formatter.format(myDate);
                                                    permit.setOpenedDate(date);
                                                    permit.setDateTimeStamp(String.valueOf(myDate.getTime()));
                                                }

                                                // Removes the provider code and a dash from the id
                                                // to form the managed id; with code "ABC" and id
                                                // "ABC-REC1" that gives "REC1". replace removes
                                                // every occurrence, not only a leading one. The
                                                // lookups below match records by this value.
                                                String serviceProviderCode = permit.getServiceProviderCode() + "-";
                                                String idManaged = permit.getId().replace(serviceProviderCode, "").trim();
                                                permit.setIdManaged(idManaged);
                                                if (obj.has("status")) {
                                                    permit.setStatus(obj.getJSONObject("status").getString("value"));
                                                }
                                                if (obj.has("balance")) {
                                                    permit.setBalance(obj.getString("balance"));
                                                }
                                                //Add Professional Data
                                                if (obj.has("professionals")) {
                                                    JSONArray professionalsArray = obj.getJSONArray("professionals");

                                                    // Only the first professional is used. An empty
                                                    // array throws and drops the record, and each absent
                                                    // field becomes "".
                                                    JSONObject professional = professionalsArray.getJSONObject(0);
                                                    String businessName = "";
                                                    String firstName = "";
                                                    String lastName = "";
                                                    String mPhone1 = "";
                                                    String email = "";
                                                    if (professional.has("businessName"))
                                                        businessName = professional.getString("businessName");
                                                    if (professional.has("firstName"))
                                                        firstName = professional.getString("firstName");
                                                    if (professional.has("lastName"))
                                                        lastName = professional.getString("lastName");
                                                    if (professional.has("phone1"))
                                                        mPhone1 = professional.getString("phone1");
                                                    if (professional.has("email"))
                                                        email = professional.getString("email");


                                                    permit.setBusinessName(businessName);
                                                    permit.setFirstName(firstName);
                                                    permit.setLastName(lastName);
                                                    permit.setEmail(email);
                                                    permit.setPhone(mPhone1);
                                                }
                                                // Parts are joined with a space or ", " only when
                                                // text is already present. streetStart "A",
                                                // streetName "B", suffix "C", city "D", county "E",
                                                // state "F" and zip "G" give "A B C, D, E, F, G".
                                                // Any absent part throws, and the address keeps what
                                                // was built up to that point.
                                                String address = "";
                                                if (obj.has("addresses")) {
                                                    try {
                                                        JSONArray addressArray = obj.getJSONArray("addresses");
                                                        JSONObject txtAddress = addressArray.getJSONObject(0);
                                                        address = "" + txtAddress.getString("streetStart");
                                                        String streetName = txtAddress.getString("streetName");
                                                        if (address.length() > 0) {
                                                            address += " ";
                                                        }
                                                        address += streetName;

                                                        String streetSuffix = txtAddress.getJSONObject("streetSuffix").getString("value");
                                                        if (address.length() > 0) {
                                                            address += " ";
                                                        }
                                                        address += streetSuffix;

                                                        String city = txtAddress.getString("city");
                                                        if (address.length() > 0) {
                                                            address += ", ";
                                                        }
                                                        address += city;

                                                        String county = txtAddress.getString("county");
                                                        if (address.length() > 0) {
                                                            address += ", ";
                                                        }
                                                        address += county;

                                                        String state = txtAddress.getJSONObject("state").getString("value");
                                                        if (address.length() > 0) {
                                                            address += ", ";
                                                        }
                                                        address += state;

                                                        String zip = txtAddress.getString("postalCode");
                                                        if (address.length() > 0) {
                                                            address += ", ";
                                                        }
                                                        address += zip;

                                                    } catch (Exception ex) {
                                                    }
                                                }
                                                permit.setAddress(address);
                                                permitsTemp.addPermit(permit);
                                            } catch (Exception ex) {
                                            }
                                        }

                                        // While validation is on, the page is parsed but the
                                        // shared list is left unchanged. recordsFound is still set
                                        // to true below.
                                        if (!ActivityValidate.validationOn) {

                                            // A trailing entry named "LoadMore" (compared without
                                            // case) is removed before new records are appended.
                                            // The check runs only when the list is not empty.
                                            if (FragmentPermit.permitManager.getSize() > 0) {
                                                Permit last = FragmentPermit.permitManager.getPermitAt(FragmentPermit.permitManager.getSize() - 1);

                                                if (last.getName().equalsIgnoreCase("LoadMore")) {
                                                    FragmentPermit.permitManager.removePermitAt(FragmentPermit.permitManager.getSize() - 1);
                                                }
                                            }

                                            // The list already held is sorted first, then the new
                                            // page is appended after it in server order. The
                                            // shared list is changed on this worker thread.
                                            PermitComparatorDate comparator = new PermitComparatorDate();
                                            Collections.sort(FragmentPermit.permitManager.getPermitList(), comparator);
                                            FragmentPermit.permitManager.addCollection(permitsTemp);

                                        }

                                        errorReport.recordsFound = true;

                                    } else {
                                        // An empty "result" array makes the Runnable show the
                                        // no-records Toast and then still complete the task.
                                        errorReport.recordsFound = false;
                                    }
                                }
                            }
                        } catch (Exception ex) {

                            // Also catches a response that is not JSON. Note that records already
                            // parsed into permitsTemp are discarded when this happens.
                            errorReport.parsingError = true;
                        }

                    } catch (org.apache.http.conn.ConnectTimeoutException e) {
                        errorReport.timeout = true;
                    } catch (Exception e) {
                        errorReport.parsingError = true;
                    }
                } else {
                    errorReport.internetWorking = false;
                }
                handler.post(r);
            }
        }.start();
    }

    /**
     * Fetches the professionals of one record and copies the first one's business name, first and
     * last name, email and phone into the permit in FragmentPermit.permitManager whose managed id
     * equals strID. The Runnable acts on the connectivity, parse, timeout and credential flags. A
     * 401 reply starts a new login with Constants.TASK_LOGIN.
     */
    public void loadProfessionalsForRecordID(final Activity activity, final Task task, final int taskId, final String strID, final ProgressDialog progressDialog) {

        // This Handler uses the main Looper explicitly, so this method may be called from any
        // thread while the Runnable still runs on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        final ErrorReport errorReport = new ErrorReport();
        final Runnable r = new Runnable() {
            @Override
            public void run() {

                if (!errorReport.internetWorking) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_internet), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }

                    return;
                }

                if (errorReport.parsingError) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_parse), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }

                    return;
                }

                if (errorReport.timeout) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_timeout), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }

                    return;
                }

                if (errorReport.tokenExpired) {
                    loadAgencyLogin(activity, task, Constants.TASK_LOGIN, progressDialog);
                    return;
                }
                if (errorReport.unAuthorized) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_unAuthorized), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }

                    return;
                }
            }
        };

        new Thread() {
            @Override
            public void run() {

                if (Common.isInternetConnectionAvailable(activity)) {
                    try {
                        String url = Constants.URL + Constants.URL_PROFESSIONALS;
                        // String.replace inserts strID literally in place of the placeholder.
                        // Spaces are then encoded.
                        url = url.replace("_____", strID);
                        url = url.replaceAll(" ", "%20");

                        URL oURL = new URL(url);
                        URLConnection connURL = oURL.openConnection();
                        // The app id and the stored token go out as request headers. A null
                        // Common.userDetail throws here and is reported as a parse failure.
                        connURL.setRequestProperty("x-accela-appid", Constants.ACCELA_AGENCY_APPID);
                        connURL.setRequestProperty("Authorization", Common.userDetail.getToken());
                        connURL.setRequestProperty("Content-Type", "application/json");
                        connURL.setRequestProperty("Accept", "application/json");
                        HttpURLConnection httpConnection = (HttpURLConnection) connURL;
                        InputStream inputStream = Common.validateHeaderFields(httpConnection);
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                        // 400 bytes is only the starting capacity; the buffer grows. Bytes are
                        // read one at a time through the buffered stream, and the text is decoded
                        // with the platform default charset.
                        ByteArrayBuffer baf = new ByteArrayBuffer(400);
                        int current = 0;
                        // Read bytes to the Buffer until there is nothing more to read(-1).
                        while ((current = bufferedInputStream.read()) != -1) {
                            baf.append((byte) current);
                        }

                        /* Convert the Bytes read to a String. */
                        String retVal = new String(baf.toByteArray());
                        try {
                            JSONObject obj = new JSONObject(retVal);

                            // This uses the same status rule as the other calls: 401 sets
                            // tokenExpired, 500 sets unAuthorized, and any other status sets no
                            // flag.
                            if (obj.has("code")) {
                                if (obj.getInt("status") == 401) {
                                    errorReport.tokenExpired = true;
                                } else if (obj.getInt("status") == 500) {
                                    errorReport.unAuthorized = true;
                                }
                            } else if (obj.has("result")) {
                                JSONArray resultArray = obj.getJSONArray("result");
                                // Only the first professional is used. An empty array, or a reply
                                // with neither "code" nor "result", changes nothing and sets no
                                // flag.
                                if (resultArray.length() > 0) {
                                    JSONObject resultobj = resultArray.getJSONObject(0);
                                    String businessName = "";
                                    String firstName = "";
                                    String lastName = "";
                                    String mPhone1 = "";

                                    String email = "";
                                    if (resultobj.has("businessName"))
                                        businessName = resultobj.getString("businessName");
                                    if (resultobj.has("firstName"))
                                        firstName = resultobj.getString("firstName");
                                    if (resultobj.has("lastName"))
                                        lastName = resultobj.getString("lastName");
                                    if (resultobj.has("phone1"))
                                        mPhone1 = resultobj.getString("phone1");
                                    if (resultobj.has("email"))
                                        email = resultobj.getString("email");

                                    // The match on idManaged is case-sensitive here. Only the
                                    // first matching permit is updated, and a missing match is
                                    // silent. The shared list is changed on this worker thread.
                                    for (int i = 0; i < FragmentPermit.permitManager.getSize(); i++) {
                                        Permit permit = FragmentPermit.permitManager.getPermitAt(i);
                                        if (permit.getIdManaged().equals(strID)) {
                                            permit.setBusinessName(businessName);
                                            permit.setFirstName(firstName);
                                            permit.setLastName(lastName);
                                            permit.setEmail(email);
                                            permit.setPhone(mPhone1);
                                            break;
                                        }

                                    }
                                }
                            }

                        } catch (Exception e) {

                            errorReport.parsingError = true;
                        }

                    } catch (org.apache.http.conn.ConnectTimeoutException e) {
                        errorReport.timeout = true;
                    } catch (Exception e) {

                        errorReport.parsingError = true;
                    }
                } else {
                    errorReport.internetWorking = false;
                }
                handler.post(r);
            }
        }.start();
    }

    /**
     * Fetches addresses for each id in recordID, one request after another. It sets the "display"
     * text of the primary address, or of the first address when none is marked primary, on the
     * permit whose managed id matches. Flags collect across all ids and are reported together,
     * once every id has been handled or the loop has stopped.
     */
    public void loadAddressesFromRecordId(final Activity activity, final Task task, final int taskId, final String[] recordID, final ProgressDialog progressDialog) {

        final Handler handler = new Handler();
        final ErrorReport errorReport = new ErrorReport();
        final Runnable r = new Runnable() {
            @Override
            public void run() {

                if (!errorReport.internetWorking) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_internet), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }

                    return;
                }

                if (errorReport.parsingError) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_parse), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }

                    return;
                }

                if (errorReport.timeout) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_timeout), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }

                    return;
                }

                if (errorReport.tokenExpired) {
                    loadAgencyLogin(activity, task, Constants.TASK_LOGIN, progressDialog);
                    return;
                }

                if (errorReport.unAuthorized) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_unAuthorized), Toast.LENGTH_LONG).show();

                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }

                    return;
                }

                task.onTaskComplete(taskId);
            }
        };

        new Thread() {
            @Override
            public void run() {

                if (Common.isInternetConnectionAvailable(activity)) {
                    // An empty recordID array makes no request, sets no flag and completes the
                    // task with taskId.
                    for (int j = 0; j < recordID.length; j++) {
                        try {
                            // The record id is placed in the path as it is; only spaces are
                            // encoded afterwards.
                            String url = Constants.URL + Constants.URL_ADDRESS + recordID[j] + "/addresses?lang=" + Common.lang;
                            url = url.replaceAll(" ", "%20");
                            URL oURL = new URL(url);
                            URLConnection connURL = oURL.openConnection();
                            connURL.setRequestProperty("x-accela-appid", Constants.ACCELA_AGENCY_APPID);
                            connURL.setRequestProperty("Authorization", Common.userDetail.getToken());
                            connURL.setRequestProperty("Content-Type", "application/json");
                            connURL.setRequestProperty("Accept", "application/json");
                            HttpURLConnection httpConnection = (HttpURLConnection) connURL;
                            InputStream inputStream = Common.validateHeaderFields(httpConnection);
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                            ByteArrayBuffer baf = new ByteArrayBuffer(400);
                            int current = 0;
                            // Read bytes to the Buffer until there is nothing more to read(-1).
                            while ((current = bufferedInputStream.read()) != -1) {
                                baf.append((byte) current);
                            }

                            /* Convert the Bytes read to a String. */
                            String retVal = new String(baf.toByteArray());
                            try {
                                JSONObject obj = new JSONObject(retVal);

                                // A "code" reply sets its flag and moves on to the next id. A
                                // later success does not clear it, so the Runnable still reports
                                // the failure.
                                if (obj.has("code")) {
                                    if (obj.getInt("status") == 401) {
                                        errorReport.tokenExpired = true;
                                    } else if (obj.getInt("status") == 500) {
                                        errorReport.unAuthorized = true;
                                    }
                                    continue;
                                }

                                // A reply without "addresses" throws. The inner catch sets the
                                // parse flag, and the loop still goes on to the next id.
                                JSONArray resultArray = obj.getJSONArray("addresses");
                                if (resultArray.length() > 0) {

                                    // The loop stops at the first entry whose isPrimary is "TRUE"
                                    // (any case). For values ["FALSE","TRUE"], the second entry's
                                    // display is used. An entry without "isPrimary" throws and
                                    // counts as a parse failure.
                                    String isPrimary = "FALSE";
                                    for (int i = 0; i < resultArray.length(); i++) {
                                        JSONObject resultobj = resultArray.getJSONObject(i);
                                        isPrimary = resultobj.getString("isPrimary");
                                        if (isPrimary.equalsIgnoreCase("TRUE")) {
                                            for (int k = 0; k < FragmentPermit.permitManager.getSize(); k++) {
                                                Permit permit = FragmentPermit.permitManager.getPermitAt(k);
                                                // Matching here ignores case, unlike the
                                                // professional lookup. Only the first matching
                                                // permit is changed.
                                                if (permit.getIdManaged().equalsIgnoreCase(recordID[j])) {
                                                    permit.setAddress(resultobj.getString("display"));
                                                    break;
                                                }
                                            }
                                            break;
                                        }

                                    }
                                    // Without a break, isPrimary holds the value of the last
                                    // entry. If that is "FALSE", the first entry's display is
                                    // used, so ["FALSE","FALSE"] takes entry 0. A last value that
                                    // is neither "TRUE" nor "FALSE" leaves the address unchanged.
                                    if (isPrimary.equalsIgnoreCase("FALSE")) {
                                        JSONObject jsonObjectDefault = resultArray.getJSONObject(0);
                                        for (int k = 0; k < FragmentPermit.permitManager.getSize(); k++) {
                                            Permit permit = FragmentPermit.permitManager.getPermitAt(k);
                                            if (permit.getIdManaged().equalsIgnoreCase(recordID[j])) {
                                                permit.setAddress(jsonObjectDefault.getString("display"));
                                                break;
                                            }
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                errorReport.parsingError = true;
                            }
                        } catch (org.apache.http.conn.ConnectTimeoutException e) {
                            errorReport.timeout = true;
                            break;
                        } catch (Exception e) {
                            errorReport.parsingError = true;
                            break;
                        }
                    }
                } else {
                    errorReport.internetWorking = false;
                }
                handler.post(r);
            }
        }.start();
    }

    /**
     * Loads the inspections of one record with a JSON POST. For buildings the search covers a date
     * window; for fire it looks for pending inspections. Upcoming inspections are added to the
     * static FragmentInspection.inspectionManagerDisplay, which is then sorted by date. There is
     * no progress dialog. When offline, the Runnable resets the inspection screen's refresh
     * controls instead of completing the task.
     */
    public void loadInspectionsFromRecordId(final String strRecordId, final Activity activity, final Task task, final int taskId) {

        final Handler handler = new Handler();
        final ErrorReport errorReport = new ErrorReport();
        final Runnable r = new Runnable() {
            @Override
            public void run() {

                if (!errorReport.internetWorking) {
                    Toast.makeText(activity, activity.getString(R.string.txt_error_internet), Toast.LENGTH_LONG).show();
                    // relativeLayoutRefresh is used without a null check. The fragment reference
                    // on the next line is checked first.
                    FragmentInspection.relativeLayoutRefresh.setVisibility(View.GONE);
                    if (null != ActivityPermitInspection.fragmentInspection) {
                        ActivityPermitInspection.fragmentInspection.setRefreshActionButtonState(false);
                    }
                    return;
                }

                // parse errors and timeouts still complete the task
                if (!errorReport.parsingError && !errorReport.timeout) {
                    // tokenExpired is acted on only when neither a parse failure nor a timeout
                    // occurred. unAuthorized has no branch of its own, so a status 500 reply also
                    // ends in onTaskComplete(taskId).
                    if (errorReport.tokenExpired) {
                        // A null dialog is passed. The login then shows only its Toasts, and there
                        // is nothing to dismiss.
                        loadAgencyLogin(activity, task, Constants.TASK_LOGIN, null);
                        return;
                    }
                }

                task.onTaskComplete(taskId);
            }
        };

        new Thread() {
            @Override
            public void run() {

                if (Common.isInternetConnectionAvailable(activity)) {
                    try {
                        String url = Constants.URL + Constants.URL_INSPECTIONS_V4;
                        url = url.replaceAll(" ", "%20");

                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(url);
                        HttpConnectionParams.setSoTimeout(httpclient.getParams(), Constants.TIMEOUT_VALUE);
                        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), Constants.TIMEOUT_VALUE);
                        httppost.setHeader("Content-Type", "application/json");
                        httppost.setHeader("Accept", "application/json");
                        httppost.setHeader("Authorization", Common.userDetail.getToken());
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        nameValuePairs.add(new BasicNameValuePair("client_id", Constants.ACCELA_AGENCY_APPID));
                        nameValuePairs.add(new BasicNameValuePair("client_secret", Constants.ACCELA_AGENCY_APPSECRET));
                        nameValuePairs.add(new BasicNameValuePair("environment", Constants.ACCELA_ENVIRONMENT));
                        nameValuePairs.add(new BasicNameValuePair("username", Constants.ACCELA_GRANT_USERNAME));
                        nameValuePairs.add(new BasicNameValuePair("password", Constants.ACCELA_GRANT_PASSWORD));
                        nameValuePairs.add(new BasicNameValuePair("grant_type", Constants.ACCELA_GRANT_TYPE));
                        nameValuePairs.add(new BasicNameValuePair("scope", Constants.ACCELA_SCOPE));
                        nameValuePairs.add(new BasicNameValuePair("agency_name", Constants.ACCELA_AGENCY_NAME));
                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        // The window runs from one year before today to seven days after today, in
                        // the default time zone. The calendar goes back a year and then forward a
                        // year. On a leap day the first step clamps to the 28th, so the end of the
                        // window lands one day earlier than today plus seven.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar calendar = Calendar.getInstance();

                        calendar.add(Calendar.YEAR, -1);
                        String startDate = sdf.format(calendar.getTime());
                        calendar.add(Calendar.YEAR, 1);
                        calendar.add(Calendar.DAY_OF_YEAR, 7);
                        String endDate = sdf.format(calendar.getTime());

                        // The record id is quoted with JSONObject.quote. The two formatted dates
                        // are inserted as they are, and resultDate is sent as an empty string.
                        String recordBody = "{\"recordId\":{\"id\" :" + JSONObject.quote(strRecordId) + "},\"scheduleDateFrom\" :\"" + startDate + "\",\"scheduleDateTo\":\"" + endDate + "\",\"resultDate\":\"\"}";
                        // For Fire the whole body is replaced. There is no date window; the search
                        // asks only for Fire/Permit records with status Pending.
                        if (Common.buttonTypeText.equals("Fire")) {
                            recordBody = "{\"recordId\":{\"id\":" + JSONObject.quote(strRecordId) + "},\"recordTypes\":[{\"group\":\"Fire\", \"type\":\"Permit\"}],\"status\":{\"value\":\"Pending\"}}";
                        }

                        httppost.setEntity(new StringEntity(recordBody, "UTF-8"));

                        HttpResponse response = httpclient.execute(httppost);

                        InputStream is = response.getEntity().getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        try {
                            while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        String inspections = sb.toString();
                        try {
                            JSONObject obj = new JSONObject(inspections);

                            if (obj.has("code")) {
                                if (obj.getInt("status") == 401) {
                                    errorReport.tokenExpired = true;
                                } else if (obj.getInt("status") == 500) {
                                    errorReport.unAuthorized = true;
                                }
                            } else {
                                // A reply without "result" throws and is reported as a parse
                                // failure. An empty array sets recordsFound to false and leaves
                                // the display list as it was.
                                JSONArray result = obj.getJSONArray("result");

                                if (result == null || result.length() <= 0) {
                                    errorReport.recordsFound = false;
                                } else {
                                    // Inspections are collected here so the shared display list is
                                    // changed only once, after the loop.
                                    InspectionManager insptemp = new InspectionManager();
                                    for (int i = 0; i < result.length(); i++) {
                                        try {
                                            Inspection inspection = new Inspection();

                                            JSONObject jInspectionObject = result.getJSONObject(i);

                                            String mAddress = "";
                                            // The status filter applies only to inspections that
                                            // carry an "address". Those without one are kept with
                                            // an empty address and no status set.
                                            if (jInspectionObject.has("address")) {

                                                try {
                                                    String statusUpcoming = jInspectionObject.getJSONObject("status").getString("value");
                                                    boolean flag = false;

                                                    // Exactly four status texts, compared without case,
                                                    // count as upcoming. Only these lead to the status
                                                    // being stored and the address being built.
                                                    if (statusUpcoming.equalsIgnoreCase("5 - Requested")
                                                            || statusUpcoming.equalsIgnoreCase("4 - Concrete Requested")
                                                            || statusUpcoming.equalsIgnoreCase("2 - Claimed")
                                                            || statusUpcoming.equalsIgnoreCase("1 - En Route")) {

                                                        inspection.setStatus(statusUpcoming);
                                                        flag = true;
                                                    }
                                                    // The continue below sits inside the try but still
                                                    // jumps to the next inspection. Only a thrown
                                                    // exception, such as a missing status object, keeps
                                                    // an inspection that has an address object but
                                                    // failed the checks.
                                                    if (flag) {
                                                        JSONObject txtAddress = jInspectionObject.getJSONObject("address");
                                                        mAddress = "" + txtAddress.getString("streetStart");
                                                        String streetName = txtAddress.getString("streetName");

                                                        if (mAddress.length() > 0) {
                                                            mAddress += " ";
                                                        }
                                                        mAddress += streetName;

                                                        String streetSuffix = txtAddress.getJSONObject("streetSuffix").getString("value");
                                                        if (mAddress.length() > 0) {
                                                            mAddress += " ";
                                                        }
                                                        mAddress += streetSuffix;

                                                        String city = txtAddress.getString("city");
                                                        if (mAddress.length() > 0) {
                                                            mAddress += ", ";
                                                        }
                                                        mAddress += city;

                                                        String county = txtAddress.getString("county");
                                                        if (mAddress.length() > 0) {
                                                            mAddress += ", ";
                                                        }
                                                        mAddress += county;

                                                        String state = txtAddress.getJSONObject("state").getString("value");
                                                        if (mAddress.length() > 0) {
                                                            mAddress += ", ";
                                                        }
                                                        mAddress += state;

                                                        String zip = txtAddress.getString("postalCode");
                                                        if (mAddress.length() > 0) {
                                                            mAddress += ", ";
                                                        }
                                                        mAddress += zip;
                                                    } else {
                                                        // only upcoming inspections are listed
                                                        continue;
                                                    }

                                                } catch (Exception ex) {
                                                }
                                            }
                                            // The address may be empty, or partial when a part was
                                            // missing, since each part is appended as it is read.
                                            inspection.setAddress(mAddress);

                                            if (jInspectionObject.has("id")) {
                                                inspection.setId(jInspectionObject.getString("id"));
                                            }
                                            if (jInspectionObject.has("type")) {
                                                inspection.setTypeId(jInspectionObject.getJSONObject("type").getString("id"));
                                            }
                                            if (jInspectionObject.has("type")) {
                                                inspection.setTypeDisplay(jInspectionObject.getJSONObject("type").getString("text"));
                                            }
                                            if (jInspectionObject.has("recordId")) {
                                                inspection.setRecordId(jInspectionObject.getJSONObject("recordId").getString("id"));
                                            }
                                            if (jInspectionObject.has("recordId")) {
                                                inspection.setRecordIdDisplay(jInspectionObject.getJSONObject("recordId").getString("value"));
                                            }
                                            // The contact's fullName and phone1 are stored first.
                                            // Any requestorFirstName or requestorPhone below
                                            // overwrites them, so the requestor fields win when
                                            // both are present.
                                            if (jInspectionObject.has("contact")) {
                                                JSONObject jContact = jInspectionObject.getJSONObject("contact");
                                                if (jContact.has("fullName")) {
                                                    inspection.setContactFirstName(jContact.getString("fullName"));
                                                }
                                                if (jContact.has("phone1")) {
                                                    inspection.setContactPhoneNumber(jContact.getString("phone1"));
                                                }
                                            }
                                            if (jInspectionObject.has("requestorFirstName")) {
                                                inspection.setContactFirstName(jInspectionObject.getString("requestorFirstName"));
                                            }
                                            if (jInspectionObject.has("requestorPhone")) {
                                                inspection.setContactPhoneNumber(jInspectionObject.getString("requestorPhone"));
                                            }
                                            if (jInspectionObject.has("inspectorFullName")) {
                                                inspection.setInspectordisplay(jInspectionObject.getString("inspectorFullName"));
                                            }
                                            // A recordId object without "customId" throws here,
                                            // and the outer catch drops the whole inspection.
                                            if (jInspectionObject.has("recordId")) {
                                                inspection.setCustomId(jInspectionObject.getJSONObject("recordId").getString("customId"));
                                            }
                                            // The date is parsed in the default time zone. The
                                            // month name and weekday are formatted in the default
                                            // locale. A date in another layout throws and drops
                                            // the inspection.
                                            if (jInspectionObject.has("scheduleDate")) {
                                                java.util.Date scheduleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jInspectionObject.getString("scheduleDate"));
                                                inspection.setDate(scheduleDate);
                                                inspection.setScheduleDate(new SimpleDateFormat("yyyy-MM-dd").format(scheduleDate));
                                                inspection.setScheduleDateDay(new SimpleDateFormat("dd").format(scheduleDate));
                                                inspection.setScheduleDateMonth(new SimpleDateFormat("MMM").format(scheduleDate));
                                                inspection.setScheduleDateYear(new SimpleDateFormat("yyyy").format(scheduleDate));
                                                inspection.setScheduleDateDayString(new SimpleDateFormat("EEEE").format(scheduleDate));
                                                inspection.setDateTimeStamp(String.valueOf(scheduleDate.getTime()));
                                            }
                                            // Every inspection from this call holds the same
                                            // ErrorReport object, so a flag set on it later is
                                            // seen through each of them.
                                            errorReport.downloading = true;
                                            inspection.setErrorReport(errorReport);
                                            insptemp.addInspection(inspection);
                                        } catch (Exception ex) {
                                        }
                                    }

                                    // The new inspections are appended to what the display list
                                    // already holds, then the whole list is sorted by date.
                                    // Nothing in this method removes earlier entries, and the
                                    // shared list is changed on this worker thread.
                                    FragmentInspection.inspectionManagerDisplay.addCollection(insptemp);
                                    InspectionComparatorDate comparator = new InspectionComparatorDate();
                                    Collections.sort(FragmentInspection.inspectionManagerDisplay.getInspectionList(), comparator);

                                    // Set even if every inspection was filtered out or dropped, as
                                    // long as the "result" array itself was not empty.
                                    errorReport.recordsFound = true;
                                }
                            }
                        } catch (Exception e) {

                            errorReport.parsingError = true;
                        }
                    } catch (org.apache.http.conn.ConnectTimeoutException e) {
                        // Only a failure to open the connection lands here. The Runnable then
                        // still completes the task, because parse failures and timeouts skip the
                        // token check.
                        errorReport.timeout = true;
                    } catch (Exception e) {

                        errorReport.parsingError = true;
                    }
                } else {
                    errorReport.internetWorking = false;
                }
                handler.post(r);
            }
        }.start();
    }

}
