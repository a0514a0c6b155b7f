/*
 * Shows the permits held in the static permitManager as a list and sends each row's actions to an
 * inspection-history screen or to scheduling through ActivityGroupCode. While hasMore is true, a
 * "loadMore" placeholder row ends the list. Tapping it advances Common.PAGE_OFFSET and asks
 * CommunicationModule for the next page. Results come back through onTaskComplete, which starts
 * inspection loading from the first new index and rebuilds the list. After a login callback, a
 * background thread fetches the selected permit's type and posts the outcome to the main thread
 * through a Handler. permitManager must be assigned before onCreateView runs, because
 * displayPermits reads it at once.
 */
package com.cytario.allencountyinspectionrequest.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytario.allencountyinspectionrequest.ActivityAvailableInspectionDate;
import com.cytario.allencountyinspectionrequest.ActivityGroupCode;
import com.cytario.allencountyinspectionrequest.ActivityHome;
import com.cytario.allencountyinspectionrequest.ActivityInspectionHistory;
import com.cytario.allencountyinspectionrequest.ActivityPermitInspection;
import com.cytario.allencountyinspectionrequest.ActivitySubmitPermitInspection;
import com.cytario.allencountyinspectionrequest.ActivityValidate;
import com.cytario.allencountyinspectionrequest.Common;
import com.cytario.allencountyinspectionrequest.CommunicationModule;
import com.cytario.allencountyinspectionrequest.Constants;
import com.cytario.allencountyinspectionrequest.R;
import com.cytario.allencountyinspectionrequest.Task;
import com.cytario.allencountyinspectionrequest.adapters.AdapterPermits;
import com.cytario.allencountyinspectionrequest.datastructures.ErrorReport;
import com.cytario.allencountyinspectionrequest.datastructures.Permit;
import com.cytario.allencountyinspectionrequest.datastructures.PermitManager;
import com.cytario.allencountyinspectionrequest.datastructures.PermitType;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Task so CommunicationModule and Common can report finished work by task ID through
 * onTaskComplete.
 */
public class FragmentPermit extends Fragment implements Task {
    public static final String TAG = "FragmentPermit";
    private ListView listViewPermit;
    private TextView textViewError;
    private RelativeLayout relativeLayoutRefresh;
    private ProgressDialog progressDialog;
    private PermitType permitType;
    /**
     * Static, so it outlives this fragment. Both displayPermits and the row listeners index into
     * it, and it must be non-null before the view is built.
     */
    public static PermitManager permitManager;
    /**
     * Index of the last row present when load more was tapped. It becomes the starting index for
     * inspection loading when the next page arrives. With 10 permits plus the placeholder, the
     * value is 10.
     */
    private int previousPosOfPermit = 0;
    private OnClickListener clickListenerLoadMore, clickListenerInspectionHistory, clickListenerScheduleInspection;
    /**
     * Stays -1 until a schedulable permit is tapped. loadPermitTypeById reads the permit at this
     * index.
     */
    public static int selectedPermitItemId = -1;
    private AdapterPermits adapterPermits;

