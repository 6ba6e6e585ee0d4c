package com.dalnonex.mpulse.android.intercept;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.beacons.MPNetworkCallBeacon;
import com.dalnonex.mpulse.android.network.NetworkRequestException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a response stream, counts the bytes delivered to the caller, and reports the beacon on end
 * of stream, on error or on close.
 */
public class MPInterceptInputStream extends InputStream {
    /**
     * Tag used when writing log messages.
     */
    private static final String LOG_TAG = "MPInterceptInputStream";

    /**
     * Inputstream to monitor
     */
    private final InputStream m_inputStream;

    /**
     * Beacon to send once the stream has been consumed
     */
    private MPNetworkCallBeacon m_beacon;

    /**
     * Number of bytes consumed since we started listening on this stream
     */
    private int m_bytesRead = 0;

    /**
     * Ctor of this class. Replaces a stream handed to the application from all the standard Android
     * and Apache HTTP networking operations for the purpose of tracking number of bytes read.
     * It uses the key passed in parameter to fetch the beacon.
     *
     * @param stream The InputStream to be instrumented.
     * @param beaconKey Object that was used to register the beacon within the MPInterceptDelegate
     * singleton and that is used as key by this delegate
     */
    public MPInterceptInputStream(InputStream stream, Object beaconKey) {
        // This constructor takes the beacon out of the shared delegate, so only one stream can
        // claim a given key. If no beacon is registered, nothing is reported.
        MPLog.debug(LOG_TAG,
            "Network stream detected...");

        // Save the stream
        m_inputStream = stream;

        // fetch the beacon to send at the end of the stream reading
        m_beacon = MPInterceptDelegate.sharedInstance().getBeaconForKey(beaconKey);

        // remove the beacon from the interceptDelegate
        MPInterceptDelegate.sharedInstance().removeBeacon(beaconKey);
    }

    /**
     * Ctor of this class. Replaces a stream handed to the application from all the standard Android
     * and Apache HTTP networking operations for the purpose of tracking number of bytes read.
     *
     * @param stream The InputStream to be instrumented.
     * @param beacon Beacon that is used to send information about this stream
     */
    public MPInterceptInputStream(InputStream stream, MPNetworkCallBeacon beacon) {
        // Here the beacon is used directly and the delegate map is left unchanged.
        MPLog.debug(LOG_TAG,
            "Network stream detected...");

        // Save the stream
        m_inputStream = stream;

        // store the beacon to send at the end of the stream reading
        m_beacon = beacon;
    }

    @Override
    public int read() throws IOException {
        // The end-of-stream marker -1 does not add to the byte count.
        int result = 0; // return value

        try {
            // Read incoming byte from the wrapped stream
            result = m_inputStream.read();
        } catch (IOException ex) {
            // Send the beacon
            sendBeacon(ex);

            // Rethrow the exception
            throw ex;
        }

        // Increment the byte counter
        if (result < 0) {
            // End of stream reports the beacon. A later close() finds it sent and reports nothing.
            sendBeacon(null);
        } else {
            // More data to read
            m_bytesRead++;
        }

        // Return the result
        return result;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int result;
        try {
            // Read incoming bytes from the wrapped stream
            result = m_inputStream.read(buffer);
        } catch (IOException ex) {
            // Send the beacon
            sendBeacon(ex);

            // Rethrow the exception
            throw ex;
        }

        // Count the bytes read
        if (result < 0) {
            // A zero-length buffer returns 0 and neither counts bytes nor reports the beacon.
            sendBeacon(null);
        } else {
            // More data to read
            m_bytesRead += result;
        }

        return result;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int result; // return value

        try {
            // Read incoming bytes from the wrapped stream
            result = m_inputStream.read(buffer, byteOffset, byteCount);
        } catch (IOException ex) {
            // Send the beacon
            sendBeacon(ex);

            // Rethrow the exception
            throw ex;
        }

        // Increment the byte counter
        if (result < 0) {
            // Reaching end of stream reports the total counted so far, for example 3 reads of 1024
            // bytes give 3072.
            sendBeacon(null);
        } else {
            // More data to read
            m_bytesRead += result;
        }

        return result;
    }

    /**
     * Track the skip method in order to count the number of bytes skipped by the
     * user of the InputStream.
     */
    @Override
    public long skip(long byteCount) throws IOException {
        long result; // return value

        // Skipped bytes count as consumed, just like bytes that were read.
        try {
            // Skip bytes on the wrapped stream
            result = m_inputStream.skip(byteCount);
        } catch (IOException ex) {
            // Send the beacon
            sendBeacon(ex);

            // Rethrow the exception
            throw ex;
        }

        // Skipping normally returns 0 or more, so this branch reports the beacon only if the
        // wrapped stream returns a negative value.
        if (result < 0) {
            sendBeacon(null);
        } else {
            // Increment the byte counter
            m_bytesRead += result;
        }

        return result;
    }

    @Override
    public void close() throws IOException {
        // The finally block makes sure the beacon is reported even when closing the wrapped stream
        // fails.
        try {
            // close the input stream
            m_inputStream.close();
        } finally {
            // send the beacon
            sendBeacon(null);
        }
    }

    /**
     * A null exception records the byte count. Otherwise a network error code is taken from the
     * exception's cause message.
     */
    private void sendBeacon(Exception e) {
        MPLog.debug(LOG_TAG,
                "Network stream consumed. Sending beacon now.");

        if (m_beacon != null) {
            if (e == null) {
                m_beacon.endRequestWithBytes(m_bytesRead);
            } else {
                // Only the cause's message is matched, so an exception with no cause maps to the
                // unknown error, code 1.
                String cause = e.getCause() != null ? e.getCause().getMessage() : null;
                NetworkRequestException exep = NetworkRequestException.getNetworkExceptionForCause(cause);
                // The error codes range from 1 to 4, so the short cast keeps their values.
                m_beacon.setNetworkError((short) exep.getErrorCode(), e.getMessage());
            }
            // Each beacon is reported once
            m_beacon = null;
        }
    }
}
