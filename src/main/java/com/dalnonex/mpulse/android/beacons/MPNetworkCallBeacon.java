package com.dalnonex.mpulse.android.beacons;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.collection.MPBeaconCollector;

import java.net.URL;
import java.util.Date;

/**
 * Object model for a network call beacon.
 */
public class MPNetworkCallBeacon extends MPBeacon {
	private static final String LOG_TAG = "MPNetworkCallBeacon";

	/** The end time of the network call */
	private Date _endTime;

	/** Content size of the network call */
	private long _contentSize;

	/**
	 * Initializes a network call beacon for a given URL. The request start time is the beacon's timestamp.
	 * 
	 * @param url
	 *            The URL for a given network call
	 */
	public MPNetworkCallBeacon(URL url) {
		super();
		// The start time is the beacon's own timestamp, taken in super(). A null url throws here.
		setUrl(url.toExternalForm());
		setNetworkErrorCode((short) 0);
		setErrorMessage("");

		MPLog.debug(LOG_TAG, "Initialized network beacon: " + this);
	}

	/**
	 * Completes the current network call beacon. Automatically adds the network
	 * call beacon to the beacon collector
	 * 
	 * @param contentSize
	 *            Integer value in bytes for the content size of the given network call
	 */
	public void endRequestWithBytes(int contentSize) {
		_endTime = new Date();

		// contentSize is only stored on this beacon, and no getter exposes it.
		_contentSize = contentSize;

		// Set request duration
		setRequestDuration((_endTime.getTime() - getTimestamp().getTime()) / 1000d); // Returns total time in seconds

		MPLog.debug(LOG_TAG, "Adding \"success\" network beacon to BatchRecord: [URL=" + getUrl() + ", contentSize="
				+ _contentSize + ", requestDuration=" + getRequestDuration() + "]");

		// Add beacon to collector
		MPBeaconCollector.sharedInstance().addBeacon(this);
	}

	/**
	 * Using the error code and a description of the error, this adds a network error to the beacon collector.
	 * 
	 * @param errorCode
	 *            The error number for a network call
	 * @param errorMessage
	 *            The error message provided during a set errorMessage call
	 */
	public void setNetworkError(short errorCode, String errorMessage) {
		// Ending a request with an error also queues the beacon. Calling both end methods would
		// queue it twice.
		_endTime = new Date();

		setNetworkErrorCode(errorCode);
		setErrorMessage(errorMessage);

		// Set request duration
		setRequestDuration((_endTime.getTime() - getTimestamp().getTime()) / 1000d); // Returns total time in seconds
		
		MPLog.debug(LOG_TAG, "Adding \"failure\" network beacon to BatchRecord: [URL=" + getUrl()
				+ ", networkErrorCode=" + getNetworkErrorCode() + ", errorMessage=" + getErrorMessage() + "]");
		
		// Add beacon to collector
		MPBeaconCollector.sharedInstance().addBeacon(this);
    }

    @Override
    public String toString() {
        return "[NetworkCallBeacon: URL=" + this.getUrl() + "]";
    }
}
