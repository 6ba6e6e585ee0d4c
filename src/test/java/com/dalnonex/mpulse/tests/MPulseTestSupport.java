package com.dalnonex.mpulse.tests;

import android.app.Activity;
import android.os.Bundle;

import com.dalnonex.mpulse.android.MPulseInternal;
import com.dalnonex.mpulse.android.collection.ClientBeaconBatch;
import com.dalnonex.mpulse.android.collection.ClientBeaconBatch.ClientBeaconBatchRecord;
import com.dalnonex.mpulse.android.session.MPSession;
import com.dalnonex.mpulse.stubs.MPulseStandInServer;
import com.squareup.wire.Wire;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Plays the host app for the tests: a woven Activity, the SDK started once per JVM against the
 * stand-in server, and the records the server received, read back with Wire.
 */
public class MPulseTestSupport {
	public static final String API_KEY = "TEST-API-KEY";
	/** Large enough that reading it takes milliseconds, even where the timing starts after the request. */
	public static final String LARGE_BODY = new String(new char[1 << 20]).replace('\0', 'x');

	public static MPulseStandInServer server;
	public static Activity activity;
	/** Every batch received so far, and the one that carried the last record awaitRecords returned. */
	public static final List<ClientBeaconBatch> batches = new ArrayList<ClientBeaconBatch>();
	public static ClientBeaconBatch lastBatch;

	/** Outside the SDK's packages, so ActivityAspects weaves into its onCreate. */
	public static class AppActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
	}

	public static JSONObject exampleConfig() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("example/config.json")), "UTF-8"));
	}

	/**
	 * Creates the app's Activity and, the first time, starts the SDK with this config and waits
	 * for its session.
	 */
	public static void start(JSONObject config) throws Exception {
		// Created on every call, so each test has a woven Activity even when the SDK is already
		// running.
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// The config only counts on the first call; later calls reuse the running SDK and server,
		// whatever they pass.
		if (server != null)
			return;

		server = new MPulseStandInServer(config.toString());
		MPulseInternal.initializeWithAPIKey(API_KEY, server.getConfigURL());
		// Waits at most 30 seconds and does not fail if the session never starts.
		for (int i = 0; i < 300 && !MPSession.sharedInstance().isStarted(); i++)
			Thread.sleep(100);
	}

	public static void start() throws Exception {
		start(exampleConfig());
	}

	/**
	 * Takes batches until their records of this page group hold at least this many beacons, or 10
	 * seconds have passed; returns those records.
	 */
	public static List<ClientBeaconBatchRecord> awaitRecords(String pageGroup, int beacons) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			List<ClientBeaconBatchRecord> found = new ArrayList<ClientBeaconBatchRecord>();
			int total = 0;
			// Scans every batch kept so far, earlier tests' too, so each test's page group must be
			// its own.
			for (ClientBeaconBatch batch : batches) {
				for (ClientBeaconBatchRecord record : batch.records) {
					if (pageGroup.equals(record.page_group)) {
						found.add(record);
						total += record.beacon_total;
						lastBatch = batch;
					}
				}
			}
			// On timeout the records found are returned without failing; callers assert on their
			// count.
			if (total >= beacons || System.currentTimeMillis() > end)
				return found;

			// At most one batch per pass, waiting up to 500 ms for it.
			byte[] body = server.takeBatch(500);
			if (body != null)
				batches.add(new Wire().parseFrom(body, ClientBeaconBatch.class));
		}
	}

	/**
	 * Reads a response to its end and closes it, as an app does.
	 */
	public static void readAll(InputStream in) throws Exception {
		while (in.read() >= 0) {
		}
		in.close();
	}
}
