/*
 * Before each execution of an Activity's onCreate(Bundle), logs the target and passes it to
 * MPActivity.initializeWithActivity, so this setup runs on every activity creation.
 */
package com.dalnonex.mpulse.android.aspects;

import android.app.Activity;

import com.dalnonex.mpulse.android.MPActivity;
import com.dalnonex.mpulse.android.MPLog;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

// Android specific Aspect-Oriented Programming definitions.

@Aspect
public class ActivityAspects {
	private static final String LOG_TAG = "ActivityAspects";

	/**
	 * args(android.os.Bundle) limits matches to the one-Bundle overload, and the within clause
	 * keeps this aspect's own code from matching.
	 */
	@Pointcut("execution(* android.app.Activity.onCreate(..)) && (args(android.os.Bundle) && !within(com.dalnonex.mpulse.android.aspects.ActivityAspects))")
	void Activity_onCreate() {
	}

	@Before("Activity_onCreate() && args(android.os.Bundle)")
	public void beforeActivityOnCreate(JoinPoint thisJoinPoint) {
		
		MPLog.debug(LOG_TAG, "MPulse - " + LOG_TAG + " - after() : Activity_onCreate() - target: " + thisJoinPoint.getTarget());
        
		// The cast holds because an execution join point on Activity.onCreate always has an
		// Activity as its target.
		Activity activity = (Activity) thisJoinPoint.getTarget();
		MPActivity.initializeWithActivity(activity);
	}
}
