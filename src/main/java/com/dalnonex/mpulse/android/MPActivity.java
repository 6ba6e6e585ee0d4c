package com.dalnonex.mpulse.android;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Process-wide holder of the current Activity; sharedInstance throws until initializeWithActivity
 * has run once.
 */
public class MPActivity
{
    private static Object sharedLockObject = new Object();
    private static MPActivity activityInstance;


    /**
     *
     * @return MPActivity - Instance of this class
     */
    public static MPActivity sharedInstance()
    {
        synchronized (sharedLockObject)
        {
            if (activityInstance == null)
            {
                throw new MPulseException(MPulseException.c_strMPActivityNotInitialized);
            }

            return activityInstance;
        }
    }

    /**
     *
     * @param activity Activity to track; replaces the current one if already initialized
     * @return MPActivity - Instance of this class
     */
    public static MPActivity initializeWithActivity(
            Activity activity)
    {
        synchronized (sharedLockObject)
        {
            if (activityInstance == null)
            {
                activityInstance = new MPActivity(activity);
            }
            else
            {
                // Later calls reuse the one instance and only swap the tracked Activity.
                activityInstance.setActivity(activity);
            }
        }
        // Read outside the lock, but once set the instance is never cleared, so this is never null
        // here.
        return activityInstance;
    }

    /*
     * Constructor for MPActivity
     */
    private MPActivity(Activity activity)
    {
        this.setActivity(activity);
    }

    // Weak reference to current activity on the stack will avoid any dangling
    // references once its gone out of scope
    private WeakReference<Activity> m_activity;

    /**
     * Each call replaces the reference, so only the most recent Activity is tracked.
     */
    public void setActivity(Activity activity)
    {
        synchronized (sharedLockObject)
        {
            m_activity = new WeakReference<Activity>(activity);
        }
    }

    public Activity getActivity()
    {
        synchronized (sharedLockObject)
        {
            // Returns null once the Activity has been garbage collected; callers must check.
            return m_activity.get();
        }
    }

}
