// Stand-in for Google Play's in-app update library (not served here): only the members the app calls.
package com.google.android.play.core.tasks;

public interface OnFailureListener {
	void onFailure(Exception e);
}
