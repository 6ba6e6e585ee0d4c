package com.dalnonex.mpulse.android.config;

import com.dalnonex.mpulse.android.MPLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MPTouchConfig class holds the page groups, metrics, timers and dimensions from config.js
 */
public class MPTouchConfig {
	// Member Variables
	private List<MPTouchPageGroup> _pageGroups;
	private List<MPTouchMetric> _metrics;
	private List<MPTouchTimer> _timers;
	private List<MPTouchDimension> _dimensions;
	
	// Log tag
	private static final String LOG_TAG = "MPTouchConfig";
	
	/**
	 * Create a empty MPTouchConfig
	 */
	public MPTouchConfig() {
		_pageGroups = new ArrayList<MPTouchPageGroup>();
		_metrics = new ArrayList<MPTouchMetric>();
		_timers = new ArrayList<MPTouchTimer>();
		_dimensions = new ArrayList<MPTouchDimension>();
	}
	
	/**
	 * Initializes a MPTouchConfig from the specified JSON data
	 *
	 * @param jsonDataString The JSON data to initialize the MPTouchConfig
	 */
	public MPTouchConfig(String jsonDataString) {
		// On null input or a JSON error all four lists stay empty.
		this();
		initWithJson(jsonDataString);
	}
	
	/**
	 * Initialize a MPTouchConfig with JSON data
	 *
	 * @param jsonDataString	The JSON data to initialize the MPTouchConfig.
	 */
	public void initWithJson(String jsonDataString) {
		if (jsonDataString == null)
			return;
		
		// Use temp storage initially in case an exception
		// occurs in the middle of processing
		List<MPTouchPageGroup> tempPageGroups = new ArrayList<MPTouchPageGroup>();
		List<MPTouchMetric> tempMetrics = new ArrayList<MPTouchMetric>();
		List<MPTouchTimer> tempTimers  = new ArrayList<MPTouchTimer>();
		List<MPTouchDimension> tempDimensions = new ArrayList<MPTouchDimension>();
		
		try {
			JSONObject jsonData = new JSONObject(jsonDataString);
			
			// Set up PageGroups
			JSONArray jsonArray = jsonData.getJSONArray("pageGroups");
			for (int i = 0; i < jsonArray.length(); ++i) {
				MPTouchPageGroup pageGroupInstance = new MPTouchPageGroup(jsonArray.getString(i));
			    tempPageGroups.add(pageGroupInstance);
			}
			
			// Set up CustomMetrics
			jsonArray = jsonData.getJSONArray("customMetrics");
			for (int i = 0; i < jsonArray.length(); ++i) {
				MPTouchMetric metricInstance = new MPTouchMetric(jsonArray.getString(i));
			    tempMetrics.add(metricInstance);
			}
			
			// Set up CustomTimers
			jsonArray = jsonData.getJSONArray("customTimers");
			for (int i = 0; i < jsonArray.length(); ++i) {
				MPTouchTimer timerInstance = new MPTouchTimer(jsonArray.getString(i));
			    tempTimers.add(timerInstance);
			}
			
			// Set up CustomDimensions
			jsonArray = jsonData.getJSONArray("customDimensions");
			for (int i = 0; i < jsonArray.length(); ++i) {
			    MPTouchDimension dimensionInstance = new MPTouchDimension(jsonArray.getString(i));
			    tempDimensions.add(dimensionInstance);
			}
			
		} catch (JSONException e) {
			MPLog.warn(LOG_TAG, "JSONException from initWithJson", e);
			return;
		}
		
		// The lists are assigned only after every array parsed, so a failure never leaves this
		// config half updated.
		_pageGroups = tempPageGroups;
		_metrics = tempMetrics;
		_timers = tempTimers;
		_dimensions = tempDimensions;
	}
	
