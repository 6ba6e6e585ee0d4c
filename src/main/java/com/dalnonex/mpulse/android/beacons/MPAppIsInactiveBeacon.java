package com.dalnonex.mpulse.android.beacons;

import com.dalnonex.mpulse.android.collection.MPBeaconCollector;

/**
 * Object model for a simple {@code appIsInactive} beacon.
 */
public class MPAppIsInactiveBeacon extends MPBeacon {
    /**
     * Initializes the beacon with an empty page group.
     */
    public MPAppIsInactiveBeacon() {
        super();
        _pageGroup = "";
    }

    /**
     * Adds an inactive beacon to the collector and sends the current batch.
     */
    public static void sendBeacon() {
        // The beacon is queued before sendBatch so that it travels in the batch being sent.
        MPAppIsInactiveBeacon beacon = new MPAppIsInactiveBeacon();
        MPBeaconCollector.sharedInstance().addBeacon(beacon);
        MPBeaconCollector.sharedInstance().sendBatch();
    }
}
