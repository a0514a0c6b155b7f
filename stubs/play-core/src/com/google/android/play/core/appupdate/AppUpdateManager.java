// Stand-in for Google Play's in-app update library (not served here): only the members the app calls.
// It reports no update; only a test's own call to setUpdateState makes it report one.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
	private static int updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
	private static int installStatus = InstallStatus.UNKNOWN;
	private static int updateFlowsStarted = 0;

	private final List<InstallStateUpdatedListener> listeners = new ArrayList<InstallStateUpdatedListener>();

	/** For tests: what the store reports from now on. */
	public static void setUpdateState(int availability, int status) {
		updateAvailability = availability;
		installStatus = status;
		updateFlowsStarted = 0;
	}

	public static int getInstallStatus() {
		return installStatus;
	}

	public static int getUpdateFlowsStarted() {
		return updateFlowsStarted;
	}

	public Task<AppUpdateInfo> getAppUpdateInfo() {
		return new Task<AppUpdateInfo>(new AppUpdateInfo(updateAvailability, installStatus));
	}

	public void registerListener(InstallStateUpdatedListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(InstallStateUpdatedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Ignores its arguments and opens nothing, only counting the call and returning true; Play
	 * Core's version starts the store's update flow in the given activity.
	 */
	public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode)
			throws IntentSender.SendIntentException {
		updateFlowsStarted++;
		return true;
	}

	/** Installs a downloaded update and tells the listeners. */
	public Task<Void> completeUpdate() {
		if (installStatus == InstallStatus.DOWNLOADED) {
			installStatus = InstallStatus.INSTALLED;
			for (InstallStateUpdatedListener listener : new ArrayList<InstallStateUpdatedListener>(listeners)) {
				listener.onStateUpdate(new InstallState(installStatus));
			}
		}
		return new Task<Void>(null);
	}
}
