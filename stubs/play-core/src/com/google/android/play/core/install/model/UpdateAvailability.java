// Stand-in for Google Play's in-app update library (not served here): only the members the app calls.
package com.google.android.play.core.install.model;

public class UpdateAvailability {
	public static final int UPDATE_NOT_AVAILABLE = 1;
	public static final int UPDATE_AVAILABLE = 2;
}
