// Stand-in for Google Play's in-app update library (not served here): only the members the app calls.
package com.google.android.play.core.install;

public class InstallState {
	private final int installStatus;

	public InstallState(int installStatus) {
		this.installStatus = installStatus;
	}

	public int installStatus() {
		return installStatus;
	}
}
