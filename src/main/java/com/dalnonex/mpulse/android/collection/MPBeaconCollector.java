/*
 * Collects beacons into batch records and sends them to the server on a schedule. One shared
 * instance owns a single-thread scheduled executor, and both adding and sending run as tasks on
 * it. Because of that, the record map is read and replaced only on that thread, and a send sees
 * every beacon queued before it. Each beacon is merged into the record for its minute and
 * attributes. The send task schedules its next run when it finishes, so the first task, started
 * five seconds after creation, keeps sending for as long as the executor runs.
 */
package com.dalnonex.mpulse.android.collection;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.beacons.MPBeacon;
import com.dalnonex.mpulse.android.config.MPConfig;
import com.dalnonex.mpulse.android.session.MPSession;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MPBeaconCollector {
	/**
	 * Volatile so the double-checked lock in sharedInstance publishes a fully built object to
	 * other threads.
	 */
	private static volatile MPBeaconCollector sharedObject = null;
	private static final Object sharedObjectLock = new Object();

	private ScheduledExecutorService _executor;

	/**
	 * Replaced by a fresh map on each send; getRecords returns whichever map is current at the
	 * time of the call.
	 */
	private Map<String, MPBatchRecord> _records;
	/**
	 * Read at each scheduled send; while it is set, records keep building up and go out with the
	 * first send after it is cleared.
	 */
	private boolean                    _disableBatchSending = false;

	private static final String LOG_TAG = "MPBeaconCollector";

	public static MPBeaconCollector sharedInstance() {
		if (sharedObject == null) {
			synchronized (sharedObjectLock) {
				if (sharedObject == null) {
					sharedObject = new MPBeaconCollector();
				}
			}
		}

		return sharedObject;
	}

	private MPBeaconCollector() {
		_records = new HashMap<String, MPBatchRecord>();
		_executor = Executors.newSingleThreadScheduledExecutor();

		// After 5 seconds, start sending batches to the server periodically.
		enqueueSendBatchTask(5);
	}

	public void addBeacon(final MPBeacon beacon) {
		// Even with zero delay the work goes through the executor, so the record map is touched
		// only by its thread.
		_executor.schedule(new Callable<Void>() {
			public Void call() throws Exception {
				addBeaconInternal(beacon);
				return null;
			}
		}, 0, TimeUnit.SECONDS);
	}

	private void addBeaconInternal(MPBeacon beacon) {
		try {
			if (!MPConfig.sharedInstance().beaconsEnabled()) {
				MPLog.debug(LOG_TAG, "Beacons are disabled; ignoring incoming " + beacon.getClass().getName() + ".");
				return;
			}

			// A beacon already merged is skipped, so handing the same beacon in twice counts it
			// once.
			if (beacon.addedToCollector())
				return;

			MPSession.sharedInstance().addBeacon(beacon);

			// Round the beacon timestamp down to the minute
			long timestamp = beacon.getTimestamp().getTime();
			// For example, 125,432 ms minus 125,432 % 60,000 (5,432) gives 120,000.
			timestamp -= (timestamp % 60000);
			
			String url = MPBeaconURLProcessor.extractURL(beacon, MPConfig.sharedInstance().getUrlPatterns());
			// This record is built mainly to compute its key; when a record with that key already
			// exists, the new one is dropped and the existing record, with the dimensions captured
			// when it was created, is updated.
			MPBatchRecord record = new MPBatchRecord(timestamp, beacon.getPageGroup(), beacon.getAbTest(), url, beacon.getNetworkErrorCode());

			MPBatchRecord prevRecord = _records.get(record.getKey());
			
			if (prevRecord == null) {
				MPLog.debug(LOG_TAG, "Record key " + record.getKey() + " being used for the first time.");
				_records.put(record.getKey(), record);
			} else {
				MPLog.debug(LOG_TAG, "Updating existing record with key " + record.getKey());
				record = prevRecord;
			}

			record.addBeacon(beacon);
			// Set only after the merge succeeds; if an earlier step throws, the beacon stays
			// unmarked.
			beacon.setAddedToCollector(true);
		} catch (Exception e) {
			MPLog.debug(LOG_TAG, "Failed to process incoming beacon.", e);
		}
	}

	public void sendBatch() {
		// Sending runs on the executor too, after the beacons added before this call.
		enqueueSendBatchTask(0);
	}

	private void sendBatchInternal() throws Exception {
		// The next batch is scheduled after the configured beacon interval,
		// counted from the end of this attempt, also when sending is disabled or fails.
		
		try {
			// The return still runs the finally block, so the schedule continues while sending is
			// disabled.
			if (_disableBatchSending)
				return;
			
			if (_records.size() == 0) {
				MPLog.debug(LOG_TAG, "No records to send.");
			} else {
				// The current map is handed off and replaced before sending, so these records
				// leave the collector whether or not the send succeeds.
				Map<String, MPBatchRecord> batchedRecords = _records;
				_records = new HashMap<String, MPBatchRecord>();

				MPBatchTransport transport = new MPBatchTransport();
				transport.sendBatch(batchedRecords);
			}
		} catch (Exception e) {
			MPLog.debug(LOG_TAG, "Failed to send batch.", e);
		} finally {
			// The interval is cast to whole seconds before being used as the delay.
			enqueueSendBatchTask((int)MPConfig.sharedInstance().getBeaconInterval());
		}
	}
	
	private void enqueueSendBatchTask(int delaySeconds) {
		_executor.schedule(new Callable<Void>() {
			public Void call() throws Exception {
				sendBatchInternal();
				return null;
			}
		}, delaySeconds, TimeUnit.SECONDS);
	}

	public boolean isDisableBatchSending() {
		return _disableBatchSending;
	}

	/**
	 * Takes effect at the next scheduled send, not on a send already running.
	 */
	public void setDisableBatchSending(boolean disableBatchSending) {
		_disableBatchSending = disableBatchSending;
	}
	
	public Map<String, MPBatchRecord> getRecords() {
		return _records;
	}

}
