/*
 * Lazily created singleton touch handler that subscribes to config-refreshed notifications and
 * records each one by setting a flag. A new instance holds a default touch config and a
 * single-thread scheduled executor, and its constructor calls scan after subscribing.
 */
package com.dalnonex.mpulse.android.touchhandler;

import com.dalnonex.mpulse.android.MPNotificationCenter;
import com.dalnonex.mpulse.android.config.MPConfig;
import com.dalnonex.mpulse.android.config.MPTouchConfig;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class MPTouchHandlerThread extends MPAbstractTouchHandlerThread implements MPNotificationCenter.MPNotificationCenterObserver {

	private final static String LOG_TAG = "MPTouchHandlerThread";
	private MPTouchConfig touchConfig;
	private boolean hasConfigChanged;
	private ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor();

	private static MPAbstractTouchHandlerThread configInstance;
	private static Object sharedLockObject = new Object();

	/**
	 * Creation happens under the lock so concurrent first calls build one instance, and that
	 * construction is what registers the observer.
	 */
	public static MPAbstractTouchHandlerThread sharedInstance() {
		synchronized (sharedLockObject) {
			if (configInstance == null) {
				configInstance = new MPTouchHandlerThread();
			}
		}

		return configInstance;
	}

	private MPTouchHandlerThread() {
		MPNotificationCenter.defaultCenter().addObserver(this, MPConfig.BOOMERANG_CONFIG_REFRESHED);
		touchConfig = new MPTouchConfig();
		hasConfigChanged = false;

		scan();
	}

	private void scan() {

	}

	@Override
	public void onNotification(MPNotificationCenter.MPNotification notification) {
		// The notification's contents are not read. Any notification delivered here sets the flag.
		receiveBoomerangConfigRefreshedNotification();
	}

	private void receiveBoomerangConfigRefreshedNotification() {
		hasConfigChanged = true;
	}

}
