/*
 * Beacons go through the shared MPulse instance and come back as the record of the test's view
 * group via awaitRecords. The slots in custom_timers, custom_metrics and custom_dimensions follow
 * the indexes in example/config.json, where ConfigTest finds the metric at 2, Checkout as the
 * first timer and the dimension at 3.
 */
package com.dalnonex.mpulse.tests;

import static com.dalnonex.mpulse.tests.MPulseTestSupport.*;
import static org.junit.Assert.*;

import com.dalnonex.mpulse.android.MPulse;
import com.dalnonex.mpulse.android.collection.ClientBeaconBatch.ClientBeaconBatchRecord;
import com.dalnonex.mpulse.android.collection.ClientBeaconBatch.ClientBeaconBatchRecord.TimerData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Timers, metrics, dimensions, view groups and disable/enable, each in a view group of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomDataTest {
	private final MPulse mPulse = MPulse.sharedInstance();

	@Before
	public void setUp() throws Exception {
		start();
	}

	@Test
	public void timersAreSentAtTheirConfiguredIndex() throws Exception {
		mPulse.setViewGroup("timers");
		String key = mPulse.startTimer("Checkout");
		Thread.sleep(50);
		mPulse.stopTimer(key);
		mPulse.sendTimer("Checkout", 1500);

		List<ClientBeaconBatchRecord> records = awaitRecords("timers", 2);
		assertEquals(1, records.size());
		List<TimerData> timers = records.get(0).custom_timers;
		// Checkout fills slot 1, so slot 0 stays empty with a total of 0 and slot 1 holds both
		// beacons: the timed one of at least 50 ms and the sent 1500.
		assertEquals(2, timers.size());
		assertEquals(0, (int) timers.get(0).total);
		assertEquals(2, (int) timers.get(1).total);
		assertTrue(timers.get(1).min >= 50);
		assertEquals(1500, (int) timers.get(1).max);
	}

	@Test
	public void metricsAreSummedAndCancelledOrUnknownNamesSendNothing() throws Exception {
		mPulse.setViewGroup("metrics");
		// A cancelled timer and names not in the config send nothing, so only the two ItemsInCart
		// beacons count, and their 2 and 3 add up to 5 in slot 2.
		mPulse.cancelTimer(mPulse.startTimer("Checkout"));
		mPulse.stopTimer(mPulse.startTimer("NoSuchTimer"));
		mPulse.sendTimer("NoSuchTimer", 1500);
		mPulse.sendMetric("NoSuchMetric", 5);
		mPulse.sendMetric("ItemsInCart", 2);
		mPulse.sendMetric("ItemsInCart", 3);

		List<ClientBeaconBatchRecord> records = awaitRecords("metrics", 2);
		assertEquals(1, records.size());
		assertEquals(2, (int) records.get(0).beacon_total);
		assertTrue(records.get(0).custom_timers.isEmpty());
		assertEquals(Arrays.asList(0L, 0L, 5L), records.get(0).custom_metrics);
	}

	@Test
	public void dimensionsFillAndClearTheirSlotOfTheRecords() throws Exception {
		mPulse.setViewGroup("gold");
		mPulse.setDimension("Plan", "gold");
		mPulse.setDimension("NoSuchDimension", "silver");
		mPulse.sendMetric("ItemsInCart", 1);
		Thread.sleep(50);
		mPulse.resetDimension("Plan");
		mPulse.setViewGroup("reset");
		mPulse.sendMetric("ItemsInCart", 1);

		// Plan fills slot 3 of ten; NoSuchDimension fills none, and after resetDimension the next
		// record has all ten slots empty.
		assertEquals(Arrays.asList("", "", "", "gold", "", "", "", "", "", ""), awaitRecords("gold", 1).get(0).custom_dimensions);
		assertEquals(Collections.nCopies(10, ""), awaitRecords("reset", 1).get(0).custom_dimensions);
	}

	@Test
	public void theViewGroupIsCarriedAsThePageGroup() throws Exception {
		mPulse.setViewGroup("Cart");
		assertEquals("Cart", mPulse.getViewGroup());
		mPulse.sendMetric("ItemsInCart", 1);
		mPulse.resetViewGroup();
		assertEquals("", mPulse.getViewGroup());

		assertEquals(1, awaitRecords("Cart", 1).size());
	}

	@Test
	public void beaconsAreDroppedWhileDisabled() throws Exception {
		mPulse.setViewGroup("disabled");
		mPulse.disable();
		mPulse.sendMetric("ItemsInCart", 1);
		Thread.sleep(200);
		mPulse.enable();
		mPulse.sendMetric("ItemsInCart", 2);

		List<ClientBeaconBatchRecord> records = awaitRecords("disabled", 1);
		assertEquals(1, records.size());
		// Only the beacon sent after enable counts, so slot 2 holds 2 rather than 3.
		assertEquals(Arrays.asList(0L, 0L, 2L), records.get(0).custom_metrics);
	}
}
