/*
 * Collects device and app facts for reporting: app version, maker, model, form factor, OS release,
 * carrier, connection type, position and files directory. A single shared instance is built lazily
 * by sharedInstance from the Activity that MPActivity currently holds. The constructor caches the
 * version, the telephony and connectivity services and the files directory, and creates the
 * MPGeoLocation singleton so its location setup runs while that Activity is current. Until an
 * Activity is available sharedInstance returns null, so callers must check the result; form factor
 * and position are read fresh on each call, the rest come from cached values.
 */
package com.dalnonex.mpulse.android.demographics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.dalnonex.mpulse.android.MPActivity;
import com.dalnonex.mpulse.android.MPLog;

import java.io.File;

public class MPDemographics {

  private static final String LOG_TAG = "MPDemographics";

  /**
   * Set at most once, inside sharedInstance while holding sharedLockObject, and left null while no
   * Activity is current.
   */
  private static MPDemographics demographicsSingletonInstance = null;

  private static Object sharedLockObject = new Object();

  private String m_applicationVersion = null;

  private TelephonyManager m_telephonyManager = null;

  private ConnectivityManager m_connectivityManager = null;

  private File m_applicationDirectory = null;

  /**
   * The only two values getDeviceType returns; isTablet chooses between them.
   */
  private static String TABLET = "Tablet";

  private static String MOBILE = "Mobile";

  /**
   * Expects a non-null Activity; either system service may come back null, which getCarrierName
   * and getConnectionType check before use.
   */
  private MPDemographics(Activity activity) {
    initApplicationVersion(activity);
    m_telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    m_connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    setApplicationDirectory(activity.getApplicationContext().getFilesDir());
    MPGeoLocation.sharedInstance();
  };

  /**
   * A null result is not cached, so a later call retries once an Activity exists; after creation
   * the services from that first Activity are kept for good.
   */
  public static MPDemographics sharedInstance() {
    synchronized (MPDemographics.sharedLockObject) {
      if (MPDemographics.demographicsSingletonInstance == null) {

        Activity activity = MPActivity.sharedInstance().getActivity();
        if (activity == null) {
          MPLog.info(LOG_TAG, "Activity instance not available. MPDemographics instance cannot function without an Activity instance.");
          return null;
        }

        MPDemographics.demographicsSingletonInstance = new MPDemographics(activity);
      }

      return MPDemographics.demographicsSingletonInstance;
    }
  }

  /**
   * Leaves m_applicationVersion null when there is no application context or the package lookup
   * throws; the failure is only logged at debug level.
   */
  private void initApplicationVersion(Activity activity) {
    Context context = activity.getApplicationContext();
    if (context != null) {
      try {
        // Get the package manager instance for this application.
        PackageManager packageManager = context.getPackageManager();

        // Get the package information for this application.
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

        // Extract the version number of this application.
        m_applicationVersion = packageInfo.versionName;
      }
      catch (Exception ex) {
        MPLog.debug(LOG_TAG, "Unable to obtain package information.", ex);
      }
    }
  }

  /**
   * Application version.
   */
  public String getApplicationVersion() {
    return m_applicationVersion;
  }

  /**
   * Device Manufacturer.
   */
  public String getDeviceManufacturer() {
    return android.os.Build.MANUFACTURER;
  }

  /**
   * Device Model.
   */
  public String getDeviceModel() {
    return android.os.Build.MODEL;
  }

  /**
   * Device Type.
   */
  public String getDeviceType() {
    // For example an extra-large screen at high density gives "Tablet", while a large screen, or
    // an extra-large one at a density not listed in isTablet, gives "Mobile".
    return (isTablet()) ? TABLET : MOBILE;
  }

  /**
   * This reads the current Activity again and does not reuse the one from construction, and
   * counts the device as no tablet if no Activity is current now.
   */
  private boolean isTablet() {
    Activity activity = MPActivity.sharedInstance().getActivity();
    if (activity == null) {
      return false;
    }
    // Only extra-large screens that also have one of the listed densities count as tablets.
    boolean xlarge = ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    if (xlarge) {
      DisplayMetrics metrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      if ((metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT)
          || (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
          || (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
          || (metrics.densityDpi == DisplayMetrics.DENSITY_TV)
          || (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Device OS Version.
   */
  public String getOSVersion() {
    // For example a release string of "13" yields "Android 13".
    return new StringBuilder("Android ").append(android.os.Build.VERSION.RELEASE).toString();
  }

  /**
   * Carrier Name.
   */
  public String getCarrierName() {
    // Null when the telephony service was not available at construction.
    if (m_telephonyManager != null) {
      return m_telephonyManager.getNetworkOperatorName();
    } else {
      return null;
    }
  }

  /**
   * Connection Type.
   */
  public String getConnectionType() {
    // Stays "unknown" when there is no connectivity service. Wi-Fi wins when both networks are
    // connected, and "none" means neither is. The mobile subtype name is matched by substring in a
    // fixed order, LTE first, so a name such as "LTE" gives "LTE" and a name containing none of
    // the markers gives "unknown".
    String connectionType = "unknown";
    if (m_connectivityManager != null) {
      NetworkInfo networkInfoWifi = m_connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      NetworkInfo networkInfoMobile = m_connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      // Either network type may be missing on the device.
      if (networkInfoWifi != null && networkInfoWifi.isConnected()) {
        connectionType = "WiFi";
      } else if (networkInfoMobile != null && networkInfoMobile.isConnected()) {
        String subType = networkInfoMobile.getSubtypeName();
        if (subType == null)
          connectionType = "unknown";
        else if(subType.contains("LTE"))
          connectionType = "LTE";
        else if(subType.contains("4G"))
          connectionType = "4G";
        else if(subType.contains("3G"))
          connectionType = "3G";
        else if(subType.contains("2G"))
          connectionType = "2G";
        else
          connectionType = "unknown";
      } else {
        connectionType = "none";
      }
    }
    return connectionType;
  }

  /**
   * Returns the last latitude or 0 if latitude is not known.
   *
   * @see MPGeoLocation#getLatitude()
   */
  public float getLatitude() {
    // Delegates to the geolocation singleton, which asks its provider for the last known fix on
    // every call.
    return MPGeoLocation.sharedInstance().getLatitude();
  }

  /**
   * Returns the last longitude or 0 if longitude is not known.
   *
   * @see MPGeoLocation#getLongitude()
   */
  public float getLongitude() {
    return MPGeoLocation.sharedInstance().getLongitude();
  }

  public File getApplicationDirectory() {
    return this.m_applicationDirectory;
  }

  /**
   * Set at construction to the application's internal files directory; calling this replaces it.
   */
  public void setApplicationDirectory(File applicationDirectory) {
    this.m_applicationDirectory = applicationDirectory;
  }
}
