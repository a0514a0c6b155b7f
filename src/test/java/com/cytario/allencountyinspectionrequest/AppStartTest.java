/*
 * Checks that the splash screen opens the search screen only after its two-second delay, then
 * finishes. The main looper first runs 1900 ms and no activity may have started. After 200 ms
 * more, 2100 ms in all, the search screen must be started and the splash must be finishing.
 */
package com.cytario.allencountyinspectionrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends PermitTestSupport {

	@Test
	public void splashOpensSearchAfterTwoSeconds() {
		ActivityController<ActivitySplash> controller = Robolectric.buildActivity(ActivitySplash.class).setup();
		ActivitySplash splash = controller.get();

		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertEquals(null, shadowOf(splash).getNextStartedActivity());

		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivitySearch.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
