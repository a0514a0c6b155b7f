// Stand-in for Google Play's in-app update library (not served here): only the members the app calls.
package com.google.android.play.core.install.model;

public class InstallStatus {
	public static final int UNKNOWN = 0;
	public static final int INSTALLED = 4;
	public static final int DOWNLOADED = 11;
}