	/**
	 * A method to deeply-copy the Touch Configuration into this
         * MPTouchConfig object
	 * 
	 * Any old Touch definitions that match a new touch def will have
	 * the injection/sending state copied to the new objects
	 *
	 * @param config	The MPTouchConfig to be deep-copied
	 */
	public void deepCopy(MPTouchConfig config) {
		// The input lists are copied, so adding or removing items later does not affect the source
		// config. The elements themselves are shared with it, and they are changed in place below.
		List<MPTouchPageGroup> inputPageGroups = new ArrayList<MPTouchPageGroup>(config.getTouchPageGroups());
		
		// Go through the new PageGroups from the input touchConfig
		// object and see if any equal PageGroups from the old object
		for (MPTouchPageGroup pageGroup : inputPageGroups) {
			
			// Go through the old list of PageGroups and see if we
			// can find a matching PageGroup
			for (MPTouchPageGroup oldPageGroup : _pageGroups) {
				
				// If we find a matching old PageGroup, copy over the
				// injection/sent state
				if (pageGroup.isEqualToPageGroup(oldPageGroup)) {
					pageGroup.setHasResponderInjected(oldPageGroup.hasResponderInjected());
					// PageGroups carry over their page-group value in place of a beacon-sent flag.
					pageGroup.setPageGroupValue(oldPageGroup.getPageGroupValue());
				}
			}
		}
		
		// Switch over the tracked PageGroup object from the
		// old storage to the new
		_pageGroups = inputPageGroups;
		
		
		// Go through the new CustomMetrics from the input touchConfig
		// object and see if any equal CustomMetrics from the old object
		List<MPTouchMetric> inputMetrics = new ArrayList<MPTouchMetric>(config.getTouchMetrics());

		for (MPTouchMetric metric : inputMetrics) {
			// Go through the old list of Custom Metrics and see if we
			// can find a matching Custom Metric
			for (MPTouchMetric oldMetric : _metrics) {

				// If we find a matching old Metric, copy over the
				// injection/sent state
				if (metric.isEqualToMetric(oldMetric)) {
					metric.setHasResponderInjected(oldMetric.hasResponderInjected());
					metric.setBeaconSent(oldMetric.getBeaconSent());
				}
			}
		}

		// Switch over the tracked Metric objects from the
		// old storage to the new
		_metrics = inputMetrics;
		
		
		// Go through the new CustomTimers from the input touchConfig
		// object and see if any equal Timers from the old object
		List<MPTouchTimer> inputTimers = new ArrayList<MPTouchTimer>(config.getTouchTimers());
		 
		for (MPTouchTimer timer : inputTimers) {

			// Go through the old list of Timers and see if we
			// can find a matching Timer
			for (MPTouchTimer oldTimer : _timers) {

				// If we find a matching old timer, copy over the
				// injection state
				if (timer.isEqualToTimer(oldTimer)) {
					timer.setHasStartTimerResponderInjected(oldTimer.hasStartTimerResponderInjected());
					timer.setHasEndTimerResponderInjected(oldTimer.hasEndTimerResponderInjected());
					
					// If there is an old Beacon object, keep
					// the old reference
					if (oldTimer.getBeacon() != null) {
						timer.setBeacon(oldTimer.getBeacon());
					}
				}
			}
		}
		
		// Switch over the tracked Timer objects from the
		// old storage to the new
		_timers = inputTimers;
		
		
		// Go through the new CustomDimension from the input touchConfig
		// object and see if any equal CustomDimensions from the old object
		List<MPTouchDimension> inputDimensions = new ArrayList<MPTouchDimension>(config.getTouchDimensions());
		
		for (MPTouchDimension dimension : inputDimensions) {

			// Go through the old list of Dimensions and see if we
			// can find a matching Dimension
			for (MPTouchDimension oldDimension: _dimensions) {
				
				// If we find a matching old CustomDimension, copy over the
				// injection/sent state
				if (dimension.isEqualToDimension(oldDimension)) {
					dimension.setHasResponderInjected(oldDimension.hasResponderInjected());
					dimension.setBeaconSent(oldDimension.getBeaconSent());
				}
			}
		}
		
		// Switch over the tracked CustomDimensions objects from the
		// old storage to the new
		_dimensions = inputDimensions;
	}
	
	/**
	 * Returns a debug-friendly String version of this MPTouchConfig.
	 *
	 * @return Returns  debug-friendly String
	 */
	@Override
	public String toString() {
		StringBuilder pageGroupsString = new StringBuilder();
		for (MPTouchPageGroup pageGroup : getTouchPageGroups()) {
			pageGroupsString.append(pageGroup == null ? "" : pageGroup);
		}
		
		StringBuilder metricsString = new StringBuilder();
		for (MPTouchMetric metric : getTouchMetrics()) {
			metricsString.append(metric == null ? "" : metric);
		}
		
		StringBuilder timersString = new StringBuilder();
		for (MPTouchTimer timer : getTouchTimers()) {
			timersString.append(timer == null ? "" : timer);
		}
		
		StringBuilder dimensionsString = new StringBuilder();
		for (MPTouchDimension dimension : getTouchDimensions()) {
			dimensionsString.append(dimension == null ? "" : dimension);
		}
		
		return "[MPTouchConfig: " +
			"pageGroups=(" + pageGroupsString + ")" + ", " +
			"metrics=(" + metricsString + ")" + ", " +
			"timers=(" + timersString + ")" + ", " +
			"dimensions=(" + dimensionsString + ")" +
		"]";
	}

	/**
	 * @return the _metrics
	 */
	public List<MPTouchMetric> getTouchMetrics() {
		return _metrics;
	}

	/**
	 * @param touchMetrics the _metrics to set
	 */
	public void setTouchMetrics(List<MPTouchMetric> touchMetrics) {
		this._metrics = touchMetrics;
	}

	/**
	 * @return the _timers
	 */
	public List<MPTouchTimer> getTouchTimers() {
		return _timers;
	}

	/**
	 * @param touchTimers the _timers to set
	 */
	public void setTouchTimers(List<MPTouchTimer> touchTimers) {
		this._timers = touchTimers;
	}

	/**
	 * @return the _pageGroups
	 */
	public List<MPTouchPageGroup> getTouchPageGroups() {
		return _pageGroups;
	}

	/**
	 * @param touchPageGroups the _pageGroups to set
	 */
	public void setTouchPageGroups(List<MPTouchPageGroup> touchPageGroups) {
		this._pageGroups = touchPageGroups;
	}

	/**
	 * @return the _dimensions
	 */
	public List<MPTouchDimension> getTouchDimensions() {
		return _dimensions;
	}

	/**
	 * @param touchDimensions the _dimensions to set
	 */
	public void setTouchDimensions(List<MPTouchDimension> touchDimensions) {
		this._dimensions = touchDimensions;
	}
}
