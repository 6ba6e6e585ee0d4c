/*
 * Merges beacons that share a minute timestamp, page group, A/B test, URL and network error code
 * into one aggregate. The full constructor snapshots the shared custom dimensions and builds the
 * lookup key, and the collector then calls addBeacon once per matching beacon. Each beacon raises
 * the totals and feeds a request-duration timer, per-index custom timers and per-index summed
 * metrics, all created lazily on first use. The getters expose these values, with custom timers
 * and dimensions turned into dense lists.
 */
package com.dalnonex.mpulse.android.collection;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.MPulseInternal;
import com.dalnonex.mpulse.android.beacons.MPBeacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPBatchRecord {
	
	private String     _key;
	private long       _timestamp;
	private String     _pageGroup;
	private String     _abTest;
	private String     _url;
	private short      _networkErrorCode;

	private int        _totalBeacons;
	private int        _totalCrashes;
	private int        _totalInstalls;

	private MPTimerData _networkRequestTimer;
	private MPTimerData _dnsTimer;
	private MPTimerData _tcpHandshakeTimer;
	private MPTimerData _sslHandshakeTimer;
	private MPTimerData _timeToFirstByteTimer;
	private MPTimerData _timeToLastByteTimer;

	private MPNumberDictionary _customMetrics;
	private Map<Integer, MPTimerData> _customTimers;
	private int                       _maxCustomTimerIndex;
	/**
	 * Starts as ten nulls; only the full constructor replaces it, so a record from the no-argument
	 * constructor reports ten empty dimensions.
	 */
	private String[] _customDimensions = new String[10];

	private static final String LOG_TAG = "MPBatchRecord";

	public MPBatchRecord(long timestamp, String pageGroup, String abTest, String url, short networkErrorCode) {
		_timestamp = timestamp;
		_pageGroup = pageGroup;
		_abTest = abTest;
		_url = url;
		_networkErrorCode = networkErrorCode;
		
		MPulseInternal mpulse = (MPulseInternal)MPulseInternal.sharedInstance();
		// The array is cloned so that later changes to the returned dimension array do not alter
		// what this record reports.
		_customDimensions = mpulse.getCustomDimensions().clone();
		
		generateKey();
	}

	/**
	 * Leaves the key null and every field at its default, since generateKey is never called.
	 */
	public MPBatchRecord() { }
	
	private void generateKey() {
		// Fields are joined with no separator and nulls print as "null", e.g. timestamp 60000,
		// page group "home", null A/B test, null URL and error 0 give "60000homenullnull0".
		_key = String.valueOf(_timestamp) + _pageGroup + _abTest + _url + _networkErrorCode;
	}
	

	public String getKey() { return _key; }

	public long getTimestamp() { return _timestamp; }
	public String getPageGroup() {
		return _pageGroup;
	}
	public String getAbTest() {
		return _abTest;
	}
	public String getUrl() {
		return _url;
	}
	public short getNetworkErrorCode() {
		return _networkErrorCode;
	}

	public int getTotalBeacons() {
		return _totalBeacons;
	}
	public int getTotalCrashes() {
		return _totalCrashes;
	}
	public int getTotalInstalls() {
		return _totalInstalls;
	}

	public MPTimerData getNetworkRequestTimer() {
		return _networkRequestTimer;
	}

	public MPTimerData getDnsTimer() {
		return _dnsTimer;
	}

	public MPTimerData getTcpHandshakeTimer() {
		return _tcpHandshakeTimer;
	}

	public MPTimerData getSslHandshakeTimer() {
		return _sslHandshakeTimer;
	}

	public MPTimerData getTimeToFirstByteTimer() {
		return _timeToFirstByteTimer;
	}

	public MPTimerData getTimeToLastByteTimer() {
		return _timeToLastByteTimer;
	}

	/**
	 * Every beacon raises the beacon total, even when it carries no duration, timer or metric
	 * value.
	 */
	public void addBeacon(MPBeacon beacon) {
		_totalBeacons++;

		if (beacon.isFirstInstall())
			_totalInstalls++;

		// Durations of zero or less leave the request timer untouched, and the timer stays null
		// until the first positive one.
		if (beacon.getRequestDuration() > 0.0f) {
			if (_networkRequestTimer == null) {
				_networkRequestTimer = new MPTimerData();
			}

			_networkRequestTimer.addBeacon(beacon.getRequestDuration());
			MPLog.debug(LOG_TAG, "New timer data: " + _networkRequestTimer);
		}
		
		if (beacon.getTimerValue() > 0.0f) {
			if (_customTimers == null)
				_customTimers = new HashMap<Integer, MPTimerData>();

			Integer timerKey = beacon.getTimerIndex();
			MPTimerData timerData = _customTimers.get(timerKey);

			if (timerData == null) {
				timerData = new MPTimerData();
				_customTimers.put(timerKey, timerData);
			}

			timerData.addBeacon(beacon.getTimerValue());
			MPLog.debug(LOG_TAG, "New timer data: " + timerData);

			// Tracks the highest index seen so getCustomTimers can return a dense list without
			// scanning the map keys.
			if (beacon.getTimerIndex() > _maxCustomTimerIndex)
				_maxCustomTimerIndex = beacon.getTimerIndex();
		}
		
		// Only positive metric values are recorded, and they are summed per metric index.
		if (beacon.getMetricValue() > 0) {
			if (_customMetrics == null)
				_customMetrics = new MPNumberDictionary();

			_customMetrics.incrementBucket(beacon.getMetricIndex(), beacon.getMetricValue());
		}
	}

	public boolean hasCustomTimers() {
		return (_customTimers != null && _customTimers.size() > 0);
	}

	/**
	 * Returns null when there are no timers; otherwise the list has maxIndex + 1 entries, so
	 * timers at indexes 0 and 2 give three entries with an empty MPTimerData at index 1.
	 */
	public List<MPTimerData> getCustomTimers() {
		if (!hasCustomTimers())
			return null;

		List<MPTimerData> timers = new ArrayList<MPTimerData>(_maxCustomTimerIndex + 1);

		for (int i = 0; i <= _maxCustomTimerIndex; i++) {
			Integer timerKey = Integer.valueOf(i);
			MPTimerData timerData = _customTimers.get(timerKey);

			if (timerData == null)
				timerData = new MPTimerData();

			timers.add(timerData); 
		}

		return timers;
	}

	public boolean hasCustomMetrics() {
		return (_customMetrics != null && _customMetrics.size() > 0);
	}

	/**
	 * Callers must check hasCustomMetrics first, because _customMetrics is null until a positive
	 * metric arrives and this dereferences it directly.
	 */
	public List<Integer> getCustomMetrics() {
		return _customMetrics.asList();
	}
	
	/**
	 * Null slots become empty strings, and the list is as long as the dimension array, ten with
	 * the no-argument constructor.
	 */
	public List<String> getCustomDimensions() {
		List<String> dimensions = new ArrayList<String>(10);
		
		for (String dim : _customDimensions) {
			dimensions.add((dim != null) ? dim
                         : "");
		}
		
		return dimensions;
	}

}
