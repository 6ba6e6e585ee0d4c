package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.beacons.MPNetworkCallBeacon;
import com.dalnonex.mpulse.android.intercept.MPInterceptDelegate;
import com.dalnonex.mpulse.android.intercept.MPInterceptInputStream;
import com.dalnonex.mpulse.android.network.NetworkRequestException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Aspect around OkHttpClient.open(URL) and URLConnection.getInputStream()/connect() calls from
 * code outside the library packages. Response outcomes are recorded on beacons; successful
 * connections are registered with MPInterceptDelegate so their data can be tracked.
 */
@Aspect
public class URLConnectionAspect {

// -------------------------------------------------------------------------------------------
// Constants
// -------------------------------------------------------------------------------------------

	private static final String LOG_TAG = "URLConnectionAspect";

// -------------------------------------------------------------------------------------------
// Methods
// -------------------------------------------------------------------------------------------

	//Creates a beacon for OkHttpClient.open(URL); on HTTP_OK it is handed to the delegate, otherwise the error is recorded
	@Pointcut(value = "(call(* com.squareup.okhttp.OkHttpClient.open(java.net.URL)) && (args(url) && !within(com.dalnonex.mpulse.android..*)))", argNames = "url")
	void OkHttpClient_open(final URL url) {}

	@Around(value = "OkHttpClient_open(url)", argNames = "url")
	public HttpURLConnection aroundOkHttpClientOpen(final ProceedingJoinPoint proceedingJoinPoint, final URL url) {
		try {
			MPLog.debug(LOG_TAG, "OkHttpClient_open - around() : " + proceedingJoinPoint.getTarget().getClass() + " - target: " + url.toExternalForm());
			// Created before proceed() so a throwing open() leaves a beacon in the thread slot for
			// afterThrowingOkHttpClientOpen().
			final MPNetworkCallBeacon beacon = new MPNetworkCallBeacon(url);
			this.threadLocal.set(beacon);

			// The original URL is passed through unchanged.
			final HttpURLConnection connection = (HttpURLConnection)proceedingJoinPoint.proceed(new Object[]{url});
			this.threadLocal.remove();

			final int networkResult = MPInterceptDelegate.getResponseCode(connection);
			MPLog.debug(LOG_TAG, "OkHttpClient_open - around() : MPInterceptDelegate.getResponseCode(connection), responseCode: " + networkResult);
			// A result of 0 means no response code is available yet. The connection is returned
			// with nothing recorded and no registration with the delegate.
			if (networkResult == 0) {
				return connection;
			}
			// Any 2xx code counts as success here. Any other code, for example 404, is recorded as
			// an error with its reason phrase.
			if (networkResult < HttpURLConnection.HTTP_OK || networkResult >= HttpURLConnection.HTTP_MULT_CHOICE) {
				beacon.setNetworkError((short)networkResult, MPInterceptDelegate.getNetworkErrorReasonPhrase(connection));
			}
			else {
				// Only successful connections are registered with the delegate.
				MPInterceptDelegate.sharedInstance().addBeacon(connection, beacon);
			}
			return connection;
		}
		catch (final Throwable throwable) {
			// passed on unchanged, afterThrowingOkHttpClientOpen() records the error
			throw rethrow(throwable);
		}
	}

	@AfterThrowing(pointcut = "(call(* com.squareup.okhttp.OkHttpClient.open(java.net.URL)) && !within(com.dalnonex.mpulse.android..*))", throwing = "ex")
	public void afterThrowingOkHttpClientOpen(final Exception ex) {
		final MPNetworkCallBeacon beacon = this.threadLocal.get();
		// Cleared, so later connections on this thread do not take this failed call's beacon.
		this.threadLocal.remove();
		String causeString = "";
		if (ex.getCause() != null) {
			causeString = ex.getCause().getMessage();
		}
		final NetworkRequestException nre = NetworkRequestException.getNetworkExceptionForCause(causeString);
		// Null when the failure came after open() returned and the slot was cleared.
		if (beacon != null) {
			beacon.setNetworkError((short)nre.getErrorCode(), ex.getMessage());
		}
	}

	@Pointcut("(call(java.io.InputStream java.net.URLConnection.getInputStream()) && !within(com.dalnonex.mpulse.android..*))")
	void URLConnection_getInputStream() {}

