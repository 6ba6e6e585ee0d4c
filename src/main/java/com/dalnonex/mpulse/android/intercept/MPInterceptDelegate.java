package com.dalnonex.mpulse.android.intercept;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.beacons.MPNetworkCallBeacon;
import com.dalnonex.mpulse.android.network.NetworkRequestException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * MPInterceptDelegate.java
 *
 * This singleton class keeps track of intercepted network calls to match the
 * appropriate beacons to the network calls and determine if a response code returned
 * from intercepted calls indicates a network error
 */
public class MPInterceptDelegate {
    // Class variables
    /**
     * Tag used when writing log messages.
     */
    private final static String LOG_TAG = "MPInterceptDelegate";

    /**
     * Created lazily on the first sharedInstance() call and never reset, so every caller shares
     * one beacon map.
     */
    private static MPInterceptDelegate interceptDelegateInstance = null;

    /**
     * One lock guards both the singleton creation and every beacon map operation, so a key switch
     * cannot interleave with a lookup or removal.
     */
    private static Object sharedLockObject = new Object();

    // Instance variables
    private Map<Object, MPNetworkCallBeacon> m_beacons = new ConcurrentHashMap<Object, MPNetworkCallBeacon>();

    /**
     * Private constructor
     */
    private MPInterceptDelegate() {
        // Private constructor
    }

    /**
     * Singleton sharedInstance accessor
     */
    public static MPInterceptDelegate sharedInstance() {
        // Holding the lock around both the null check and the assignment keeps two threads from
        // each creating an instance.
        synchronized (sharedLockObject) {
            if (interceptDelegateInstance == null) {
                interceptDelegateInstance = new MPInterceptDelegate();
            }
            return interceptDelegateInstance;
        }
    }

    /**
     * Add a new beacon to this object.
     *
     * The beacon will be accessible with the given key
     */
    public void addBeacon(Object key, MPNetworkCallBeacon beacon) {
        // A second add with the same key replaces the earlier beacon, and the earlier one is no
        // longer reachable here.
        synchronized (sharedLockObject) {
            m_beacons.put(key, beacon);
        }
    }

    /**
     * Stop monitoring the beacon related to this key
     */
    public void removeBeacon(Object key) {
        // Removing a key that is absent does nothing.
        synchronized (sharedLockObject) {
            m_beacons.remove(key);
        }
    }

    /**
     * Returns the beacon associated with this key
     */
    public MPNetworkCallBeacon getBeaconForKey(Object key) {
        // Returns null when no beacon is registered under this key.
        synchronized (sharedLockObject) {
            return m_beacons.get(key);
        }
    }

    /**
     * Replace the current key associated with the given beacon
     */
    public void switchKeyForBeacon(Object key, Object replacementKey) {
        synchronized (sharedLockObject) {
            // A missing key is ignored, so a switch cannot insert a null beacon under the
            // replacement key. A response without an entity, e.g. to HEAD, has no key to switch to.
            if (replacementKey != null && m_beacons.containsKey(key)) {
                // Only the key classes are logged, not the keys themselves.
                MPLog.debug(LOG_TAG, new StringBuilder("SwitchKey[")
                    .append(key.getClass()).append("->").append(replacementKey.getClass()).append("]")
                    .toString());
                // Remove and put run under the same lock, so no reader sees the beacon under both
                // keys or under neither.
                m_beacons.put(replacementKey, m_beacons.remove(key));
            }
        }
    }

