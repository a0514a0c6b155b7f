/*
 * Shows the splash layout and, after SPLASH_DISPLAY_TIME milliseconds, opens ActivitySearch with a
 * fade transition and finishes itself.
 */
package com.cytario.allencountyinspectionrequest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class ActivitySplash extends Activity {

	// Set the duration of the splash screen
	private static final int SPLASH_DISPLAY_TIME = 2000;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		/* Called when the activity is first created. */

		if (icicle == null) {
			setContentView(R.layout.activity_splash);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					/* Create an intent that will start the search activity. */
					Intent newActivity = new Intent();
					newActivity.setClass(ActivitySplash.this, ActivitySearch.class);
					ActivitySplash.this.startActivity(newActivity);
					ActivitySplash.this.finish();
					overridePendingTransition(R.anim.activityfadein, R.anim.splashfadeout);
				}
			}, SPLASH_DISPLAY_TIME);
		}
	}
}
