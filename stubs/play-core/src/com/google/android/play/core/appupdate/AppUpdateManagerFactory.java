// Stand-in for Google Play's in-app update library (not served here): only the members the app calls.
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
	public static AppUpdateManager create(Context context) {
		// The context goes unused in this stub, unlike Play Core, which builds the manager from
		// it.
		return new AppUpdateManager();
	}
}
