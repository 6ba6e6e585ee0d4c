package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.beacons.MPNetworkCallBeacon;
import com.dalnonex.mpulse.android.intercept.MPInterceptInputStream;
import com.dalnonex.mpulse.android.network.NetworkRequestException;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Aspect woven around URL.getContent(), openStream() and openConnection() calls made outside the
 * com.dalnonex.mpulse.android packages. The within() exclusion keeps the library's own URL calls
 * from being measured. The beacon for a call is kept in a per-thread slot so the after-throwing
 * advice running on the same thread can find it.
 */
@Aspect
public class URLAspect {

// -------------------------------------------------------------------------------------------
// Constants
// -------------------------------------------------------------------------------------------

	private static final String LOG_TAG = "URLAspect";

// -------------------------------------------------------------------------------------------
// Methods
// -------------------------------------------------------------------------------------------

	//URL

	@Pointcut("(call(* java.net.URL.getContent(..)) && !within(com.dalnonex.mpulse.android..*))")
	void URL_getContent() {}

	@Around("URL_getContent()")
	public Object aroundGetContent(final ProceedingJoinPoint proceedingJoinPoint) {
		MPLog.debug(LOG_TAG, "URL_getContent() - around() : target: " + proceedingJoinPoint.getTarget().toString());
		// The beacon is created before proceed() so its timing covers the whole getContent() call.
		final MPNetworkCallBeacon beacon = new MPNetworkCallBeacon((URL) proceedingJoinPoint.getTarget());
		// Set before proceed() because, if the call throws, afterThrowingGetContent() runs on this
		// thread and reads this beacon.
		this.threadLocal.set(beacon);

		Object returnObject = null;
		try {
			returnObject = proceedingJoinPoint.proceed();
		}
		catch (final Throwable throwable) {
			//afterThrowingGetContent() reads the beacon from threadLocal, so it is left set here
			throw rethrow(throwable);
		}
		
		// Cleared only on a normal return; on the throwing path the beacon must stay for the
		// after-throwing advice.
		this.threadLocal.remove();
		
		//Note: there is no setNetworkError() here because afterThrowingGetContent() will catch it
		
		if (returnObject instanceof InputStream) {
			// A stream result is wrapped so the beacon is completed as the caller reads the bytes,
			// not here.
			return (new MPInterceptInputStream((InputStream) returnObject, beacon));
		}
		if (returnObject instanceof String) {
			final String returnString = (String) returnObject;
			// The size is counted in platform-default-charset bytes, not chars; for example
			// "héllo" is 6 bytes in UTF-8 but 5 chars.
			byte bytes[] = returnString.getBytes();
			beacon.endRequestWithBytes(bytes.length);
		}
		else {
			MPLog.debug(LOG_TAG, "URL_getContent() - around() : Unknown object type received: " +
				returnObject.toString());
		}

		return (returnObject);
	}

	@AfterThrowing(pointcut = "(call(* java.net.URL.getContent(..)) && !within(com.dalnonex.mpulse.android..*))", throwing = "ex")
	public void afterThrowingGetContent(final Exception ex) {
		final MPNetworkCallBeacon beacon = this.threadLocal.get();
		
		// With no cause, an empty string is used for the lookup; the outer exception's message is
		// still what gets recorded.
		String causeString = "";
		if (ex.getCause() != null) {
			causeString = ex.getCause().getMessage();
		}
		final NetworkRequestException nre = NetworkRequestException.getNetworkExceptionForCause(causeString);
		// The error code is narrowed to short, so values outside -32768..32767 wrap around.
		beacon.setNetworkError((short)nre.getErrorCode(), ex.getMessage());
	}

	//Note: for openStream(), we pass along the wrapped return MPInterceptInputStream(), which is a drop-in replacement
	//to receive the data for the caller of this aspect, so we have to send the MPNetworkCallBeacon to the wrapped object
	//to report its data receipt.
	@Pointcut("(call(* java.net.URL.openStream(..)) && !within(com.dalnonex.mpulse.android..*))")
	void URL_openStream() {}

	@Around("URL_openStream()")
	public InputStream aroundOpenStream(final ProceedingJoinPoint proceedingJoinPoint) {
		MPLog.debug(LOG_TAG, "URL_openStream() - around() : target: " + proceedingJoinPoint.getTarget().toString());
		// Built from the target URL before proceed(), so a failing openStream() still has a beacon
		// in the thread slot.
		final MPNetworkCallBeacon beacon = new MPNetworkCallBeacon((URL) proceedingJoinPoint.getTarget());
		this.threadLocal.set(beacon);
		
		InputStream returnInputStream = null;
		
		try {
			returnInputStream = (InputStream)proceedingJoinPoint.proceed();
		}
		catch (final Throwable throwable) {
			// passed on unchanged, afterThrowingOpenStream() records the error from the beacon in threadLocal
			throw rethrow(throwable);
		}
		// Removed only on success; a thrown exception leaves the beacon for
		// afterThrowingOpenStream().
		this.threadLocal.remove();

		// The caller gets the wrapper in place of the raw stream, and the wrapper reports received
		// data to the beacon.
		return (new MPInterceptInputStream(returnInputStream, beacon));
	}

