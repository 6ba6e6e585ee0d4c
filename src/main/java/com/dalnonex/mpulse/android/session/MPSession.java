/*
 * Tracks one monitoring session as a lazily created singleton. A config-refreshed notification
 * starts or restarts it, and beacons passed to addBeacon update its last-activity time and its
 * network request totals. On each refresh, a session that is unstarted or has had no beacon within
 * the configured expiration time, in seconds, has its counters reset. If the notification carries
 * a session ID, a new session then begins and a launch beacon is sent.
 */
package com.dalnonex.mpulse.android.session;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.MPNotificationCenter;
import com.dalnonex.mpulse.android.beacons.MPAppFinishedLaunchingBeacon;
import com.dalnonex.mpulse.android.beacons.MPBeacon;
import com.dalnonex.mpulse.android.beacons.MPNetworkCallBeacon;
import com.dalnonex.mpulse.android.config.MPConfig;

import java.util.Date;

public class MPSession implements MPNotificationCenter.MPNotificationCenterObserver {

	private static MPSession sessionInstance;
	private static Object sharedLockObject = new Object();

	private Date _startTime;
	private Date _lastBeaconTime;
	private String _ID;
	private int _totalNetworkRequestDuration;
	private int _totalNetworkRequestCount;
	private boolean _started;

	private final static String LOG_TAG = "MPSession";

	/**
	 * The lock makes concurrent first calls share one instance. Because the constructor subscribes
	 * to refreshes, no refresh reaches the session before this is first called.
	 */
	public static MPSession sharedInstance() {
		synchronized (sharedLockObject) {
			if (null == sessionInstance) {
				sessionInstance = new MPSession();
			}

			return sessionInstance;
		}
	}

	private MPSession() {
		this._started = false;
		MPNotificationCenter.defaultCenter().addObserver(this, MPConfig.BOOMERANG_CONFIG_REFRESHED);
	}

	private void initWithSessionID(String ID) {
		this._ID = ID;
		this._startTime = new Date();
		this._started = true;

		MPLog.debug(LOG_TAG, "Session " + ID + " started at " + _startTime);
	}

	@Override
	public void onNotification(MPNotificationCenter.MPNotification notification) {
		// Any failure, such as missing user info, is logged and swallowed here, so the notifier is
		// not disrupted.
		try {
			// A null user-info map throws here and is caught below. A missing key yields null,
			// which leaves the session unstarted.
			String sessionID = notification.getUserInfo().get(MPConfig.SESSION_ID_KEY);
			receiveBoomerangConfigRefreshedNotification(sessionID);
		}
		catch (Exception ex) {
			MPLog.warn(LOG_TAG, "Unable to receive Config Refresh Notification. Exception occurred", ex);
		}
	}

	private void receiveBoomerangConfigRefreshedNotification(String sessionID) throws Exception {
		// The counters are cleared only here, so totals accumulate across refreshes while beacons
		// keep arriving within the expiration time.
		if (!_started || expired()) {
			MPLog.debug(LOG_TAG, "Session has expired. Resetting network request counts.");
			_started = false;
			_totalNetworkRequestCount = 0;
			_totalNetworkRequestDuration = 0;
		}

		// With a null ID the session stays unstarted, with zeroed counters, until a later refresh
		// carries an ID.
		if (!_started && sessionID != null) {
			initWithSessionID(sessionID);
			MPLog.info(LOG_TAG, "MPulse session has started.");

			MPAppFinishedLaunchingBeacon.sendBeacon();
		}
	}

	public void addBeacon(MPBeacon beacon) {
		// Every beacon type refreshes the expiry clock, but only network beacons add to the
		// totals.
		_lastBeaconTime = beacon.getTimestamp();

		if (beacon instanceof MPNetworkCallBeacon) {
			// The duration is scaled by 1000 and truncated by the cast, so 0.2505 becomes 250.
			int durationMS = (int)(beacon.getRequestDuration() * 1000);
			_totalNetworkRequestCount++;
			_totalNetworkRequestDuration += durationMS;
			MPLog.debug(LOG_TAG, "Session request count incremented to " + _totalNetworkRequestCount + ", total request time incremented to " + _totalNetworkRequestDuration);
		}
	}

	private boolean expired() throws Exception {
		double sessionExpirationTime = MPConfig.sharedInstance().getSessionExpirationTime();

		// Before any beacon, a session never counts as expired.
		if (null == _lastBeaconTime) {
			return false;
		}

		long timeSinceLastBeacon = System.currentTimeMillis() - _lastBeaconTime.getTime();
		// Integer division drops the partial second. With an expiration time of 90, an elapsed
		// 90.9 seconds counts as 90 and does not expire, while 91 seconds does.
		timeSinceLastBeacon /= 1000;

		if (timeSinceLastBeacon > sessionExpirationTime) {
			return true;
		}
		else {
			return false;
		}
	}

	public int getTotalNetworkRequestDuration() {
		return _totalNetworkRequestDuration;
	}

	public int getTotalNetworkRequestCount() {
		return _totalNetworkRequestCount;
	}

	public String getID() {
		return _ID;
	}

	public Date getStartTime() {
		return _startTime;
	}

	public Date getLastBeaconTime() {
		return _lastBeaconTime;
	}

	public boolean isStarted() {
		return _started;
	}

}
