/*
 * Shows the user's scheduled inspections in a list and handles the per-row actions: reschedule,
 * cancel by phone, reminders and sharing, and contact edits. A refresh sets every permit in
 * FragmentPermit.permitManager to downloading (except one named "loadMore"), clears the shared
 * inspection list and asks Common to fetch inspections. Each TASK_INSPECTION callback marks one
 * permit finished, and the list is rebuilt only once no permit is still downloading. Cancelling
 * sends an HTTP DELETE on a worker thread, records the outcome in an ErrorReport and posts a
 * runnable to the main thread, which reports the result or, on an expired token, logs in again and
 * retries through onTaskComplete. The screens it opens get their input through static fields set
 * just before they start.
 */
package com.cytario.allencountyinspectionrequest.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytario.allencountyinspectionrequest.ActivityAvailableInspectionDate;
import com.cytario.allencountyinspectionrequest.ActivitySubmitPermitInspection;
import com.cytario.allencountyinspectionrequest.ActivityUpdateContactDetail;
import com.cytario.allencountyinspectionrequest.Common;
import com.cytario.allencountyinspectionrequest.CommunicationModule;
import com.cytario.allencountyinspectionrequest.Constants;
import com.cytario.allencountyinspectionrequest.R;
import com.cytario.allencountyinspectionrequest.Task;
import com.cytario.allencountyinspectionrequest.adapters.AdapterInspections;
import com.cytario.allencountyinspectionrequest.datastructures.ErrorReport;
import com.cytario.allencountyinspectionrequest.datastructures.Inspection;
import com.cytario.allencountyinspectionrequest.datastructures.InspectionManager;
import com.cytario.allencountyinspectionrequest.datastructures.Permit;
import com.cytario.allencountyinspectionrequest.extensions.MyAlertDialog;
import com.cytario.notifciationsetup.AlarmReceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentInspection extends Fragment implements Task {

    private ListView listViewInspection;
    private AdapterInspections adapterInspection;

    /**
     * Static and shared. The adapter, the row listeners and the cancel code all look up
     * inspections in it by list position, so the adapter has to be rebuilt after the list changes.
     */
    public static InspectionManager inspectionManagerDisplay = new InspectionManager();
    /**
     * Built once in onCreateView and handed to every new adapter. Each one reads the row position
     * from the clicked view's tag.
     */
    private View.OnClickListener clickListenerReschedule, clickListenerCancel, clickListenerShare;

    /**
     * Starts true, so a menu created before the first load finishes shows the progress action
     * view.
     */
    private boolean refreshing = true;
    /**
     * Row position saved by the cancel and share buttons. The share dialog looks the inspection up
     * by it when an option is picked, and onTaskComplete uses it to retry a cancel after re-login.
     */
    private int positionCancelInsp = 0;

    private Menu optionsMenu;
    private MenuItem refreshItem;

    /**
     * Static; visible while any permit's inspections are still loading and hidden by
     * checkInspectionAndDisplay once none are.
     */
    public static RelativeLayout relativeLayoutRefresh;

    /**
     * Index into FragmentPermit.permitManager of the next permit to mark finished. Each
     * TASK_INSPECTION callback advances it by one, and it resets to 0 once nothing is busy, so
     * callbacks are expected to arrive in permit order.
     */
    public static int inspectionCounter = 0;

    private TextView textViewError;

    /**
     * Assigned only in onTaskComplete for the re-login retry. The cancel result runnable dismisses
     * it and shows it again while the agency login runs.
     */
    private ProgressDialog progressDialog;

    public static final String TAG = "FragmentInspection";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the refresh item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        ViewGroup viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_inspection, null);

        listViewInspection = viewRoot.findViewById(R.id.listViewInspections);
        textViewError = viewRoot.findViewById(R.id.textViewInspectionError);
        relativeLayoutRefresh = viewRoot.findViewById(R.id.relativeLayoutRefresh);

        // Copies the tapped inspection's type, record id, id, scheduled date and contact name and
        // phone into static fields of the date and submit screens, then opens the date picker. On
        // the inspection's own day after 5 AM it shows a call dialog instead.
        clickListenerReschedule = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is read as the row position into inspectionManagerDisplay.
                int position = (int)v.getTag();

                ActivityAvailableInspectionDate.inspectionTypeId = inspectionManagerDisplay.getInspectionAt(position).getTypeId();
                ActivityAvailableInspectionDate.recordId = inspectionManagerDisplay.getInspectionAt(position).getRecordId();
                ActivityAvailableInspectionDate.inspectionId = inspectionManagerDisplay.getInspectionAt(position).getId();

                ActivityAvailableInspectionDate.strDateToMatch = inspectionManagerDisplay.getInspectionAt(position).getScheduleDate();

                // Update contact information
                ActivitySubmitPermitInspection.strName = inspectionManagerDisplay.getInspectionAt(position).getContactFirstName();
                ActivitySubmitPermitInspection.strPhoneNumber = inspectionManagerDisplay.getInspectionAt(position).getContactPhoneNumber();

                Inspection inspectionSelected = inspectionManagerDisplay.getInspectionAt(position);

                try
                {
                    Calendar calendarToday = Calendar.getInstance();
                    // Only day, month and year are kept, as strings, for a same-day check. MONTH
                    // is zero-based, so +1 is applied to both sides: a January value 0 becomes "1"
                    // for today and for the inspection alike.
                    String strDayToday = calendarToday.get(Calendar.DAY_OF_MONTH) + "";

                    String strMonthToday = calendarToday.get(Calendar.MONTH) + 1 + "";
                    String strYearToday = calendarToday.get(Calendar.YEAR) + "";

                    Date date = inspectionSelected.getDate();
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    String strInspDay = c.get(Calendar.DAY_OF_MONTH) + "";
                    String strInspMonth = c.get(Calendar.MONTH) + 1 + "";
                    String strInspYear = c.get(Calendar.YEAR) + "";
                    // The current instant, compared against 5:00:00.000 of today below.
                    Date d = new Date();

                    // 5:00 AM of today
                    Calendar calendarFiveAm = Calendar.getInstance();
                    calendarFiveAm.set(Calendar.HOUR_OF_DAY, 5);
                    calendarFiveAm.set(Calendar.MINUTE, 0);
                    calendarFiveAm.set(Calendar.SECOND, 0);
                    calendarFiveAm.set(Calendar.MILLISECOND, 0);

                    // If Today is the same date as the inspection and time is after 5AM, ask user to call
                    if(d.after(calendarFiveAm.getTime()) == true)
                    {
                        // Compares only calendar fields, so the inspection's time of day plays no
                        // part.
                        if(strDayToday.equalsIgnoreCase(strInspDay) && strMonthToday.equalsIgnoreCase(strInspMonth) && strYearToday.equalsIgnoreCase(strInspYear))
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage("To cancel or re-schedule an appointment after 5:00am, please call (555) 555-0100.");
                            builder.setPositiveButton(getString(R.string.txt_msg_call), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // ACTION_CALL dials at once rather than opening the dialer,
                                    // and it needs the call-phone permission.
                                    Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "(555) 555-0100"));
                                    startActivity(intentCall);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.txt_msg_close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setCancelable(true);
                            builder.show();

                            // Returning here keeps the date picker from opening.
                            return;
                        }
                    }

                }catch(Exception e){}

                // Ask for next date
                ActivityAvailableInspectionDate.inspType = Common.INSP_TYPE_DATE.INSPECTION;
                // Reached when the same-day check does not return. That includes when it throws,
                // for example when setTime gets a null date, so a failure there still opens the
                // picker.
                Intent intent = new Intent(getActivity(), ActivityAvailableInspectionDate.class);
                // The result comes back in onActivityResult, which reloads the list if the submit
                // screen set its rescheduled flag.
                startActivityForResult(intent, Constants.ACTIVITY_SELECT_DATE);
            }
        };

        // Stores the row position and offers a phone call. It does not start the network cancel in
        // cancelScheduledInspection.
        clickListenerCancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positionCancelInsp = (int) v.getTag();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("To cancel an appointment please call (555) 555-0101.");

                builder.setPositiveButton(getString(R.string.txt_msg_call), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "(555) 555-0101"));
                        startActivity(intentCall);
                    }
                });

                builder.setNegativeButton(getString(R.string.txt_msg_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setCancelable(true);
                builder.show();
            }
        };

        clickListenerShare = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read again only when an option is picked, so the inspection used
                // is whichever one sits at that index at that moment.
                positionCancelInsp = (int) v.getTag();

                final MyAlertDialog alertDialog = new MyAlertDialog(getActivity());
                alertDialog.setTag(v.getTag());
                alertDialog.setTitle("Choose an option");
                String[] strOptions = new String[] {"Set Notification", "Email", "Add to Calendar"};
                alertDialog.setItems(strOptions, new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Inspection inspectionSelected = inspectionManagerDisplay.getInspectionAt(positionCancelInsp);

                        // which is the index into strOptions: 0 sets a notification, 1 sends an
                        // email, 2 adds a calendar event.
                        if (which == 0)
                        {   // Set Notification
                            Intent myIntent = new Intent(getActivity(), AlarmReceiver.class);
                            myIntent.putExtra("inspection", inspectionSelected);       // Add all the details of the alert to the Intent
                            AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                            Calendar calendar = Calendar.getInstance();
                            // The alarm fires at the inspection date's own time of day, with
                            // seconds zeroed.
                            calendar.setTime(inspectionSelected.getDate());
                            calendar.set(Calendar.SECOND, 0);
                            // The request code is taken from the inspection id, so each inspection
                            // keeps its own reminder. Setting one again for the same inspection
                            // swaps in its newer extras and moves the alarm to the newer time.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), inspectionSelected.getId().hashCode(), myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            // setExact needs API 19, which is why the listener carries
                            // SuppressLint NewApi. RTC_WAKEUP wakes the device when the alarm
                            // fires.
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

                            displayAlert("Automatic Notification is created on your device. You will receive a reminder on morning of your inspection date.");
                        }

                        if (which == 1)
                        {   // Share by Email
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/html");
                            share.putExtra(Intent.EXTRA_EMAIL, "");
                            share.putExtra(Intent.EXTRA_SUBJECT, "Inspection Scheduled");
                            // Produces a line such as "Scheduled Date: <day name> <day>, <month>
                            // <year>", followed by type, permit and address lines, each ending in
                            // a newline.
                            String strScheduleDate = "Scheduled Date: " + inspectionSelected.getScheduleDateDayString() + " " + inspectionSelected.getScheduleDateDay() + ", " + inspectionSelected.getScheduleDateMonth() +" " + inspectionSelected.getScheduleDateYear() + "\n";
                            String strType = "Inspection Type: " + inspectionSelected.getTypeDisplay() + "\n";
                            String strPermitNo = "Permit No.: " + inspectionSelected.getCustomId() + "\n";
                            String strAddress = "Address: " + inspectionSelected.getAddress() + "\n";
                            share.putExtra(Intent.EXTRA_TEXT, strScheduleDate + strType + strPermitNo + strAddress);
                            // The chooser lets the user pick any app that handles ACTION_SEND.
                            startActivity(Intent.createChooser(share, "Send Email"));
                        }

                        if (which == 2)
                        {   // Add to Calendar
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(inspectionSelected.getDate());

                            // Opens the calendar's event editor. beginTime and endTime are epoch
                            // milliseconds; the end is the start plus 60*60*1000 = 3,600,000 ms,
                            // one hour, and allDay is also set.
                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            intent.setType("vnd.android.cursor.item/event");
                            intent.putExtra("beginTime", calendar.getTimeInMillis());
                            intent.putExtra("allDay", true);
                            intent.putExtra("endTime", calendar.getTimeInMillis() + 60 * 60 * 1000);
                            String strInspectionDescription = "Inspection Type: " + inspectionSelected.getTypeDisplay() + "\n";
                            String strPermit = "Permit No.: " + inspectionSelected.getCustomId() + "\n";
                            String strAddress = "Address: " + inspectionSelected.getAddress() + "\n";
                            intent.putExtra("title", strInspectionDescription + strPermit + strAddress);
                            startActivity(intent);
                        }
                    }
                });

                // The neutral button only closes the dialog.
                alertDialog.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                });
                alertDialog.show();
            }
        };

        return viewRoot;
    }

    /**
     * Rebuilds the adapter from the shared list every time. A non-empty list with an attached
     * activity gets a new adapter and becomes visible. An empty list hides it and shows the error
     * text. With no activity, the view is left unchanged.
     */
    private void displayInspectionRequest()
    {
        if(inspectionManagerDisplay != null)
        {
            if(inspectionManagerDisplay.getSize() > 0)
            {
                listViewInspection.getFirstVisiblePosition();

                if(getActivity() != null)
                {
                    adapterInspection = new AdapterInspections(getActivity(),
                                                                R.layout.row_inspection,
                                                                inspectionManagerDisplay,
                                                                clickListenerReschedule,
                                                                clickListenerCancel,
                                                                clickListenerShare);

                    listViewInspection.setAdapter(adapterInspection);
                    // Row taps open the contact-detail screen; the buttons inside a row use the
                    // three click listeners instead.
                    listViewInspection.setOnItemClickListener(itemClickListener);
                    adapterInspection.notifyDataSetChanged();

                    listViewInspection.setVisibility(View.VISIBLE);
                    textViewError.setVisibility(View.GONE);
                }
            }

            else {
                listViewInspection.setVisibility(View.GONE);
                textViewError.setVisibility(View.VISIBLE);
                textViewError.setText("No inspections found.");
            }
        }
    }

    /**
     * Passes the tapped inspection to the contact-detail screen through its static field.
     * RESULT_OK from that screen redraws the list in onActivityResult.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            ActivityUpdateContactDetail.inspection = inspectionManagerDisplay.getInspectionAt(position);

            Intent intent = new Intent(getActivity(), ActivityUpdateContactDetail.class);
            startActivityForResult(intent, Constants.ACTIVITY_UPDATE_INSPECTION_DETAIL);
        }
    };

    /**
     * Called after each download callback. The list is redrawn and the refresh spinners stopped
     * only when every permit has finished; until then the loading overlay stays up.
     */
    public void checkInspectionAndDisplay()
    {
        // Once all permits have finished downloading, display the inspections
        if(!isManagerBusy())
        {
            inspectionCounter = 0;
            refreshing = false;
            setRefreshActionButtonState(refreshing);

            relativeLayoutRefresh.setVisibility(View.GONE);
            displayInspectionRequest();
        }

        else{
            relativeLayoutRefresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True as soon as one permit is still downloading. An empty permit list counts as not busy, so
     * the display runs straight away.
     */
    private boolean isManagerBusy()
    {
        boolean busy = false;

        for (Permit permit : FragmentPermit.permitManager.getPermitList())
        {
            if(permit.isDownloading() == true)
            {
                busy = true;
                break;
            }
        }

        return busy;
    }

    /**
     * The entry named "loadMore" is set to not downloading, so it never keeps isManagerBusy true.
     * Every other permit must be cleared by a callback before the list shows.
     */
    public void loadInspectionsFromBackend()
    {
        for(int i = 0; i < FragmentPermit.permitManager.getSize(); i++)
        {
            if(FragmentPermit.permitManager.getPermitAt(i).getName().equalsIgnoreCase("loadMore"))
            {
                FragmentPermit.permitManager.getPermitAt(i).setDownloading(false);
            }

            else{
                FragmentPermit.permitManager.getPermitAt(i).setDownloading(true);
            }
        }

        if(inspectionManagerDisplay != null)
        {
            // Cleared before fetching, so results from this load are not appended to stale rows.
            inspectionManagerDisplay.Clear();
        }

        relativeLayoutRefresh.setVisibility(View.VISIBLE);
        refreshing = true;
        setRefreshActionButtonState(refreshing);

        // Completion arrives through onTaskComplete with TASK_INSPECTION or
        // TASK_INSPECTION_DOWNLOADED.
        Common.loadInspectionsFromRecordId(getActivity(), this, 0);
    }

    /**
     * Sends the cancel request for the inspection at the given list position on a worker thread,
     * then handles the outcome on the thread that called it. The caller must be on a thread with a
     * Looper, normally the main thread.
     */
    public void cancelScheduledInspection(final int inspectionItemPosition)
    {
        // Bound to the calling thread's Looper, so the runnable runs there and can touch views and
        // dialogs.
        final Handler handler = new Handler();
        // Written only by the worker before handler.post and read only by the runnable afterwards.
        final ErrorReport errorReport = new ErrorReport();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();

                // The first flag that is set decides the message, in this order: no internet,
                // parsing error, timeout, unauthorized, expired token. Only when none is set does
                // postedSuccessfully choose between the error alert and the reload.
                if(errorReport.internetWorking == false)
                {
                    Toast.makeText(getActivity(), getString(R.string.txt_error_internet), Toast.LENGTH_LONG).show();
                    return;
                }

                else if(errorReport.parsingError == true)
                {
                    Toast.makeText(getActivity(), getString(R.string.txt_msg_errorcancellinginspection), Toast.LENGTH_LONG).show();
                    return;
                }

                else if(errorReport.timeout == true)
                {
                    Toast.makeText(getActivity(), getString(R.string.txt_error_timeout), Toast.LENGTH_LONG).show();
                    return;
                }

                else if(errorReport.unAuthorized == true)
                {
                    Toast.makeText(getActivity(), getString(R.string.txt_error_unAuthorized), Toast.LENGTH_LONG).show();
                    return;
                }

                else if(errorReport.tokenExpired == true)
                {   // Authorize this agency
                    // After the agency login finishes, onTaskComplete retries the cancel with
                    // positionCancelInsp, not with this call's inspectionItemPosition. The two
                    // must match. The dialog shown here is dismissed by a failed login, or by
                    // onTaskComplete before it opens the next one.
                    progressDialog.show();

                    CommunicationModule communicationModule = new CommunicationModule();
                    communicationModule.loadAgencyLogin(getActivity(), FragmentInspection.this, Constants.TASK_LOGIN_CANCEL_INSP, progressDialog);
                    return;
                }

                if(errorReport.postedSuccessfully == false)
                {
                    displayAlert(getString(R.string.txt_msg_errorcancellingscheduledinsp));
                }

                else if(errorReport.postedSuccessfully == true)
                {   // Re-load inspections and display
                    // Removing the row by position makes it disappear at once.
                    // loadInspectionsFromBackend then clears the list and fetches it again from
                    // the server.
                    inspectionManagerDisplay.removeInspectionAt(inspectionItemPosition);
                    displayInspectionRequest();
                    loadInspectionsFromBackend();
                }
            }
        };

        // Call the API to cancel the inspection
        Thread cancelInspectionThread = new Thread() {
            @Override
            public void run() {
                super.run();

                // Runs on the worker thread, so only flags are set here and nothing touches the
                // UI.
                Boolean internetWorking = Common.isInternetConnectionAvailable(getActivity());

                if(internetWorking)
                {
                    try {
                        // The URL is the base, then the inspection id, then "/cancel?lang=" and
                        // Common.lang. Spaces are then replaced, so "a b" becomes "a%20b".
                        String base_url = Constants.URL + Constants.URL_CANCEL_SCHEDULE + inspectionManagerDisplay.getInspectionAt(inspectionItemPosition).getId();
                        String url = base_url + "/cancel?lang=" + Common.lang;
                        url = url.replaceAll(" ", "%20");
                        HttpClient client = new DefaultHttpClient();
                        HttpDelete httpDelete = new HttpDelete(url);
                        // The same limit applies to connecting and to reading. A connect timeout
                        // is caught below as a timeout, and any other failure, such as a read
                        // timeout, ends in the generic catch and sets parsingError.
                        HttpConnectionParams.setSoTimeout(client.getParams(), Constants.TIMEOUT_VALUE);
                        HttpConnectionParams.setConnectionTimeout(client.getParams(), Constants.TIMEOUT_VALUE);
                        httpDelete.setHeader("Content-Type", "application/json");
                        httpDelete.setHeader("Accept", "application/json");
                        httpDelete.setHeader("x-accela-appid", Constants.ACCELA_AGENCY_APPID);
                        // Sends the token held in Common.userDetail. An expired one comes back as
                        // status 401 and leads to the re-login path.
                        httpDelete.setHeader("Authorization", Common.userDetail.getToken());
                        HttpResponse response = client.execute(httpDelete);

                        // Reads the whole body line by line, adding "\n" after each line. If
                        // reading fails partway, the partial text is still passed to the JSON
                        // parse.
                        InputStream in = response.getEntity().getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder builder = new StringBuilder();
                        String line;
                        try {
                            while ((line = reader.readLine()) != null) {
                                builder.append(line + "\n");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        String responsevalue = builder.toString();

                        try
                        {
                            JSONObject jsonObjectRespons = new JSONObject(responsevalue);

                            // A top-level "code" key marks an error response. Status 401 sets
                            // tokenExpired and 500 sets unAuthorized. Any other status sets no
                            // flag, so postedSuccessfully stays false and the user gets the
                            // generic error alert.
                            if (jsonObjectRespons.has("code"))
                            {
                                if (jsonObjectRespons.getInt("status") == 401)
                                {   // Token Expired
                                    errorReport.tokenExpired = true;
                                }

                                else if (jsonObjectRespons.getInt("status") == 500)
                                {   // Unauthorised
                                    errorReport.unAuthorized = true;
                                }
                            }

                            else
                            {
                                // Without an error code, the body must hold a "result" array. If
                                // it is missing or a wrong type, an exception is thrown and
                                // parsingError is set.
                                JSONArray jArrayResult = jsonObjectRespons.getJSONArray("result");

                                for (int i = 0; i < jArrayResult.length(); i++) {

                                    JSONObject jsonInspRespons = jArrayResult.getJSONObject(i);
                                    String message = jsonInspRespons.getString("isSuccess");

                                    if (message.equalsIgnoreCase("true")) {
                                        // The runnable removes the row on the main thread. Only the
                                        // first result with isSuccess "true" counts.
                                        errorReport.postedSuccessfully = true;
                                        break;
                                    }
                                }
                            }
                        }

                        catch(Exception e)
                        {
                            errorReport.parsingError = true;
                        }
                    }

                    catch (ConnectTimeoutException e)
                    {
                        errorReport.timeout = true;
                    }

                    catch(Exception e)
                    {
                        errorReport.parsingError = true;
                    }
                }

                else {
                    errorReport.internetWorking = false;
                }

                // Reached on every path, so the runnable is posted exactly once per call.
                handler.post(runnable);
            }
        };

        cancelInspectionThread.start();
    }

    /**
     * Shows a cancelable dialog whose only button closes it.
     */
    private void displayAlert(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.txt_msg_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(true);
        builder.show();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Handles three tasks: a finished agency login retries the pending cancel, and the two
     * download ids advance or check the loading state.
     */
    @Override
    public void onTaskComplete(int taskId)
    {
        if(taskId == Constants.TASK_LOGIN_CANCEL_INSP)
        {
            if (progressDialog != null)
                progressDialog.dismiss();
            // Not indeterminate and cancelable. The cancel runnable dismisses this dialog when the
            // retried request finishes.
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.txt_loading), getString(R.string.txt_pleasewait), false, true);

            // Retries with the position saved by the last cancel or share click, which must still
            // point at the same inspection.
            cancelScheduledInspection(positionCancelInsp);
        }

        else if(taskId == Constants.TASK_INSPECTION_DOWNLOADED)
        {
            checkInspectionAndDisplay();
        }

        else if(taskId == Constants.TASK_INSPECTION)
        {
            // Marks one permit finished per callback. With three permits, three callbacks clear
            // indices 0, 1 and 2; isManagerBusy then returns false and the list is drawn.
            FragmentPermit.permitManager.getPermitAt(inspectionCounter).setDownloading(false);

            inspectionCounter++;
            checkInspectionAndDisplay();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu and refresh item are kept so setRefreshActionButtonState can swap the item's
        // action view later.
        optionsMenu = menu;
        inflater.inflate(R.menu.activity_home, menu);
        refreshItem = optionsMenu.findItem(R.id.menuRefresh);

        // Applies whatever state the current load is in, so the spinner matches it.
        setRefreshActionButtonState(refreshing);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuRefresh:
                loadInspectionsFromBackend();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Does nothing until the menu exists. While refreshing, the item shows an indeterminate
     * progress view; otherwise its action view is removed.
     */
    public void setRefreshActionButtonState(boolean refreshing) {
        if (optionsMenu != null) {

            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                }

                else{
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == Constants.ACTIVITY_UPDATE_INSPECTION_DETAIL && resultCode == Activity.RESULT_OK)
        {
            displayInspectionRequest();
        }

        // Checked for every request code and result. The flag is reset before reloading so one
        // reschedule triggers only one reload.
        if(ActivitySubmitPermitInspection.rescheduled)
        {   // Reload inspections and display
            ActivitySubmitPermitInspection.rescheduled = false;
            loadInspectionsFromBackend();
        }
    }
}
