package com.dalnonex.mpulse.android.beacons;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.collection.MPBeaconCollector;
import com.dalnonex.mpulse.android.config.MPConfig;
import com.dalnonex.mpulse.android.config.MPTouchConfig;
import com.dalnonex.mpulse.android.config.MPTouchMetric;

import java.util.Collection;

/**
 * Object model for a metric beacon.
 * 
 */
public class MPMetricBeacon extends MPBeacon {

    private static final String LOG_TAG = "MPMetricBeacon";

    /**
     * Looks up a metric by metric name in the config and sets the metric parameters for the current beacon.
     * 
     * @param metricName The name of the metric
     * @param metricValue The value of the metric
     * @throws Exception Exception during initialiization
     */
    public MPMetricBeacon(String metricName, Number metricValue) throws Exception {
        // When there is no touch config or no matching name, nothing is initialized and the beacon
        // is never queued, although it is still constructed.
        MPTouchConfig touchConfig = MPConfig.sharedInstance().getTouchConfig();
        if (touchConfig != null) {
            Collection<MPTouchMetric> metrics = touchConfig.getTouchMetrics();
            for (MPTouchMetric metric : metrics) {
                // The first metric whose name matches wins, and later duplicates are ignored. A
                // null metricName never matches.
                if (metric.getName().equals(metricName)) {
                    this.initWithMetricIndex(metric.getIndex(), metricValue);
                    break;
                }
            }
        }
    }

    /**
     * Initializes a metric beacon with a given metric index and value.
     *
     * @param metricIndex Metric index
     * @param metricValue Metric value
     */
    public MPMetricBeacon(int metricIndex, Number metricValue) {
        this.initWithMetricIndex(metricIndex, metricValue);
    }
    
    /**
     * 
     * Helper method for MPMetricBeacon initialization
     * 
     * @param metricIndex - Index of the metric
     * @param metricValue - Value of the metric
     * 
     */
    private void initWithMetricIndex(int metricIndex, Number metricValue) {
        // A null value leaves the index unset and skips queuing entirely.
        if (metricValue == null) {
            return;
        }

        _metricIndex = metricIndex;
        // Fractional values are truncated, so 2.9 is stored as 2.
        _metricValue = metricValue.intValue();
        MPLog.debug(LOG_TAG, "Initialized metric beacon: index=" + metricIndex + ", value=" + metricValue);
        
        // Add beacon to collector
        MPBeaconCollector.sharedInstance().addBeacon(this);
    }
}
