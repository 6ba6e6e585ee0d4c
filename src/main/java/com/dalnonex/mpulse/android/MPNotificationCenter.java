package com.dalnonex.mpulse.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MPNotificationCenter is a singleton instance that handles 
 * distributing notifications to any observers that have registered 
 * for a notification. Use MPNotificationCenter to post notifications
 * that may be of use to others.
 */
public final class MPNotificationCenter {
	private final static String LOG_TAG = "MPNotificationCenter";
	
	/**
	 * Carries the name and the caller's userInfo map as given; observers all see the same map
	 * object.
	 */
	public static final class MPNotification {
		private String _name;
		private Map<String, String> _userInfo;
		
		public MPNotification(String name, Map<String, String> userInfo) {
			_name = name;
			_userInfo = userInfo;
		}
		
		public String getName() {
			return _name;
		}
		
		public Map<String, String> getUserInfo() {
			return _userInfo;
		}
	}
	
	public interface MPNotificationCenterObserver {
		public void onNotification(MPNotification notification);
	}
	
	private final static MPNotificationCenter sharedInstance = new MPNotificationCenter();
	
	public static MPNotificationCenter defaultCenter() {
		return sharedInstance;
	}

	/**
	 * Maps notification name to observers in registration order; guarded by synchronizing on this
	 * map.
	 */
	private Map<String, List<MPNotificationCenterObserver>> _observers;
	
	private MPNotificationCenter() {
		_observers = new HashMap<String, List<MPNotificationCenterObserver>>();
	}
	
	/**
	 * Post a notification to any observers interested in the currently posted notification.
	 * 
	 * @param notificationName Name of the notification that we're posting.
	 * @param notificationSender Object that posted this notification (typically this).
	 * @param notificationUserInfo Map of additional information about this notification.
	 */
	public void postNotificationName(String notificationName, Object notificationSender, Map<String, String> notificationUserInfo) {
		// Observers run on the posting thread while the lock is held, so an observer that calls
		// addObserver on another thread would block; same-thread re-entry adding to this list can
		// break the iteration.
		synchronized (_observers) {
			List<MPNotificationCenterObserver> observers = _observers.get(notificationName); 
			if (observers == null) {
				// Nobody is registered for this notification! No-op.
				return;
			}
			
			MPNotification notification = new MPNotification(notificationName, notificationUserInfo);
			
			for (MPNotificationCenterObserver observer : observers) {
				MPLog.debug(LOG_TAG, "Sending notification \"" + notificationName + "\" to observer " + observer);
				observer.onNotification(notification);
			}
		}
	}
	
	/**
	 * Add the MPNotificationCenterObserver to the list of observers for the
	 * given notification.
	 * 
	 * @param observer Observer object that implements the MPNotificationCenterObserver interface. onNotification will be called when an event has been emitted.
	 * @param notificationName Name of the notification that the observer wishes to observe. 
	 */
	public void addObserver(MPNotificationCenterObserver observer, String notificationName) {
		synchronized (_observers) {
			List<MPNotificationCenterObserver> observers = _observers.get(notificationName);
			if (observers == null) {
				observers = new ArrayList<MPNotificationCenterObserver>();
				_observers.put(notificationName, observers);
			}
			MPLog.debug(LOG_TAG, "Adding observer " + observer + " for notification \"" + notificationName + "\"");
			// No duplicate check: adding an observer twice makes it receive each notification
			// twice. There is no way to remove one.
			observers.add(observer);
		}
	}
}