	@AfterThrowing(pointcut = "(call(* java.net.URL.openStream(..)) && !within(com.dalnonex.mpulse.android..*))", throwing = "ex")
	public void afterThrowingOpenStream(final Exception ex) {
		MPLog.debug(LOG_TAG, "URL_openStream() failed, throwing exception: " + ex + ", cause: " + ex.getCause());
		final MPNetworkCallBeacon beacon = this.threadLocal.get();
		
		String causeString = "";
		if (ex.getCause() != null) {
			causeString = ex.getCause().getMessage();
		}
		final NetworkRequestException nre = NetworkRequestException.getNetworkExceptionForCause(causeString);
		beacon.setNetworkError((short)nre.getErrorCode(), ex.getMessage());
	}

	@Pointcut("(call(java.net.URLConnection java.net.URL.openConnection(..)) && !within(com.dalnonex.mpulse.android..*))")
	void URL_openConnection() {}
	
	@Around("URL_openConnection()")
	public URLConnection aroundOpenConnection(final ProceedingJoinPoint proceedingJoinPoint) {
		// proceed() runs first because the URL to record is taken from the returned connection.
		URLConnection returnURLConnection = null;
		try {
			returnURLConnection = (URLConnection)proceedingJoinPoint.proceed();
		}
		catch (final Throwable throwable) {
			// passed on unchanged, afterThrowingOpenConnection() records the error
			throw rethrow(throwable);
		}

		MPLog.debug(LOG_TAG, "URL_openConnection() - around() : target: " + proceedingJoinPoint.getTarget().toString());
		// A failure to create the beacon is only logged, so instrumentation never changes the
		// connection handed back to the caller.
		try {
			final MPNetworkCallBeacon beacon = new MPNetworkCallBeacon(returnURLConnection.getURL());
			// The beacon stays in this aspect's per-thread slot after the method returns.
			this.threadLocal.set(beacon);
		}
		catch (Exception ex) {
			MPLog.debug(LOG_TAG, "Creating new Beacon failed", ex);
		}
		
		return returnURLConnection;
	}

	@AfterThrowing(pointcut = "(call(* java.net.URL.openConnection(..)) && !within(com.dalnonex.mpulse.android..*))", throwing = "ex")
	public void afterThrowingOpenConnection(final Exception ex, final JoinPoint joinPoint) {
		MPLog.debug(LOG_TAG, "URL_openStream() failed, throwing exception: " + ex + ", cause: " + ex.getCause());
		// The slot holds an earlier call's beacon, if any, because this one is made only on success.
		final MPNetworkCallBeacon beacon = new MPNetworkCallBeacon((URL) joinPoint.getTarget());
		
		String causeString = "";
		if (ex.getCause() != null) {
			causeString = ex.getCause().getMessage();
		}
		final NetworkRequestException nre = NetworkRequestException.getNetworkExceptionForCause(causeString);
		beacon.setNetworkError((short)nre.getErrorCode(), ex.getMessage());
	}

// -------------------------------------------------------------------------------------------
// AspectJ specific
// -------------------------------------------------------------------------------------------

	private ThreadLocal<MPNetworkCallBeacon> threadLocal = new ThreadLocal<MPNetworkCallBeacon>();
	/**
	 * Returns the single instance created in the static initializer; if that creation failed, the
	 * stored cause is attached to the exception.
	 */
	public static URLAspect aspectOf() {
			if (URLAspect_perSingletonInstance == null){
			throw new NoAspectBoundException("com_dalnonex_mpulse_android_aspects_URLAspect", URLAspect_initFailureCause);
		}
		return URLAspect_perSingletonInstance;
	}

	public static boolean hasAspect() {
		return URLAspect_perSingletonInstance != null;
	}

	private static Throwable URLAspect_initFailureCause;
	public static URLAspect URLAspect_perSingletonInstance;

	static { try { postClinit(); } catch (Throwable t) { URLAspect_initFailureCause = t; } }

	private static void postClinit() { URLAspect_perSingletonInstance = new URLAspect(); }

	//Throws the given throwable unchanged, also when it is a checked exception
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// Erasure makes this cast a no-op, and T is inferred at the call site, so checked
		// exceptions propagate without being declared or wrapped.
		throw (T) thrown;
	}

}
