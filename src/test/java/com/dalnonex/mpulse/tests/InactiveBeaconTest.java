/*
 * Starts the SDK with a 60-second beacon interval, waits for the launch beacon's record, then
 * sends the inactive beacon and expects its record within awaitRecords' 10 seconds, well before
 * the next periodic batch.
 */
package com.dalnonex.mpulse.tests;

import static com.dalnonex.mpulse.tests.MPulseTestSupport.*;
import static org.junit.Assert.*;

import com.dalnonex.mpulse.android.beacons.MPAppIsInactiveBeacon;
import com.dalnonex.mpulse.android.collection.ClientBeaconBatch.ClientBeaconBatchRecord;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InactiveBeaconTest {

	@Test
	public void theInactiveBeaconGoesOutInABatchSentAtOnce() throws Exception {
		// After the launch batch the next periodic batch is a minute away.
		start(exampleConfig().put("beacon_interval", 60));
		assertEquals(1, awaitRecords("", 1).size());

		MPAppIsInactiveBeacon.sendBeacon();
		List<ClientBeaconBatchRecord> records = awaitRecords("", 2);
		assertEquals(2, records.size());
		// The inactive beacon's record counts no installs.
		assertEquals(0, (int) records.get(1).installs_total);
	}
}