    /**
     * Returns the URL associated to the arguments send to "HttpClient.execute()" methods.
     */
    public static URL getUrlFromHttpClientExecuteArgs(Object[] args) {
        // One argument for the HttpUriRequest
        // Two arguments for the HttpHost + HttpRequest version
        if (args != null && args.length > 0) {
            // The single-argument execute() form carries the full URI, so the URL comes straight
            // from it.
            if (args[0] instanceof HttpUriRequest) {
                try {
                    // A relative URI raises IllegalArgumentException here, which this catch does
                    // not handle.
                    return ((HttpUriRequest) args[0]). getURI().toURL();
                }
                catch (MalformedURLException ex) {
                    // On failure the method falls through and returns null.
                    MPLog.debug(LOG_TAG, "Unable to extract the URL from HttpUriRequest", ex);
                }
            } else if (args.length > 1 && (args[0] instanceof HttpHost) && (args[1] instanceof HttpRequest)) {
                // HttpHost
                HttpHost httpHost = (HttpHost) args[0];

                // HttpRequest
                HttpRequest request = (HttpRequest) args[1];
                try {
                    // The host's scheme, for example "https", is the URL's. A port of -1 means the
                    // scheme's default port.
                    return new URL(httpHost.getSchemeName(),
                                   httpHost.getHostName(), httpHost.getPort(),
                                   request.getRequestLine().getUri());
                }
                catch (MalformedURLException ex) {
                    MPLog.debug(LOG_TAG, "Unable to extract the URL from HttpHost/HttpRequest", ex);
                }
            }
            else {
                // Appending the array prints its identity string rather than its elements.
                MPLog.debug(LOG_TAG, new StringBuilder("Unable to extract the URL, execute's arguments not recognized : ")
                    .append(args)
                    .toString());
            }
        }

        // Null covers null or empty args, unrecognised argument types and malformed URLs.
        return null; // unable to extract the URL
    }

    /**
     * *** TODO : Not implemented ***
     * Analyze the returned object to determine if it indicates a network error and return
     * either true or false. Other methods in this class can be use to get details
     * about the error.
     */
    public static boolean processNetworkErrors(Object task, MPNetworkCallBeacon beacon) {
        // For now considered every call as a success
        return true; // success
    }

    /**
     * Get the appropriate HTTP code from the task passed in parameter.
     *
     * Returns a network error code for recognised connection failures, 0 if no code could be read
     */
    public static int getResponseCode(Object task) {
        // Zero stays the result when the task is neither type or when an IOException message
        // matches no known failure.
        int result = 0; // Default

        // An Apache response with no status line skips this branch and falls through to the
        // default.
        if (task instanceof HttpResponse && ((HttpResponse) task).getStatusLine() != null) {
            // Returns at once, so the HttpURLConnection branch below is never reached for this
            // task.
            return ((HttpResponse) task).getStatusLine().getStatusCode();
        }
        if (task instanceof HttpURLConnection) {
            try {
                // This call may open the connection, so network failures surface here as
                // exceptions.
                result = ((HttpURLConnection) task).getResponseCode();
            } catch (UnknownHostException unhe) {
                    // A host that could not be reached.
                    result = NetworkRequestException.CONNECTION_HOST_UNREACHABLE_EXCEPTION.getErrorCode();
                    unhe.printStackTrace();
            } catch (IOException e) {
                // This catch runs after UnknownHostException, so it only handles other I/O
                // failures.
                MPLog.debug(LOG_TAG, "Unable to read HTTP code (this exception shoud not happen)");
                e.printStackTrace();

                // Map the connection failure to its error code
                String message = e.getMessage();
                if (message != null) {
                    // The message is matched by substring, while NetworkRequestException compares
                    // the whole cause message.
                    if (message.contains("ECONNREFUSED")) {
                        result = NetworkRequestException.CONNECTION_REFUSED_EXCEPTION.getErrorCode();
                    } else if (message.contains("ETIMEDOUT")) {
                        result = NetworkRequestException.CONNECTION_TIMED_OUT_EXCEPTION.getErrorCode();
                    } else if (message.contains("EHOSTUNREACH")) {
                        result = NetworkRequestException.CONNECTION_HOST_UNREACHABLE_EXCEPTION.getErrorCode();
                    }
                }

            }
        }

        return result;
    }

    /**
     * Get the appropriate reason phrase from the task passed in parameter.
     *
     * Return an empty string if the task is not recognized
     */
    public static String getNetworkErrorReasonPhrase(Object task) {
        // Returned as is when the task is neither type. An HttpResponse may also yield null from
        // its reason phrase.
        String result = "";

        if (task instanceof HttpResponse && ((HttpResponse) task).getStatusLine() != null) {
            result = ((HttpResponse) task).getStatusLine().getReasonPhrase();
        }
        if (task instanceof HttpURLConnection) {
            try {
                // An I/O failure leaves the result at its earlier value.
                result = ((HttpURLConnection) task).getResponseMessage();
            } catch (IOException e) {
                MPLog.debug(LOG_TAG, "Unable to read HTTP Response message (this exception shoud not happen)", e);
            }
        }

        return result;
    }
}
