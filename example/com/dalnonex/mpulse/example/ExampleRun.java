package com.dalnonex.mpulse.example;

import android.content.Intent;

import com.dalnonex.mpulse.android.collection.ClientBeaconBatch;
import com.dalnonex.mpulse.android.collection.ClientBeaconBatch.ClientBeaconBatchRecord;
import com.dalnonex.mpulse.android.session.MPSession;
import com.dalnonex.mpulse.stubs.MPulseStandInServer;
import com.squareup.wire.Wire;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example app under Robolectric against the stand-in server, then prints the batches the
 * server received, read back with Wire, until one carries the checkout's timer.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		MPulseStandInServer server = new MPulseStandInServer(new String(Files.readAllBytes(Paths.get("example/config.json")), "UTF-8"));
		server.serve("/items/42", "{\"item\": 42, \"color\": \"red\"}");

		Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_CONFIG_URL, server.getConfigURL().toString());
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();

		// Polls at most 300 times at 100 ms, about 30 seconds; a session that never starts does
		// not fail here, and the next line just prints false.
		for (int i = 0; i < 300 && !MPSession.sharedInstance().isStarted(); i++)
			Thread.sleep(100);
		System.out.println("Session " + MPSession.sharedInstance().getID() + " started: " + MPSession.sharedInstance().isStarted());

		activity.checkout(new URL("http://127.0.0.1:" + server.getPort() + "/items/42?color=red&size=9"));

		boolean timerSeen = false;
		while (!timerSeen) {
			byte[] body = server.takeBatch(15000);
			if (body == null)
				throw new AssertionError("The stand-in received no batch with the checkout timer");

			ClientBeaconBatch batch = new Wire().parseFrom(body, ClientBeaconBatch.class);
			System.out.println("Batch of " + body.length + " bytes: api_key=" + batch.api_key + ", version=" + batch.boomerang_version
					+ ", device=" + batch.manufacturer + " " + batch.device + " (" + batch.type + ", " + batch.os + ", " + batch.connection_type + ")");
			System.out.println("  " + batch.session);
			for (ClientBeaconBatchRecord record : batch.records) {
				System.out.println("  " + record);
				// Once true it stays true, so the loop ends after the first batch in which any
				// record has a custom timer.
				timerSeen |= record.custom_timers.size() > 0;
			}
		}
		server.stop();
	}
}
