/*
 * Wraps the InputStream returned by each HttpEntity.getContent call made outside the
 * com.dalnonex.mpulse.android packages in an MPInterceptInputStream, handing it the entity too;
 * HttpResponseAspect moves the beacon's key onto that entity when getEntity is called.
 */
package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.intercept.MPInterceptInputStream;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class HttpEntityAspect {
	private static final String LOG_TAG = "HTTPEntityAspect";

	@Pointcut("call(java.io.InputStream org.apache.http.HttpEntity.getContent(..)) && !within(com.dalnonex.mpulse.android..*)")
	void HttpEntity_getContent() {}
	
	@Around("HttpEntity_getContent()")
	public InputStream aroundHttpEntityGetContent(ProceedingJoinPoint thisJoinPoint) throws Throwable
	{
		MPLog.debug(LOG_TAG, "HttpEntity_getContent() - around() : target: " + thisJoinPoint.getTarget().toString());
		
		// The target is read before proceeding so the wrapper can be tied to the entity the stream
		// came from.
		HttpEntity target = (HttpEntity)thisJoinPoint.getTarget();

		InputStream result = (InputStream) thisJoinPoint.proceed();
        
		return new MPInterceptInputStream(result, target);
	}
}
