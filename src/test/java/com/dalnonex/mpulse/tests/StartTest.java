/*
 * Checks that timers and metrics sent before start do not appear in the launch record, that start
 * requests the config with the API key and version and takes its session ID, and that the first
 * launch counts one install.
 */
package com.dalnonex.mpulse.tests;

import static com.dalnonex.mpulse.tests.MPulseTestSupport.*;
import static org.junit.Assert.*;

import com.dalnonex.mpulse.android.MPulse;
import com.dalnonex.mpulse.android.beacons.MPAppFinishedLaunchingBeacon;
import com.dalnonex.mpulse.android.collection.ClientBeaconBatch.ClientBeaconBatchRecord;
import com.dalnonex.mpulse.android.session.MPSession;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsTheConfigsSessionAndFlagsTheFirstInstallOnce() throws Exception {
		MPulse mPulse = MPulse.sharedInstance();
		// Before start, startTimer returns an empty string.
		assertEquals("", mPulse.startTimer("Checkout"));
		mPulse.sendTimer("Checkout", 1500);
		mPulse.sendMetric("ItemsInCart", 4);

		start();
		assertEquals("key=TEST-API-KEY&v=0.9.1345648489", server.getConfigQueries().get(0));
		assertEquals("example-session-1", MPSession.sharedInstance().getID());

		List<ClientBeaconBatchRecord> launch = awaitRecords("", 1);
		assertEquals(1, launch.size());
		assertEquals(1, (int) launch.get(0).installs_total);
		assertTrue(launch.get(0).custom_timers.isEmpty());
		assertTrue(launch.get(0).custom_metrics.isEmpty());
		assertEquals("example-session-1", lastBatch.session.id);
		// A new beacon built after the launch no longer reports a first install, so the install is
		// flagged only once.
		assertFalse(new MPAppFinishedLaunchingBeacon().isFirstInstall());
	}
}
