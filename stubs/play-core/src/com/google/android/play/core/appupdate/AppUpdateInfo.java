// Stand-in for Google Play's in-app update library (not served here): only the members the app calls.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
	private final int updateAvailability;
	private final int installStatus;

	AppUpdateInfo(int updateAvailability, int installStatus) {
		this.updateAvailability = updateAvailability;
		this.installStatus = installStatus;
	}

	/**
	 * Always 0 in this stub, unlike Play Core, where it gives the version code of the update the
	 * store offers.
	 */
	public int availableVersionCode() {
		return 0;
	}

	public int updateAvailability() {
		return updateAvailability;
	}

	public int installStatus() {
		return installStatus;
	}
}
