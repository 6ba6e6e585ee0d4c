/*
 * Lets each HttpResponse.getEntity call from outside com.dalnonex.mpulse.android run, then has the
 * shared MPInterceptDelegate move the beacon stored under the response (by HttpClientAspect, for
 * 2xx results) to the returned entity. The entity itself is returned unchanged, and
 * HttpEntityAspect later wraps that entity's content stream.
 */
package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.intercept.MPInterceptDelegate;

import org.apache.http.HttpEntity;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class HttpResponseAspect {
	private static final String LOG_TAG = "HttpResponseAspect"; 
	
	@Pointcut("call(* org.apache.http.HttpResponse.getEntity()) && !within(com.dalnonex.mpulse.android..*)")
	void HttpResponse_getEntity() {}
	
	@Around("HttpResponse_getEntity()")
	public HttpEntity aroundHttpResponseGetEntity(ProceedingJoinPoint thisJoinPoint) throws Throwable
	{
		MPLog.debug(LOG_TAG, "HttpResponse_getEntity() - around() : target: " + thisJoinPoint.getTarget().toString());

		// Proceed with the original call
		HttpEntity entity = (HttpEntity) thisJoinPoint.proceed();
		
		// The Beacon is transferred from the HttpResponse to its HttpEntity instance.
		MPInterceptDelegate.sharedInstance().switchKeyForBeacon(thisJoinPoint.getTarget(), entity);
		
		return entity;
	}
}
