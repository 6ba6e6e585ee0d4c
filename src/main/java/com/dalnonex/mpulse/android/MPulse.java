package com.dalnonex.mpulse.android;

import java.net.URL;

/**
 * Public facade; the only concrete instance is MPulseInternal, created lazily and shared under
 * sharedLockObject.
 */
public abstract class MPulse
{
	
	public static final String MPULSE_VERSION = "0.9.1345648489";
	public static final String DEFAULT_MPULSE_SERVER_URL = "https://c.go-mpulse.net/api/config.json";
	
    protected static Object sharedLockObject = new Object();
    protected static MPulseInternal mPulseInstance = null;
    private static final String LOG_TAG = "MPulse";
	    
    public static MPulse sharedInstance() {
        synchronized(sharedLockObject) {
            if (mPulseInstance == null) 
            { 
            	mPulseInstance = new MPulseInternal();
            }
        }
        // Read outside the lock; the field is only ever set from null to an instance, so this is
        // non-null.
        return mPulseInstance; 
    }
    

    /**
     * Initializes mPulse Mobile with the Adaptive Application API key.
     * 
     * @param APIKey Adaptive Application Key that is used to track the domain. 
     *         This key identifies the application on server side amongst multiple other domains 
     *         available to track.
     */
    public static MPulse initializeWithAPIKey(String APIKey){
     
    	// Ensures mPulseInstance exists, so the fallback return below is never null.
    	sharedInstance();
    	
    	try {
    	   // Any failure, including a bad URL, is logged and the uninitialized instance is still
    	   // returned.
    	   return MPulseInternal.initializeWithAPIKey(APIKey, new URL(MPulseInternal.DEFAULT_MPULSE_SERVER_URL));
       } catch(Exception ex) {
    	   MPLog.warn(LOG_TAG, "Unable to initialize mPulse Mobile with API Key. Exception occurred.", ex);
       }
    	
       return mPulseInstance;
    }
    
    /**
     * Enables mPulse Mobile beacons.
     */
    public abstract void enable();

	    
    /**
     * Disables mPulse Mobile beacons.
     */
    public abstract void disable();

	    
    /**
     * Starts a custom timer and returns its key, used later to stop or cancel it.
     * 
     * @param timerName Name of the timer as called in mPulse Mobile life cycle
     * @return Unique key of the custom timer to stop at later point
     */
    public abstract String startTimer(String timerName);
    
    
    /**
     * Stops the custom timer and removes the reference from collection.
     * 
     * @param timerID Unique key of the Custom Timer
     */
    public abstract void stopTimer(String timerID);
    
    
    /**
     * Cancels the custom timer and removes the reference from collection.
     * 
     * @param timerID Unique key of the Custom timer
     */
    public abstract void cancelTimer(String timerID);

	    
    /**
     * Sends the custom timer beacon over server
     * 
     * @param timerName Name of the timer as called in mPulse Mobile life cycle. 
     * @param timerValue Value of the custom timer in milliseconds. 
     */
    public abstract void sendTimer(String timerName, long timerValue);

	
    /**
     * Sends the custom metric over server
     * 
     * @param metricName Name of the metric as per the convention
     * @param metricValue Value corresponding to metric
     */
    public abstract void sendMetric(String metricName, Number metricValue);

	
    /**
     * Sets the custom dimension
     * 
     * @param dimensionName Name of the dimension
     * @param dimensionValue Value of the dimension
     */
    public abstract void setDimension(String dimensionName, String dimensionValue);


    /**
     * Clears the value of a dimension set previously.
     * 
     * @param dimensionName Name of the dimension
     */
    public abstract void resetDimension(String dimensionName);


    /**
     * Returns currently active view group.
     * 
     * @return the current view group name.
     */
    public abstract String getViewGroup();

	
    /**
     * Sets active view group to the specified view group name.
     * 
     * @param viewGroupName Specifies the name/key for the view group that you wish to set as active.
     */
    public abstract void setViewGroup(String viewGroupName);


    /**
     * Resets active view group to none.
     */
    public abstract void resetViewGroup();


}
