package com.dalnonex.mpulse.tests;

import static com.dalnonex.mpulse.tests.MPulseTestSupport.*;
import static org.junit.Assert.*;

import android.os.Build;

import com.dalnonex.mpulse.android.MPActivity;
import com.dalnonex.mpulse.android.MPulse;
import com.dalnonex.mpulse.android.collection.ClientBeaconBatch.ClientBeaconBatchRecord;
import com.dalnonex.mpulse.android.collection.ClientBeaconBatch.ClientBeaconBatchRecord.TimerData;
import com.dalnonex.mpulse.android.collection.MPBatch;
import com.dalnonex.mpulse.android.collection.MPBeaconCollector;
import com.dalnonex.mpulse.android.collection.MPBeaconURLProcessor;
import com.dalnonex.mpulse.android.session.MPSession;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
	private final MPulse mPulse = MPulse.sharedInstance();

	@Before
	public void setUp() throws Exception {
		start();
		server.serve("/items/1", LARGE_BODY);
		server.serve("/items/2", LARGE_BODY);
	}

	@Test
	public void beaconsOfOneMinutePageGroupURLAndErrorShareARecordOfTheBatch() throws Exception {
		String base = "http://127.0.0.1:" + server.getPort();
		// Waits out the last 5 seconds of each minute (current millis modulo 60000 above 55000),
		// so that the beacons below, which by the test's name share records of one minute, are not
		// split across a minute boundary.
		while (System.currentTimeMillis() % 60000 > 55000)
			Thread.sleep(100);
		// Held back, so that all the beacons go out in one batch.
		MPBeaconCollector collector = MPBeaconCollector.sharedInstance();
		collector.setDisableBatchSending(true);
		mPulse.setViewGroup("grouped");
		mPulse.sendMetric("ItemsInCart", 1);
		mPulse.sendMetric("ItemsInCart", 1);
		readAll(new URL(base + "/items/1?color=red&size=9").openStream());
		readAll(new URL(base + "/items/2?color=red").openStream());
		// /items/3 is not served in setUp, so connecting alone gives the 404 record checked below.
		HttpURLConnection missing = (HttpURLConnection) new URL(base + "/items/3").openConnection();
		missing.connect();
		collector.setDisableBatchSending(false);
		collector.sendBatch();

		Map<String, ClientBeaconBatchRecord> byURL = new HashMap<String, ClientBeaconBatchRecord>();
		// Five beacons are expected: two metrics, two reads and the 404. Keys join URL and error
		// code, with a null printed as "null", and assertNull on put fails if two records share a
		// key.
		for (ClientBeaconBatchRecord record : awaitRecords("grouped", 5))
			assertNull(byURL.put(record.url + " " + record.network_error_code, record));
		assertEquals(3, byURL.size());
		assertEquals(2, (int) byURL.get("null null").beacon_total);
		assertEquals(404, (int) byURL.get("http://127.0.0.1/items/* 404").network_error_code);
		// Both reads land here although one had size=9: the config's pattern keeps only the color
		// part of the query, and the port is dropped.
		ClientBeaconBatchRecord calls = byURL.get("http://127.0.0.1/items/*?color=red null");
		assertEquals(2, (int) calls.beacon_total);

		TimerData timer = calls.network_timers.request_duration_timer;
		assertEquals(2, (int) timer.total);
		// The bucket counts must add up to the timer's total of 2, which holds only if both
		// durations fell into a bucket in range.
		int[] histogram = MPBatch.binaryHistogramToIntArray(timer.histogram.toByteArray());
		int counted = 0;
		for (int count : histogram)
			counted += count;
		assertEquals(2, counted);

		assertEquals(API_KEY, lastBatch.api_key);
		assertEquals(MPulse.MPULSE_VERSION, lastBatch.boomerang_version);
		assertEquals(Build.MANUFACTURER, lastBatch.manufacturer);
		assertEquals(Build.MODEL, lastBatch.device);
		assertEquals("Mobile", lastBatch.type);
		assertEquals("Android " + Build.VERSION.RELEASE, lastBatch.os);
		assertEquals(MPSession.sharedInstance().getID(), lastBatch.session.id);
		assertEquals(3, (int) lastBatch.session.network_request_count_total);
	}

	@Test
	public void urlPatternsKeepMatchingSegmentsAndListedQueryParts() throws Exception {
		List<String> patterns = Arrays.asList("not a pattern", "http://127.0.0.1/shop/*", "http://127.0.0.1/items/*?color=*&size=*");
		// Port 8080 does not stop the match, query parts come back in the pattern's order with
		// page dropped, and the first entry, which is no URL, is passed over.
		assertEquals("/items/*?color=red&size=9", MPBeaconURLProcessor.extractURLPath(new URL("http://127.0.0.1:8080/items/42?size=9&color=red&page=2"), patterns));
		assertEquals("/shop/*", MPBeaconURLProcessor.extractURLPath(new URL("http://127.0.0.1/shop/7?color=red"), patterns));
		assertEquals("", MPBeaconURLProcessor.extractURLPath(new URL("http://localhost/items/42"), patterns));
		assertEquals("", MPBeaconURLProcessor.extractURLPath(new URL("http://127.0.0.1/items/42/parts"), patterns));
		assertEquals("", MPBeaconURLProcessor.extractURLPath(new URL("http://127.0.0.1/items/42"), Collections.<String>emptyList()));
	}

	@Test
	public void aFailedPostIsRetriedAndASentOneIsNotResent() throws Exception {
		mPulse.setViewGroup("retried");
		mPulse.sendMetric("ItemsInCart", 1);
		Thread.sleep(50);
		server.failNextBatches(2);

		// The first wait finds the record once a post gets through; the second asks for two
		// beacons, so it runs the full 10 seconds and still finds one record, which shows the sent
		// batch was not posted again.
		assertEquals(1, awaitRecords("retried", 1).size());
		assertEquals(1, awaitRecords("retried", 2).size());
	}

	@Test
	public void sendingResumesWhenEnabledAgainAndWhenTheActivityIsGone() throws Exception {
		MPBeaconCollector collector = MPBeaconCollector.sharedInstance();
		collector.setDisableBatchSending(true);
		Thread.sleep(3000);
		collector.setDisableBatchSending(false);
		mPulse.setViewGroup("resumed");
		mPulse.sendMetric("ItemsInCart", 1);
		assertEquals(1, awaitRecords("resumed", 1).size());

		// With no Activity set, batches must still be sent and still report the device type as
		// Mobile.
		MPActivity.sharedInstance().setActivity(null);
		mPulse.setViewGroup("activityGone");
		mPulse.sendMetric("ItemsInCart", 1);
		assertEquals(1, awaitRecords("activityGone", 1).size());
		assertEquals("Mobile", lastBatch.type);
	}
}
