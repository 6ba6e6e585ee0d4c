package com.dalnonex.mpulse.android.beacons;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.MPUtilities;
import com.dalnonex.mpulse.android.collection.MPBeaconCollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Object model for the app launch beacon.
 * On the first launch of a newly installed application the beacon is flagged as a first install beacon;
 * this state is persisted in the mPulse data file so it is only flagged once.
 */
public class MPAppFinishedLaunchingBeacon extends MPBeacon {
    private static final String LOG_TAG = "MPAppFinishedLaunchingBeacon";

    /**
     * Initializes the beacon. If the mPulse data file records no previous install beacon,
     * the beacon is flagged as first install and the data file is updated.
     * @throws Exception Unable to read or write the mPulse data file.
     */
    public MPAppFinishedLaunchingBeacon() throws Exception {
        super();
        _pageGroup = "";
        
        // A null data file skips detection entirely, so the beacon is never flagged as a first
        // install.
        File boomerangDataFilePath = MPUtilities.getMPulseDataFile();

        if (boomerangDataFilePath != null) {
            Properties properties = new Properties();
            // A missing or unreadable file throws out of the constructor, so no beacon is built.
            try (FileInputStream in = new FileInputStream(boomerangDataFilePath)) {
                properties.load(in);
            }
            
            // A missing key parses as false, so a data file without the key counts as a first
            // launch.
            boolean firstInstallBeaconSent = Boolean.parseBoolean(properties.getProperty(MPUtilities.MPULSE_INSTALL_BEACON_SENT));
            if (!firstInstallBeaconSent) {
                MPLog.debug(LOG_TAG, "Detected first launch of this app.");
                
                setFirstInstall(true);

                // Record that we have sent the first install beacon
                properties.put(MPUtilities.MPULSE_INSTALL_BEACON_SENT, "true");
                
                // This rewrites the whole file with every loaded property plus the flag. It must
                // come after setFirstInstall so the beacon is flagged even if the write throws.
                try (FileOutputStream out = new FileOutputStream(boomerangDataFilePath)) {
                    properties.store(out, null);
                }
            }
            
        }
    }

    /**
     * This static method initializes the MPAppFinishedLaunchingBeacon and adds it to the beacon collector.
     */
    public static void sendBeacon() {
        try {
            // If the data file cannot be read or written, the constructor throws and no launch
            // beacon is queued at all.
            MPAppFinishedLaunchingBeacon beacon = new MPAppFinishedLaunchingBeacon();
    
            // Queue the beacon in the collector
            MPBeaconCollector.sharedInstance().addBeacon(beacon);
        } catch (Exception ex) {
            MPLog.warn(LOG_TAG, "Unable to read/write properties file for first install beacon.", ex);
        }
    }
}