	@Around("URLConnection_getInputStream()")
	public InputStream aroundGetInputStream(final ProceedingJoinPoint proceedingJoinPoint) {
		InputStream returnObject = null;
		try {
			final URLConnection connection = (URLConnection)proceedingJoinPoint.getTarget();
			
			returnObject = (InputStream)proceedingJoinPoint.proceed();
			final MPNetworkCallBeacon beacon;
			// A beacon left in this aspect's slot on this thread is reused; otherwise a new beacon
			// is made from the connection's URL.
			if (this.threadLocal.get() == null) {
				beacon = new MPNetworkCallBeacon(connection.getURL());
			}
			else {
				beacon = this.threadLocal.get();
			}
			// Timing restarts when the stream is obtained.
			beacon.resetTimestamp();
			
			// Registration happens before the response code is checked, so the delegate holds the
			// beacon even on the error path.
			MPInterceptDelegate.sharedInstance().addBeacon(connection, beacon);

			final int networkResult = MPInterceptDelegate.getResponseCode(connection);
			// With code 0 or 2xx the stream is wrapped and tied to the connection. With any other
			// code the raw stream is returned and only the error is recorded.
			if (networkResult == 0) {
				//no response code available yet, the stream is still wrapped
				returnObject = new MPInterceptInputStream(returnObject, connection);
			}
			else if (networkResult < HttpURLConnection.HTTP_OK || networkResult >= HttpURLConnection.HTTP_MULT_CHOICE) {
				beacon.setNetworkError((short)networkResult, MPInterceptDelegate.getNetworkErrorReasonPhrase(proceedingJoinPoint.getTarget()));
			}
			else {
				returnObject = new MPInterceptInputStream(returnObject, connection);
			}
		}
		catch (final Throwable throwable) {
			// exceptions of getInputStream() are passed on unchanged
			throw rethrow(throwable);
		}
		
		return returnObject;
	}
	
	//records the response of URLConnection.connect()
	@Pointcut("(call(void java.net.URLConnection.connect()) && !within(com.dalnonex.mpulse.android..*))")
	void URLConnection_connect() {}
	
	@After("URLConnection_connect()")
	public void afterConnect(final JoinPoint joinPoint) {
		// The @After advice runs whether connect() returns or throws.
		final URLConnection connection = (URLConnection)joinPoint.getTarget();

		final MPNetworkCallBeacon beacon;
		// Same beacon choice as in aroundGetInputStream(): the thread's pending beacon if there is
		// one, else a new one for the connection URL.
		if (this.threadLocal.get() != null) {
			beacon = this.threadLocal.get();
		}
		else {
			beacon = new MPNetworkCallBeacon(connection.getURL());
		}
		beacon.resetTimestamp();

		int networkResult;
		try {
			// Reading the response code can throw, for example when there is no network. That case
			// is mapped to 0, so nothing is recorded.
			networkResult = MPInterceptDelegate.getResponseCode(connection);			
		}
		catch (Exception e) {
			// If exception occurs in case of no network. We are setting network result as zero 
			// in this case.
			networkResult = 0;
		}

		MPLog.debug(LOG_TAG, "URLConnection_connect() - after() : MPInterceptDelegate.getResponseCode(connection), responseCode: " + networkResult);
		if (networkResult == 0) {

			//no response code available, nothing is recorded
		}
		else if (networkResult >= HttpURLConnection.HTTP_OK && networkResult < HttpURLConnection.HTTP_MULT_CHOICE) {
			//Tell the delegate there is a new beacon for this connection so that
			// the type of return object can be known by the subclass and the inputStream
			// can be wrapped at that point.
			MPInterceptDelegate.sharedInstance().addBeacon(connection, beacon);
		}
		else  {
			//Any other response code is recorded as an error on the beacon
			beacon.setNetworkError((short)networkResult, MPInterceptDelegate.getNetworkErrorReasonPhrase(connection));
		}
	}

	/**
	 * Pairs with afterConnect(); the error here is mapped from the cause message through
	 * NetworkRequestException.
	 */
	@AfterThrowing(pointcut = "(call(* java.net.URLConnection.connect(..)) && !within(com.dalnonex.mpulse.android..*))", throwing = "ex")
	public void afterThrowingConnect(final Exception ex) {
		final MPNetworkCallBeacon beacon = this.threadLocal.get();
		String causeString = "";
		if (ex.getCause() != null) {
			causeString = ex.getCause().getMessage();
		}
		final NetworkRequestException nre = NetworkRequestException.getNetworkExceptionForCause(causeString);
		// A plain connection has no beacon in this slot, which only an OkHttp open() fills.
		if (beacon != null) {
			beacon.setNetworkError((short)nre.getErrorCode(), ex.getMessage());
		}
	}

	
// -------------------------------------------------------------------------------------------
// AspectJ specific
// -------------------------------------------------------------------------------------------

	private ThreadLocal<MPNetworkCallBeacon> threadLocal = new ThreadLocal<MPNetworkCallBeacon>();
	/**
	 * Returns the single instance created in the static initializer; if that creation failed, the
	 * stored cause is attached to the exception.
	 */
	public static URLConnectionAspect aspectOf() {
			if (URLConnectionAspect_perSingletonInstance == null){
			throw new NoAspectBoundException("com_dalnonex_mpulse_android_aspects_URLConnectionAspect", URLConnectionAspect_initFailureCause);
		}
		return URLConnectionAspect_perSingletonInstance;
	}

	public static boolean hasAspect() {
		return URLConnectionAspect_perSingletonInstance != null;
	}

	private static Throwable URLConnectionAspect_initFailureCause;
	public static URLConnectionAspect URLConnectionAspect_perSingletonInstance;

	static { try { postClinit(); } catch (Throwable t) { URLConnectionAspect_initFailureCause = t; } }

	private static void postClinit() { URLConnectionAspect_perSingletonInstance = new URLConnectionAspect(); }

	//Throws the given throwable unchanged, also when it is a checked exception
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// Erasure makes this cast a no-op, so the caught throwable, checked or not, propagates to
		// the caller unchanged.
		throw (T) thrown;
	}

}
