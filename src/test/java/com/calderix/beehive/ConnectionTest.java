/*
 * Checks that Connection reports a network state set by hand in testing mode, and otherwise the
 * state of the system's active network.
 */
package com.calderix.beehive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	@After
	public void tearDown() {
		// Both static settings are restored, so other tests see the real network state.
		Connection.setTestingMode(false);
		Connection.setNetworkState(true);
	}

	@Test
	public void testingModeAnswersTheSetStateElseTheActiveNetworkDecides() {
		Application context = RuntimeEnvironment.getApplication();
		Connection.setTestingMode(true);
		Connection.setNetworkState(false);
		assertFalse(Connection.available(context));

		Connection.setTestingMode(false);
		// Robolectric starts with a connected active network, so the real check gives true.
		assertTrue(Connection.available(context));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Without an active network the check gives false.
		assertFalse(Connection.available(context));
	}
}
