package com.dalnonex.mpulse.android.beacons;

import com.dalnonex.mpulse.android.collection.MPBeaconCollector;
import com.dalnonex.mpulse.android.config.MPConfig;
import com.dalnonex.mpulse.android.config.MPTouchConfig;
import com.dalnonex.mpulse.android.config.MPTouchTimer;

import java.util.Collection;
import java.util.Date;

/**
 * The timer beacon is used to time events during a session of the mPulse SDK. It is initialized with a timer name and
 * looks up the index for the given timer among the touch timers of the MPulse configuration.
 * For proper tracking, a timer must be started and ended by the customer.
 * 
 */
public class MPTimerBeacon extends MPBeacon {

	/** The timer name initialized by the user */
	private String _timerName;

	/** Total time the timer took to complete */
	private double _elapsed;

	/** The statr time for a given timer */
	private Date _startTime;

	/** Whether the timer is running or not */
	private boolean _hasTimerStarted;

	/** Whether the timer is complete or not */
	private boolean _hasTimerEnded;

	/**
	 * The constructor for {@code MPTimerBeacon}. Initializes and starts the timer specified by the timerName
	 * configured in the mPulse portal for a specific app.
	 * 
	 * @param timerName String identifying a TouchTimer, which is defined in the mPulse portal
	 * @throws Exception Failure to read the timer configuration
	 */
	public MPTimerBeacon(String timerName) throws Exception {
		_timerName = timerName;
		MPTouchConfig touchConfig = MPConfig.sharedInstance().getTouchConfig();
		// A null touch config throws here, unlike in the metric beacon. If no name matches, the
		// timer never starts.
		Collection<MPTouchTimer> timers = touchConfig.getTouchTimers();

		for (MPTouchTimer timer : timers) {
			// Does the TouchTimer Name match the beacon?
			if (timer.getName().equals(timerName)) {
				_timerIndex = timer.getIndex();
				this.startTimer();
				break;
			}
		}
	}

	/**
	 * The constructor for {@code MPTimerBeacon}. Initializes the timer specified by the timerIndex configured in the
	 * mPulse portal for a specific app.
	 * 
	 * @param timerIndex int identifying a TouchTimer, which is defined in the mPulse portal
	 */
	public MPTimerBeacon(int timerIndex) {
		// This constructor does not start the timer, so startTimer must be called before endTimer.
		_timerIndex = timerIndex;
	}

	/**
	 * The constructor for {@code MPTimerBeacon}. Initializes the timer specified by the timerName configured in the
	 * mPulse portal for a specific app and records the given elapsed time.
	 * 
	 * @param timerName String
	 * @param elapsedTime The total elapsed time which you would like to record.
	 * @throws Exception Failure to read the timer configuration
	 */
	public MPTimerBeacon(String timerName, double elapsedTime) throws Exception {
		_timerName = timerName;
		MPTouchConfig touchConfig = MPConfig.sharedInstance().getTouchConfig();
		Collection<MPTouchTimer> timers = touchConfig.getTouchTimers();

		// The timer counts as already started and ended, and the beacon is queued immediately with
		// the given elapsed time.
		for (MPTouchTimer timer : timers) {
			// Does the TouchTimer Name match the beacon?
			if (timer.getName().equals(timerName)) {
				_timerIndex = timer.getIndex();
				_timerValue = elapsedTime;
				_elapsed = elapsedTime;
				_hasTimerStarted = true;
				_hasTimerEnded = true;
				MPBeaconCollector.sharedInstance().addBeacon(this);
				break;
			}
		}
	}

	/**
	 * Starts the timer for an MPTimerBeacon.
	 */
	public void startTimer() {
		_startTime = new Date();
		_hasTimerStarted = true;
	}

	/**
	 * Stops the timer for an MPTimerBeacon and adds the beacon to the collector.
	 */
	public void endTimer() {
		// This needs startTimer first, because _startTime is null otherwise. Milliseconds become
		// seconds, for example 1234 ms gives 1.234.
		double totalTime = (System.currentTimeMillis() - _startTime.getTime()) / 1000d; // Ms to S

		_timerValue = totalTime;
		_elapsed = totalTime;
		_hasTimerEnded = true;

		// Each call queues the beacon again, so ending a timer twice queues it twice.
		MPBeaconCollector.sharedInstance().addBeacon(this);
	}

	/**
	 * Retrieves whether or not the timer has started
	 * 
	 * @return boolean timer state
	 */
	public boolean hasTimerStarted() {
		return _hasTimerStarted;
	}

	/**
	 * Retrieves whether or not the timer has ended
	 * 
	 * @return boolean timer state
	 */
	public boolean hasTimerEnded() {
		return _hasTimerEnded;
	}

	/**
	 * Retrieves the timer name from the user configuration
	 * 
	 * @return String timer name
	 */
	public String getTimerName() {
		return _timerName;
	}

	/**
	 * Sets the timer name
	 * 
	 * @param timerName timer name as a string
	 */
	public void setTimerName(String timerName) {
		_timerName = timerName;
	}

	/**
	 * Retrieves the amount of time which this beacon was running
	 * 
	 * @return double elapsed time
	 */
	public double getElapsed() {
		return _elapsed;
	}
}
