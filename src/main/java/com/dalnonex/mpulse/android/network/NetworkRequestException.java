package com.dalnonex.mpulse.android.network;

/**
 * From the Exception message thrown by the exception, indicates the cause of the exception
 *
 * @see java.lang.Exception
 */
public enum NetworkRequestException {

    // The Exception thrown is not a recognized error as defined in this enum
    UNKNOWN_NETWORK_EXCEPTION("", 1),
    // Cause of the exception is "connect failed: ECONNREFUSED (Connection refused)"
    CONNECTION_REFUSED_EXCEPTION("connect failed: ECONNREFUSED (Connection refused)", 2), // Connection refused
    // Cause of the exception is "connect failed: ETIMEDOUT (Connection timed out)"
    CONNECTION_TIMED_OUT_EXCEPTION("connect failed: ETIMEDOUT (Connection timed out)", 3),
    // Cause of the exception is "connect failed: EHOSTUNREACH (No route to host)"
    CONNECTION_HOST_UNREACHABLE_EXCEPTION("connect failed: EHOSTUNREACH (No route to host)", 4); // No route to host

    // Instance variables
    private String m_exceptionCause;
    /**
     * Codes range from 1 to 4, with 1 meaning the cause was not recognised.
     */
    private int m_errorCode;

    private NetworkRequestException(String exceptionCause, int errorCode) {
        m_exceptionCause = exceptionCause;
        m_errorCode = errorCode;
    }

    public String getExceptionCause() {
        return m_exceptionCause;
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    /**
     * Returns the matching NetworkRequestException for the cause of the exception
     */
    public static NetworkRequestException getNetworkExceptionForCause(String cause) {
        // UNKNOWN_NETWORK_EXCEPTION comes first and has an empty cause, so it matches an empty
        // cause string.
        for (NetworkRequestException exception : NetworkRequestException.values()) {
            // The whole message must match, ignoring case. A null cause never matches, so the
            // default is returned.
            if (exception.getExceptionCause().equalsIgnoreCase(cause)) {
                return exception;
            }
        }
        // indicate we currently do not support this exception
        return UNKNOWN_NETWORK_EXCEPTION;
    }

}