    /**
     * Decides whether displayPermits appends the placeholder row.
     */
    public static boolean hasMore;
    /**
     * True from a load-more tap until displayPermits runs again.
     */
    public static boolean loadMoreCalled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clickListenerLoadMore = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The refresh indicator stays visible until displayPermits hides it once the page
                // arrives.
                relativeLayoutRefresh.setVisibility(View.VISIBLE);
                loadMoreCalled = true;
                adapterPermits.notifyDataSetChanged();
                // Pages are 10 records, so the offset goes 0, 10, 20 across successive taps.
                Common.PAGE_OFFSET += 10;
                // Saved before the request so onTaskComplete knows where the new rows begin.
                previousPosOfPermit = permitManager.getSize() - 1;
                new CommunicationModule().loadPermitRecordsFromBackend(getActivity(), FragmentPermit.this, Constants.TASK_PERMIT_RECORD, ActivityHome.strLicenseNumber,
                        ActivityHome.strPermitNumber, ActivityHome.strPinNumber, ActivityHome.strStreetNo, ActivityHome.strStreetName, ActivityHome.strStreetSuffix,
                        Common.buttonTypeText, null);
            }
        };
        clickListenerInspectionHistory = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row index is read from the clicked view's tag.
                int index = (Integer) v.getTag();
                ActivityInspectionHistory.permit = permitManager.getPermitAt(index);
                startActivityForResult(new Intent(getActivity(), ActivityInspectionHistory.class), Constants.ACTIVITY_INSPECTION_HISTORY);

            }
        };
        clickListenerScheduleInspection = new OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                // The placeholder row has no real permit behind it, so tapping it does nothing.
                if (permitManager.getPermitAt(index).getName().equalsIgnoreCase("loadMore")) {
                    return;
                }
                // Only statuses that Common.validatePermitStatus accepts can be scheduled. Any
                // other status gets an alert built by Common.generateMessageForStatus.
                if (Common.validatePermitStatus(permitManager.getPermitAt(index).getStatus())) {
                    // Stores the selection in static fields that ActivityGroupCode and later
                    // screens read, so they must be set before the activity starts.
                    selectedPermitItemId = index;
                    Common.recordId = permitManager.getPermitAt(index).getId();
                    ActivityGroupCode.selectedPermit = permitManager.getPermitAt(index);
                    ActivityValidate.isValidate = false;
                    ActivityAvailableInspectionDate.inspType = Common.INSP_TYPE_DATE.PERMIT;
                    Intent i = new Intent(getActivity(), ActivityGroupCode.class);
                    startActivityForResult(i, Constants.ACTIVITY_CATEGORY);
                } else {
                    displayAlert(Common.generateMessageForStatus());
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The fragment framework attaches the returned view.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_permit, null);
        listViewPermit = v.findViewById(R.id.listViewPermit);
        textViewError = v.findViewById(R.id.textViewPermitError);
        relativeLayoutRefresh = v.findViewById(R.id.relativeLayoutRefresh);
        displayPermits();
        return v;
    }

    /**
     * Rebuilds the list from permitManager on every call, and also clears the loading state.
     */
    private void displayPermits() {
        relativeLayoutRefresh.setVisibility(View.GONE);
        loadMoreCalled = false;
        // A placeholder row is appended while hasMore is true and the list does not already end
        // with one. AdapterPermits renders it as the "load more" entry.
        if (hasMore && (permitManager.getSize() == 0
                || !permitManager.getPermitAt(permitManager.getSize() - 1).getName().equalsIgnoreCase("loadMore"))) {
            // Placeholder row that shows the "load more" entry at the end of the list
            Permit p = new Permit();
            p.setName("loadMore");
            p.setDownloading(false);
            permitManager.addPermit(p);
        }
        if (permitManager.getSize() > 0) {
            // The adapter is replaced below, so the scroll position is saved first and restored
            // after the new adapter is set.
            int index = listViewPermit.getFirstVisiblePosition();
            // getActivity() is null once the fragment is detached, and the adapter needs a
            // context. In that case the list is left as it was.
            if (getActivity() != null) {
                adapterPermits = new AdapterPermits(getActivity(), R.layout.row_permit, permitManager, clickListenerLoadMore, clickListenerInspectionHistory, clickListenerScheduleInspection);
                listViewPermit.setAdapter(adapterPermits);
                adapterPermits.notifyDataSetChanged();
                listViewPermit.setVisibility(View.VISIBLE);
                textViewError.setVisibility(View.GONE);
                listViewPermit.setSelectionFromTop(index, 0);
            }
        } else {
            // With no rows at all, including no placeholder, the "no list found" message replaces
            // the list.
            listViewPermit.setVisibility(View.GONE);
            textViewError.setVisibility(View.VISIBLE);
            textViewError.setText(getString(R.string.txt_msg_nolistfound));
        }
    }

    @Override
    public void onTaskComplete(int taskId) {
        // Both record-loading tasks are handled the same way. Inspections for the new rows are
        // requested starting at previousPosOfPermit, then the list is redrawn.
        if (taskId == Constants.TASK_PERMIT_RECORD) {
            FragmentInspection.inspectionCounter = previousPosOfPermit;
            Common.loadInspectionsFromRecordId(getActivity(), FragmentPermit.this, previousPosOfPermit);

            displayPermits();
        } else if (taskId == Constants.TASK_ADDRESS_RECORDID) {
            FragmentInspection.inspectionCounter = previousPosOfPermit;
            Common.loadInspectionsFromRecordId(getActivity(), FragmentPermit.this, previousPosOfPermit);

            displayPermits();
        } else if (taskId == Constants.TASK_LOGIN) {
            loadPermitTypeById();
        } else if (taskId == Constants.TASK_INSPECTION) {
            // One inspection download has finished. The current permit is marked done and the
            // counter moves on, then FragmentInspection is told to continue.
            permitManager.getPermitAt(FragmentInspection.inspectionCounter).setDownloading(false);
            FragmentInspection.inspectionCounter++;
            ActivityPermitInspection.fragmentInspection.onTaskComplete(Constants.TASK_INSPECTION_DOWNLOADED);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is cleared before reloading so a later result does not trigger a second reload.
        if (ActivitySubmitPermitInspection.rescheduled) {
            ActivitySubmitPermitInspection.rescheduled = false;
            ActivityPermitInspection.fragmentInspection.loadInspectionsFromBackend();
        }
    }

    /**
     * Fetches the record type of the permit at selectedPermitItemId. On success, it opens
     * ActivityGroupCode with that type's first inspection group.
     */
    private void loadPermitTypeById() {
        // Created on the calling main thread, so the Runnable posted to it runs on the UI thread
        // where dialogs and toasts are allowed.
        final Handler h = new Handler();
        // Filled in by the worker thread and read only after it posts r, so the flags are set
        // before the UI reads them.
        final ErrorReport errorReport = new ErrorReport();
        final Runnable r = new Runnable() {

            public void run() {
                if (progressDialog != null)
                    progressDialog.dismiss();
                // Checks run in a fixed order: no internet, then parsing error, timeout, expired
                // token and unauthorized. Only when no flag is set does the success branch run.
                if (!errorReport.internetWorking) {
                    Toast.makeText(getActivity(), getString(R.string.txt_error_internet), Toast.LENGTH_LONG).show();
                } else {
                    if (errorReport.parsingError) {
                        Toast.makeText(getActivity(), getString(R.string.txt_msg_norecordsfound), Toast.LENGTH_LONG).show();
                    } else if (errorReport.timeout) {
                        Toast.makeText(getActivity(), getString(R.string.txt_error_timeout), Toast.LENGTH_LONG).show();
                    } else if (errorReport.tokenExpired) {
                        // An expired token starts a fresh login. Its TASK_LOGIN callback calls
                        // this method again, so each expiry costs one login and one retry.
                        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.txt_loading), getString(R.string.txt_pleasewait), true, false);
                        new CommunicationModule().loadAgencyLogin(getActivity(), FragmentPermit.this, Constants.TASK_LOGIN, progressDialog);
                    } else if (errorReport.unAuthorized) {
                        Toast.makeText(getActivity(), getString(R.string.txt_msg_norecordsfound), Toast.LENGTH_LONG).show();
                    } else {
                        ActivityValidate.isValidate = false;
                        // permitType was assigned by the worker thread on the success path. Its
                        // inspection group may be unset if the reply listed none.
                        ActivityGroupCode.selectedID = permitType.getPermitTypeInspectionGroups();
                        Intent i = new Intent(getActivity(), ActivityGroupCode.class);
                        startActivityForResult(i, Constants.ACTIVITY_CATEGORY);
                    }
                }
            }
        };
        Thread t = new Thread() {
            public void run() {
                super.run();
                if (Common.isInternetConnectionAvailable(getActivity())) {
                    try {
                        // The permit's type ID and the current language are built into the path
                        // and query. Spaces are then encoded as %20.
                        String url = Constants.URL + Constants.URL_PERMIT_TYPE_ID + permitManager.getPermitAt(selectedPermitItemId).getTypeId() + "?lang=" + Common.lang;
                        url = url.replaceAll(" ", "%20");
                        URL url1 = new URL(url);
                        URLConnection connection = url1.openConnection();
                        connection.setRequestProperty("x-accela-appid", Constants.ACCELA_AGENCY_APPID);
                        connection.setRequestProperty("Authorization", Common.userDetail.getToken());
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Accept", "application/json");

                        // The response stream comes from Common.validateHeaderFields rather than
                        // directly from the connection.
                        InputStream is = Common.validateHeaderFields((HttpURLConnection) connection);
                        BufferedInputStream bis = new BufferedInputStream(is);
                        // The body is read one byte at a time into a buffer that grows past its
                        // initial 400 bytes as needed.
                        ByteArrayBuffer bab = new ByteArrayBuffer(400);
                        int current = 0;
                        while ((current = bis.read()) != -1) {
                            bab.append((byte) current);

                        }
                        // The bytes are decoded with the platform default charset.
                        String response = new String(bab.toByteArray());
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A body containing "code" is an error reply. Status 401 marks the
                            // token expired and 500 marks it unauthorized; any other status is
                            // reported as a parsing error.
                            if (jsonObject.has("code")) {
                                if (jsonObject.getInt("status") == 401) {
                                    errorReport.tokenExpired = true;
                                } else {
                                    if (jsonObject.getInt("status") == 500) {
                                        errorReport.unAuthorized = true;
                                    } else {
                                        errorReport.parsingError = true;
                                    }
                                }
                            } else {
                                // A successful reply carries a recordType object. Its module,
                                // group and subGroup are copied into a new PermitType.
                                JSONObject recordType = jsonObject.getJSONObject("recordType");
                                permitType = new PermitType();
                                permitType.setPermitTypeModule(recordType.getString("module"));
                                permitType.setPermitTypeGroup(recordType.getString("group"));
                                permitType.setPermitTypeSubGroup(recordType.getString("subGroup"));
                                JSONArray inspectionGroups = recordType.getJSONArray("inspectionGroups");
                                // Only the first inspection group is kept. An empty array leaves
                                // the group unset.
                                if (inspectionGroups.length() > 0) {
                                    permitType.setPermitTypeInspectionGroups(inspectionGroups.getString(0));
                                }

                            }
                        } catch (Exception ex) {
                            errorReport.parsingError = true;
                        }
                    } catch (ConnectTimeoutException ce) {
                        errorReport.timeout = true;
                    } catch (Exception ex) {
                        errorReport.parsingError = true;
                    }
                } else {
                    errorReport.internetWorking = false;
                }
                // Results are posted only while the fragment sits in an activity whose toString
                // contains ActivityPermitInspection. Otherwise no toast or navigation follows, and
                // an open progress dialog is not dismissed here.
                if (getActivity() != null && getActivity().toString().contains("ActivityPermitInspection")) {
                    h.post(r);
                }
            }
        };
        t.start();
    }

    /**
     * Shows a cancelable alert with a single OK button that only closes it.
     */
    private void displayAlert(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getString(R.string.txt_msg_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        alertDialog.setCancelable(true);
        alertDialog.show();
    }
}
