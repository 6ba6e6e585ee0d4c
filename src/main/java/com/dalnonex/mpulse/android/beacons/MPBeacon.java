package com.dalnonex.mpulse.android.beacons;

import com.dalnonex.mpulse.android.MPulseInternal;
import com.dalnonex.mpulse.android.session.MPSession;

import java.util.Date;

/**
 * The "base" beacon class. All beacons extend MPBeacon.
 * User instantiation of MPBeacon is not recommended.
 * 
 */
public class MPBeacon {

    /** The timestamp used initially when the beacon was first instantiated  */
    private Date _timestamp;
    
    /** Whether or not the beacon was the boomerang first install beacon */
    private boolean _isFirstInstall;
    
    /** If a beacon has been added to the collector */
    private boolean _addedToCollector;
    
    /** The page group for the beacon. menu.html, article.html, etc. */
    protected String _pageGroup = "";
    
    /** An AB test bucket for the current session */
    private String _abTest;
    
    /** The current URL */
    private String _url;
    
    /** The error number of the current network call */
    private short _networkErrorCode;
    
    /** The error description if there is an error for the network call */
    private String _errorMessage;
    
    /** The total time spent on a particular network call. endTime - startTime */
    private double _requestDuration;
    
    /** The metric index configured by the user during initialization */
    protected int _metricIndex;
    
    /** The metric value configured by the user during initialization */
    protected int _metricValue;
    
    /** The timer index configured by the user during initialization */
    protected int _timerIndex;
    
    /** The timer value configured by the user during initialization */
    protected double _timerValue;

    /**
     * Initializes the {@code MPBeacon} and saves the current timestamp
     */
    public MPBeacon() {
        // Store the timestamp for the beacon
        _timestamp = new Date();

        // A new beacon always starts outside the collector. The collector side is expected to set
        // this flag.
        _addedToCollector = false;

        // Try to retrieve the viewGroup name for the beacon
        if(MPSession.sharedInstance().isStarted()) {
            // The view group is only read once a session has started. Before that the page group
            // stays empty, and subclasses may overwrite it after super().
            _pageGroup = MPulseInternal.sharedInstance().getViewGroup();
        } else {
            // Or default to empty string if a session has not been started yet.
            _pageGroup = "";
        }
    }
    
    /**
     * Retrieves the timestamp for the beacon.
     * 
     * @return Date The date the beacon was initialized
     */
    public Date getTimestamp() {
        return _timestamp;
    }
    
    /**
     * Resets the timestamp for this beacon to the current date.
     */
    public void resetTimestamp() {
        // Subclasses measure durations from this timestamp, so resetting it after a request starts
        // shortens the computed duration.
        _timestamp = new Date();
    }

    /**
     * Conveys whether or not the current beacon is an "install" beacon
     * 
     * @return bool The first install beacon state
     */
    public boolean isFirstInstall() {
        return _isFirstInstall;
    }

    /**
     * Set the flag that indicates if this is the first install of the application on this
     * device. This should be called after detection of such a condition.
     * 
     * @param isInstall <code>true</code> if the device is being detected as first use.
     */
    public void setFirstInstall(boolean isInstall) {
        _isFirstInstall = isInstall;
    }
    
    /**
     * Conveys whether or not the current beacon has been added to the collector
     * 
     * @return bool The collector state
     */
    public boolean addedToCollector() {
        return _addedToCollector;
    }
    
    /**
     * Sets whether or not the current beacon has been added to the collector
     * 
     * @param addedToCollector Boolean for addedToCollector
     */
    public void setAddedToCollector(boolean addedToCollector) {
        _addedToCollector = addedToCollector;
    }

    
    /**
     * Retrieves the page group of the beacon
     * 
     * @return String The page group title
     */
    public String getPageGroup() {
        return _pageGroup;
    }
    
    /**
     * Sets the page group of the beacon
     * 
     * @param pageGroup A string name for the page
     */
    public void setPageGroup(String pageGroup) {
        _pageGroup = pageGroup;
    }
    
    /**
     * Retrieves the A/B  test bucket id for the beacon
     * 
     * @return String The A/B test bucket ID
     */
    public String getAbTest() {
        return _abTest;
    }
    
    /**
     * Sets the A/B test bucket ID for the beacon
     * 
     * @param abTest Bucket Id
     */
    public void setAbTest(String abTest) {
        _abTest = abTest;
    }
    
    /**
     * Retrieves the URL for the current session
     * 
     * @return String The URL
     */
    public String getUrl() {
        return _url;
    }
    
    /**
     * Sets the current URL for the session
     * 
     * @param url Current URL
     */
    public void setUrl(String url) {
        _url = url;
    }
    
    /**
     * Retrieves the current network error code for the session
     * 
     * @return short The network error code 
     */
    public short getNetworkErrorCode() {
        return _networkErrorCode;
    }
    
    /**
     * Sets a network error code for the session
     * 
     * @param networkErrorCode Network error code
     */
    public void setNetworkErrorCode(short networkErrorCode) {
        _networkErrorCode = networkErrorCode;
    }
    
    /**
     * Retrieves the current system error 
     * 
     * @return String The current system error
     */
    public String getErrorMessage() {
        return _errorMessage;
    }
    
    /**
     * Set the current error
     * 
     * @param errorMessage The current error message
     */
    public void setErrorMessage(String errorMessage) {
        _errorMessage = errorMessage;
    }
    
    /**
     * Retrieves the request duration for a particular network call
     * @return double Network request duration in seconds
     */
    public double getRequestDuration() {
        return _requestDuration;
    }
    
    /**
     * Stores the request duration for a particular network call
     * 
     * @param requestDuration The duration of the network call in seconds
     */
    public void setRequestDuration(double requestDuration) {
        // Callers in this package pass seconds computed from millisecond differences, for example
        // 1500 ms becomes 1.5.
        _requestDuration = requestDuration;
    }
    
    /**
     * Retrieve the metric index at time of initialization
     * 
     * @return int The index of the specific metric
     */
    public int getMetricIndex() {
        return _metricIndex;
    }
    
    /**
     * Sets the metric index at time of initialization
     * 
     * @param metricIndex The index of the specific metric
     */
    public void setMetricIndex(int metricIndex) {
        _metricIndex = metricIndex;
    }
    
    /**
     * Retrieve the metric value at time of initialization
     * 
     * @return int The value of the specific metric
     */
    public int getMetricValue() {
        return _metricValue;
    }

    /**
     * Sets the metric value
     * 
     * @param metricValue The value of the specific metric
     */
    public void setMetricValue(int metricValue) {
        _metricValue = metricValue;
    }
    
    /**
     * Retrieve the timer index at time of initialization
     * 
     * @return int Returns the index of the specific timer
     */
    public int getTimerIndex() {
        return _timerIndex;
    }
    
    /**
     * Set the timer index
     * 
     * @param timerIndex Set the index of the specific timer
     */
    public void setTimerIndex(int timerIndex) {
        _timerIndex = timerIndex;
    }
    
    /**
     * Fetch the current value of a specific timer
     * 
     * @return double Returns a value for a specific timer's elapsed time
     */
    public double getTimerValue() {
        return _timerValue;
    }
    
    /**
     * Set the value of a timer
     * 
     * @param timerValue The total time elapsed for a specific timer
     */
    public void setTimerValue(double timerValue) {
        _timerValue = timerValue;
    }
}
