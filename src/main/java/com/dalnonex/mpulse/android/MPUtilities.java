package com.dalnonex.mpulse.android;

import com.dalnonex.mpulse.android.demographics.MPDemographics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * MPUtilities class is a Mobile Pulse Utility class which will have the common utility
 *  methods needed for Mobile Pulse instance.<br/><br/>
 */
public class MPUtilities {


    private static final String LOG_TAG = "MPUtilities";

    public static final String MPULSE_INSTALL_BEACON_SENT = "mpulse-install-beacon-sent";

    // This is the file we will store our keys and
    // values in.
    public static final String MPULSE_DATA_PROPERTIES = "MPulseData.properties";

    /**
     * getMPulseDataFile - Get the location of the MPulse data properties file for
     * this application.
     *
     * @return The location of the MPulseData.properties file. If the file
     *         doesn't exist, this method will create it as a result; returns
     *         null if creating it fails.
     */
    public static File getMPulseDataFile()
    {
        // The file lives in the application directory from MPDemographics, which must be set up
        // before this is called.
        File docDir = MPDemographics.sharedInstance().getApplicationDirectory();
        File propertyPath = new File(docDir, MPULSE_DATA_PROPERTIES);
        MPLog.debug(LOG_TAG, "MPulse Data Plist file path: " + propertyPath);
        // A new file is seeded with the install flag "false", so later reads always find the key.
        if(!propertyPath.exists()){
            // create a new empty property file
            try {
                Properties p = new Properties();
                p.put(MPULSE_INSTALL_BEACON_SENT, "false");
                try (FileOutputStream out = new FileOutputStream(propertyPath)) {
                    p.store(out, null);
                }
                MPLog.debug(LOG_TAG, "MPulseData.properties file write succeeded.");
            } catch (Exception e) {
                MPLog.warn(LOG_TAG, "MPulseData.properties file write failed.", e);
                // Callers must handle null when the first write fails; an existing file is
                // returned without being read.
                return null;
            }
        }
        return propertyPath;
    }

}
