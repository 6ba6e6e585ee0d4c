/*
 * Supplies the device's last known latitude and longitude as floats, returning 0 when no fix can
 * be had. A lazily created singleton picks, once at construction, the best enabled provider
 * matching fine-accuracy, low-power, no-cost criteria from the current Activity's LocationManager.
 * If no Activity, service or provider is found, the manager stays null and both getters return 0.
 * The getters query that provider for its last known location on every call rather than listening
 * for updates.
 */
package com.dalnonex.mpulse.android.demographics;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.dalnonex.mpulse.android.MPActivity;
import com.dalnonex.mpulse.android.MPLog;

public class MPGeoLocation {

	private static final String LOG_TAG = "MPDemographics";

	private static MPGeoLocation geoLocationInstance;

	private static final Object sharedLockObject = new Object();

	private LocationManager m_locationManager;

	private String m_locationProvider;

	private Location m_location;

	private MPGeoLocation() {
		setupLocationManager();
	}

	/**
	 * Only creation is locked; the instance is read after the lock is released.
	 */
	public static MPGeoLocation sharedInstance() {
		synchronized (MPGeoLocation.sharedLockObject) {
			if (MPGeoLocation.geoLocationInstance == null) {

				MPGeoLocation.geoLocationInstance = new MPGeoLocation();
			}
		}
		return geoLocationInstance;
	}

	/**
	 * Returns the last known latitude or 0 if it can not be obtained.
	 */
	public synchronized float getLatitude() {
		if (m_locationManager == null) {
			return 0;
		} else {
			// Overwrites m_location on every call; the synchronized modifier keeps the two getters
			// from interleaving on this shared field.
			m_location = m_locationManager.getLastKnownLocation(m_locationProvider);
			if (m_location != null) {
				return (float)m_location.getLatitude();
			}
			else {
				return 0;
			}
		}
	}

	/**
	 * Returns the last known longitude or 0 if it can not be obtained.
	 */
	public synchronized float getLongitude() {
		if (m_locationManager == null) {
			return 0;
		} else {
			m_location = m_locationManager.getLastKnownLocation(m_locationProvider);
			if (m_location != null) {
				return (float)m_location.getLongitude();
			}
			else {
				return 0;
			}
		}

	}

	private void setupLocationManager() {

		Activity activity = MPActivity.sharedInstance().getActivity();
		if (activity == null) {
			MPLog.info(LOG_TAG, "Activity instance not available. MPGeoLocation instance cannot function without an Activity instance.");
			return;
		}

		m_locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if(m_locationManager != null) {

			Criteria criteria = new Criteria();

			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setBearingAccuracy(Criteria.ACCURACY_LOW);
			criteria.setCostAllowed(false);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			criteria.setSpeedAccuracy(Criteria.ACCURACY_LOW);
			criteria.setSpeedRequired(false);

			// Only currently enabled providers are considered, and the choice is made once, so a
			// provider enabled later is not picked up.
			m_locationProvider = m_locationManager.getBestProvider(criteria, true);

			// A null manager is what makes both getters return 0.
			if(m_locationProvider == null)
				m_locationManager = null;
		}
	}

}
