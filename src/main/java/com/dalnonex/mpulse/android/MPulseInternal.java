/*
 * Implements the public MPulse API on top of the MPConfig and MPSession singletons.
 * initializeWithAPIKey stores the server URL and then the API key, and setAPIKey queues a config
 * rebuild and refresh on a single background thread. Timer, metric and dimension calls do nothing
 * until the session reports it has started. Timers are kept in a map under generated keys until
 * they are stopped or cancelled, and dimension values go into a ten-slot array indexed by the
 * touch config. Most public methods catch exceptions and log them instead of throwing.
 */
package com.dalnonex.mpulse.android;

import android.view.View;

import com.dalnonex.mpulse.android.beacons.MPMetricBeacon;
import com.dalnonex.mpulse.android.beacons.MPTimerBeacon;
import com.dalnonex.mpulse.android.config.MPConfig;
import com.dalnonex.mpulse.android.config.MPTouchConfig;
import com.dalnonex.mpulse.android.config.MPTouchDimension;
import com.dalnonex.mpulse.android.session.MPSession;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MPulseInternal extends MPulsePrivate
{
	public static final String MPULSE_BUILD_VERSION_NUMBER = "";
	
    /**
     * Serializes setAPIKey so concurrent calls store their key and queue their refresh one at a
     * time.
     */
    protected Object _initializeLockObject = new Object();
    private String _viewGroup;

    private static final String LOG_TAG = "MPulseInternal";
    
    /**
     * One slot per custom dimension index; getDimensionFromConfig only hands out indexes below 10,
     * so writes stay inside the array.
     */
    private String[] _customDimensions = new String[10];
    // Dictionary that stores the custom start timers. Once a timer is stopped, we remove the reference from this dictionary.
    private Map<String, MPTimerBeacon> _customTimerDictionary;
    
    static {
    	// Runs once when the class is loaded, so these lines are logged before the first instance
    	// exists.
    	MPLog.info(LOG_TAG, "DALNONEX mPulse Mobile Build : " + MPULSE_BUILD_VERSION_NUMBER);

    	MPLog.info(LOG_TAG, "DALNONEX MPulse version " + MPULSE_VERSION + " initializing...");
    				
    	MPLog.info(LOG_TAG, "DALNONEX MPulse initialized.");
    }
    
    MPulseInternal()
    {

        _customTimerDictionary = new HashMap<String, MPTimerBeacon>();
        // An empty string, not null, marks that no view group is set; resetViewGroup restores this
        // value.
        _viewGroup = "";

    } 
    
    // ------------------------------------------------------------------------ 
    // 
    // Initialization and Defaults 
    //
    // ------------------------------------------------------------------------
    public static MPulse initializeWithAPIKey(String APIKey, URL serverURL){
    	MPulseInternal.sharedInstance();
    	
        try
        { 
            MPConfig config = MPConfig.sharedInstance();
            
            // The URL is stored before setAPIKey queues its config work, so that work runs with
            // the new URL already in place.
            config.setMPulseServerURL(serverURL);

            mPulseInstance.setAPIKey(APIKey);
        }
        catch (Exception ex)
        {
            MPLog.warn(LOG_TAG, "Unable to initialize mPulse Mobile with API Key. Exception occurred.", ex);
        }
        return mPulseInstance;
    }

    protected boolean isInstanceInitialized() 
    {
         // Timer, metric and dimension calls use this as their gate: until the session reports it
         // has started, they return without recording anything.
         return MPSession.sharedInstance().isStarted();
    }

    @Override
    public String getViewGroup() {
        return _viewGroup;
    }
    
    /**
     * Returns the array itself, so callers see later dimension changes, and writes to it change
     * the stored values.
     */
    public String[] getCustomDimensions() {
        return _customDimensions;
    }

    @Override
    public void setViewGroup(String viewGroup)
    {
         _viewGroup = viewGroup;
    }

    @Override
    public void resetViewGroup() {
        _viewGroup = "";
    }

    public static void setMPulseId(View viewComponent, String mPulseId)
    {
    }
    
    @Override
    public void enable()
    {
        try
        {
            MPConfig config = MPConfig.sharedInstance();
            // Not gated by isInstanceInitialized, so beacons can be switched on or off before the
            // session starts.
            config.setUserEnabledBeacons(true);
            
        }
        catch (Exception ex)
        {
            MPLog.warn(LOG_TAG, "Unable to enable mPulse Mobile. Exception occurred.", ex);
        }
    }
    
    @Override
    public void disable()
    {
            try
            {
                MPConfig config = MPConfig.sharedInstance();
                config.setUserEnabledBeacons(false);                
            }
            catch (Exception ex)
            {
                MPLog.warn(LOG_TAG, "Unable to disable mPulse Mobile. Exception occurred.", ex);
            }
    }
    
    @Override
    public String startTimer(String timerName)
    {
    	try {
    		if(!isInstanceInitialized()) {
    			// An empty key means the session had not started; null is returned only when an
    			// exception was caught.
    			return "";
    		}
    		MPTimerBeacon timerBeacon = new MPTimerBeacon(timerName);
    		// A random UUID keeps keys distinct for timers that share a name: two "checkout"
    		// timers get "checkout-" followed by different UUIDs.
    		String timerKey = timerName + "-" + UUID.randomUUID();
    		MPLog.debug(LOG_TAG, "TimerKey " + timerKey);
    		_customTimerDictionary.put(timerKey, timerBeacon);
    		return timerKey;
        }
        catch (Exception ex)
        {
            MPLog.warn(LOG_TAG, "Unable to start Timer. Exception occurred.", ex);
        }
        return null;
    }
    
    @Override
    public void cancelTimer(String timerID)
    {
        try
        {
            if(!isInstanceInitialized()) {
                return;
            }
            // Drops the timer without calling endTimer, unlike stopTimer; an unknown key is a
            // no-op.
            _customTimerDictionary.remove(timerID);
            
        }
        catch (Exception ex)
        {
            MPLog.warn(LOG_TAG, "Unable to cancel Timer. Exception occurred.", ex);
        }
    }
    
    @Override
    public void stopTimer(String timerID)
    {
        try
        {
            if(!isInstanceInitialized()) return;
            MPTimerBeacon activeTimerBeacon = _customTimerDictionary.get(timerID);
            // A missing key (never started, already stopped or cancelled) is ignored; otherwise
            // the timer is ended before its entry is removed.
            if(activeTimerBeacon != null) {
                activeTimerBeacon.endTimer();
                _customTimerDictionary.remove(timerID);
            }
        
        }
        catch (Exception ex)
        {
            MPLog.warn(LOG_TAG, "Unable to stop Timer. Exception occurred.", ex);
        }
    }


    
    @Override
    public void sendTimer(String timerName, long timerValue)
    {
            try
            {
                // The beacon below is not kept in the timer map, unlike startTimer's; for example,
                // 2500 ms is passed on as 2.5.
                if(!isInstanceInitialized()) return;

                // Timer value is given in milliseconds; the beacon takes seconds
                new MPTimerBeacon(timerName, timerValue/1000.0);
                        
            }
            catch (Exception ex)
            {
                MPLog.warn(LOG_TAG, "Unable to send Timer. Exception occurred.", ex);
            }
    }
    
    @Override
    public void sendMetric(String metricName, Number metricValue)
    {
        try
        {
            if(!isInstanceInitialized()) return;

            new MPMetricBeacon(metricName, metricValue);
        }
        catch (Exception ex)
        {
            MPLog.warn(LOG_TAG, "Unable to send metric. Exception occurred.", ex);
        }
    }

      
    @Override
    public void setDimension(String dimensionName, String dimensionValue)
    {
        try
        {
            if(!isInstanceInitialized()) {
                return;
            }

            MPTouchDimension dimension = getDimensionFromConfig(dimensionName);
            if(dimension != null) {
                // For example, a config dimension "region" with index 3 makes
                // setDimension("region", "EU") write "EU" to slot 3; names absent from the config
                // are ignored.
                _customDimensions[dimension.getIndex()] = dimensionValue;
            }
        }
        catch (Exception ex)
        {
            MPLog.warn(LOG_TAG, "Unable to set Dimension. Exception occurred.", ex);
        }
    }
    
    @Override
    public void resetDimension(String dimensionName)
    {
        try
        {
            if(!isInstanceInitialized()) {
                return;
            }

            MPTouchDimension dimension = getDimensionFromConfig(dimensionName);
            if(dimension != null) {
                _customDimensions[dimension.getIndex()] = "";
            }
        }
        catch (Exception ex)
        {
            MPLog.warn(LOG_TAG, "Unable to reset Dimension. Exception occurred.", ex);
        }
    }
    
    private MPTouchDimension getDimensionFromConfig(String dimensionName) throws Exception {
        MPConfig config = MPConfig.sharedInstance();
        MPTouchConfig touchConfig = config.getTouchConfig();
        if(touchConfig != null) {
            for (MPTouchDimension dimension : touchConfig.getTouchDimensions()) {
                // Returns the first name match whose index is below 10; a null touch config or no
                // match yields null, which callers treat as nothing to do.
                if (dimension.getName().equals(dimensionName) && dimension.getIndex() < 10) {
                    return dimension;
                }
            }
        }
        return null;
    }
    
    
    // ------------------------------------------------------------------------ 
    // 
    // Getters/Setters
    //
    // ------------------------------------------------------------------------
    public String getAPIKey()
    {
        try
        { 
            MPConfig config = MPConfig.sharedInstance();
            return config.getAPIKey();
        }
        catch (Exception ex)
        {
            MPLog.warn(LOG_TAG, "Unable to get API Key. Exception occurred.", ex);
        }
        return null;
    }
   
    public void setAPIKey(String APIKey)
    {
        try
        { 
            synchronized (_initializeLockObject)
            {
                // Called for its effect only; the returned session is discarded.
                MPSession.sharedInstance();
                
                final MPConfig config = MPConfig.sharedInstance();
                config.setAPIKey(APIKey);
                
                // The config refresh runs off the caller's thread; with a one-thread pool, queued
                // refreshes run one after another in submission order.
                threadExecutionScheduler.submit(new Runnable() {
        
                     public void run() {
                        try {
                            // The request URL is rebuilt from the new key before the refresh, and
                            // any failure here is only logged on the worker thread.
                            config.buildConfigRequestURL();
                            config.refresh();
                        } catch(Exception ex) {
                            MPLog.warn(LOG_TAG, "Unable to refresh Config.", ex);
                        }
                     }
                });
            }
        }
        catch (Exception ex)
        {
            MPLog.warn(LOG_TAG, "Unable to set API Key. Exception occurred.", ex);
        }
    }
    /**
     * This initializer runs as each instance is constructed; its one worker thread serves all
     * setAPIKey calls on that instance.
     */
    ExecutorService threadExecutionScheduler = Executors.newFixedThreadPool(1);
    
    public URL getServerURL()
    {
        try
        {
            MPConfig config = MPConfig.sharedInstance();
            return config.getMPulseServerURL();
        }
        catch (Exception ex)
        {
            MPLog.warn(LOG_TAG, "Unable to get Server URL. Exception occurred.", ex);
        }
        return null;
    }
    
}
