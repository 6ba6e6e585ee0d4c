package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.beacons.MPNetworkCallBeacon;
import com.dalnonex.mpulse.android.intercept.MPInterceptDelegate;
import com.dalnonex.mpulse.android.network.NetworkRequestException;

import java.net.URL;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class HttpClientAspect {
	private static final String LOG_TAG = "HttpClientAspect";
	
	private ThreadLocal<MPNetworkCallBeacon> threadLocal = new ThreadLocal<MPNetworkCallBeacon>();
	
	@Pointcut("call(* org.apache.http.client.HttpClient.execute(..)) && !within(com.dalnonex.mpulse.android..*)")
	void HttpClient_execute() {}
	
	@Around("HttpClient_execute()")
	public Object aroundHttpClientExecute(ProceedingJoinPoint thisJoinPoint) throws Throwable
	{
		MPLog.debug(LOG_TAG, "HttpClient_execute() - around() : target: " + thisJoinPoint.getTarget().toString());
		
		MPNetworkCallBeacon beacon = null;
		
		URL requestURL = MPInterceptDelegate.getUrlFromHttpClientExecuteArgs(thisJoinPoint.getArgs());
		
		// Trigger custom code before the call
		if (requestURL != null)
		{	
			MPLog.debug(LOG_TAG, "HttpClient_execute() - around() : URL - " + requestURL.toExternalForm());

			beacon = new MPNetworkCallBeacon(requestURL);
		}
		else 
		{
			MPLog.debug(LOG_TAG, "Unable to read URL value from HttpClient instance.");
		}
        
		// Set before proceed so afterThrowing on this thread can find the beacon; null is stored
		// when no URL was read.
		threadLocal.set(beacon);
		
		// Proceed with the original call; with a response handler the result is the handler's
		Object result = thisJoinPoint.proceed();
		
		// Only reached on normal return, so a thrown call leaves the value in place for
		// afterThrowing to read.
		threadLocal.remove();
		
		int responseCode = MPInterceptDelegate.getResponseCode(result);
		// Zero means no status code could be read, for example from a handler's result, so no
		// beacon is reported or stored.
		if (responseCode == 0)
		{
			// No status code, no beacon to report
		}
		else
		if (responseCode < 200 || responseCode > 299)
		{
			// We received a status code outside 2xx.
			// Report error beacon.
			if (beacon != null)
			{
				// The cast to short keeps HTTP codes intact, for example 404 stays 404.
				beacon.setNetworkError((short)responseCode, MPInterceptDelegate.getNetworkErrorReasonPhrase(result));
			}
		}
		else
		{
			// Add beacon to intercept map.
			MPInterceptDelegate.sharedInstance().addBeacon(result, beacon);
		}
		
		return result;
	}
	
	@AfterThrowing(pointcut="call(* org.apache.http.client.HttpClient.execute(..)) && !within(com.dalnonex.mpulse.android..*)", throwing="ex")
	public void afterThrowingHttpClientExecute(Exception ex, JoinPoint thisJoinPoint)
	{
		MPLog.debug(LOG_TAG, "HttpClient_execute() failed on " + thisJoinPoint.getTarget().toString() +
				", throwing exception: " + ex + ", cause: " + ex.getCause());
		
		MPNetworkCallBeacon beacon = threadLocal.get();
		
		// A missing cause maps from an empty message rather than null.
		NetworkRequestException exp = NetworkRequestException.getNetworkExceptionForCause(ex.getCause() != null ? ex.getCause().getMessage() : "");
		// Beacon is null when the URL could not be read or no beacon was set on this thread.
		if (beacon != null)
		{
			beacon.setNetworkError((short)exp.getErrorCode(), ex.getMessage());
		}
	}
}
