/*
 * Holds the app-wide state the screens share through static fields, plus helpers for network
 * checks, HTTP replies, saving the login token and permit rules. initialize must run first,
 * because serializeUserDetails and deSerializeUserDetails return at once while no context is kept.
 * loadInspectionsFromRecordId walks FragmentPermit.permitManager one permit at a time. Each
 * request starts from the callback of the one before, so replies reach the caller's task in permit
 * order.
 */
package com.cytario.allencountyinspectionrequest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cytario.allencountyinspectionrequest.datastructures.CategoryManager;
import com.cytario.allencountyinspectionrequest.datastructures.Permit;
import com.cytario.allencountyinspectionrequest.datastructures.UserDetails;
import com.cytario.allencountyinspectionrequest.fragments.FragmentPermit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

/** State shared by the screens, and helpers they have in common. */
public class Common {

	public enum INSP_TYPE_DATE {
		PERMIT, INSPECTION
	}

	/**
	 * Null until a login sets it or deSerializeUserDetails reads the saved file.
	 */
	public static UserDetails userDetail;
	public static String buttonTypeText = "Building";
	public static CategoryManager managerSelectedCategories = new CategoryManager();
	public static String scheduledDate = "";
	public static String lang = "en_US";
	public static int ampm = -1;
	public static int PAGE_OFFSET = 0;
	public static String recordId = "";
	public static String ivrUserNumber = "";
	public static String searchScreenLicenseNumber = "";

	private static final String USER_DETAILS_FILE = "userdetails.ser";
	/**
	 * Kept as the application context, so this static field holds no activity.
	 */
	private static Context context;

	public static void initialize(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static boolean isInternetConnectionAvailable(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network counts as offline, and so does a network that is present but not
		// connected.
		return networkInfo != null && networkInfo.isConnected();
	}

	/** The response body; for an error status the error body, so that error replies can be parsed. */
	public static InputStream validateHeaderFields(HttpURLConnection connection) throws IOException {
		// Any status from 400 up, such as 401 or 500, takes the error stream; 200 takes the normal
		// one.
		if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
			return connection.getErrorStream();
		}
		return connection.getInputStream();
	}

	/** Writes userDetail (null too) to the app's file; does nothing before initialize. */
	public static void serializeUserDetails() {
		if (context == null) {
			return;
		}
		try {
			// The file sits in the app's files directory and is overwritten on each call.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), USER_DETAILS_FILE)));
			out.writeObject(userDetail);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deSerializeUserDetails() {
		if (context == null) {
			return;
		}
		File file = new File(context.getFilesDir(), USER_DETAILS_FILE);
		// With no saved file, userDetail keeps whatever value it had.
		if (!file.exists()) {
			return;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			userDetail = (UserDetails) in.readObject();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void initializeLanguageURL() {
		// Locale.toString joins language and country with an underscore, giving for example en_US,
		// the same form as the default of lang.
		lang = Locale.getDefault().toString();
	}

	public static boolean isWhiteSpace(String text) {
		// Only the space character counts, so a tab gives false.
		return text.contains(" ");
	}

	/** Concrete inspections need a ready time. */
	public static boolean isReadyTimeNeeded(String inspectionName) {
		// Matches anywhere in the name and ignores case, so "Concrete Slab" returns true.
		return inspectionName.toLowerCase().contains("concrete");
	}

	/** Inspections are scheduled only on the statuses the permit search asks for. */
	public static boolean validatePermitStatus(String status) {
		// Whole-string match ignoring case: "ISSUED" passes, "Issued - Pending" does not.
		return status.equalsIgnoreCase("Permit Issued") || status.equalsIgnoreCase("Issued");
	}

	public static String generateMessageForStatus() {
		return "Inspections can only be scheduled for permits with status Permit Issued or Issued.";
	}

	/**
	 * Loads the upcoming inspections of each permit from index on, one request after another;
	 * each reply reaches the task as TASK_INSPECTION. After a new login the same permit is asked
	 * again.
	 */
	public static void loadInspectionsFromRecordId(final Activity activity, final Task task, final int index) {
		// Stops the chain past the last permit.
		if (index >= FragmentPermit.permitManager.getSize()) {
			return;
		}
		Permit permit = FragmentPermit.permitManager.getPermitAt(index);
		// A permit named loadMore also ends the chain, so no permit after it is requested.
		if (permit.getName().equalsIgnoreCase("loadMore")) {
			return;
		}
		new CommunicationModule().loadInspectionsFromRecordId(permit.getId(), activity, new Task() {
			@Override
			public void onTaskComplete(int taskId) {
				// On TASK_LOGIN the same index is asked again and the caller is not told. Any
				// other id is passed on, and the chain moves to the next index. For example, three
				// permits with no login give the task three calls, for indexes 0, 1 and 2.
				if (taskId == Constants.TASK_LOGIN) {
					loadInspectionsFromRecordId(activity, task, index);
					return;
				}
				task.onTaskComplete(taskId);
				loadInspectionsFromRecordId(activity, task, index + 1);
			}
		}, Constants.TASK_INSPECTION);
	}

	public static void getRecordsAndLoadAddressFromBackend(Activity activity, Task task, ProgressDialog progressDialog) {
		// Collects getIdManaged of every permit in list order and hands them all to one call
		// tagged TASK_ADDRESS_RECORDID.
		String[] recordIds = new String[FragmentPermit.permitManager.getSize()];
		for (int i = 0; i < recordIds.length; i++) {
			recordIds[i] = FragmentPermit.permitManager.getPermitAt(i).getIdManaged();
		}
		new CommunicationModule().loadAddressesFromRecordId(activity, task, Constants.TASK_ADDRESS_RECORDID, recordIds, progressDialog);
	}
}
