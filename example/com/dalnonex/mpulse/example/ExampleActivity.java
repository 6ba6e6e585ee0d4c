package com.dalnonex.mpulse.example;

import android.app.Activity;
import android.os.Bundle;

import com.dalnonex.mpulse.android.MPulse;
import com.dalnonex.mpulse.android.MPulseInternal;

import java.io.InputStream;
import java.net.URL;

/**
 * The host app's part: an Activity outside the SDK's packages, so that the SDK's aspects weave
 * into it. It starts mPulse against the config server named in its Intent and, once the session
 * has started, measures a checkout.
 */
public class ExampleActivity extends Activity {
	public static final String EXTRA_CONFIG_URL = "config_url";
	public static final String API_KEY = "EXAMPLE-API-KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// A missing extra gives new URL(null), which throws; any failure here, in parsing or
			// in starting, ends the Activity's creation.
			MPulseInternal.initializeWithAPIKey(API_KEY, new URL(getIntent().getStringExtra(EXTRA_CONFIG_URL)));
		} catch (Exception ex) {
			throw new IllegalStateException("Config URL missing", ex);
		}
	}

	/**
	 * Times a checkout in the "Cart" view group, on the "gold" plan, reading one item on the way.
	 */
	public void checkout(URL itemURL) throws Exception {
		MPulse mPulse = MPulse.sharedInstance();
		mPulse.setViewGroup("Cart");
		mPulse.setDimension("Plan", "gold");

		String timerKey = mPulse.startTimer("Checkout");
		// The item is read to its end inside the timer, so the network call falls between start
		// and stop.
		InputStream item = itemURL.openStream();
		while (item.read() >= 0) {
		}
		item.close();
		mPulse.sendMetric("ItemsInCart", 3);
		mPulse.stopTimer(timerKey);
	}
}
