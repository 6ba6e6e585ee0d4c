/*
 * Accumulates timing samples given in seconds as whole milliseconds. For each sample it keeps the
 * count, min, max, sum and sum of squares, and adds one to a histogram bucket chosen by
 * MPBucketUtility. A sample whose bucket falls outside the bucket range is ignored entirely.
 */
package com.dalnonex.mpulse.android.collection;

import com.dalnonex.mpulse.android.MPLog;

public final class MPTimerData {
	private int  _count;
	private int  _min;
	private int  _max;
	private long _sum;
	private long _sumOfSquares;
	
	private MPNumberDictionary histogram;

	private static final String LOG_TAG = "MPTimerData";
	
	public MPTimerData() {
		// -1 marks "no samples yet", so getMin returns -1 and getMax returns 0 until the first
		// valid sample.
		_min = -1;
	}
	
	public int getCount() {
		return _count;
	}
	
	public int getMin() {
		return _min;
	}
	
	public int getMax() {
		return _max;
	}
	
	public long getSum() {
		return _sum;
	}
	
	public long getSumOfSquares() {
		return _sumOfSquares;
	}
	
	public void addBeacon(double requestDuration) {
        // Seconds become truncated milliseconds, e.g. 1.2345 s gives 1234 ms.
        int durationMS = (int)(requestDuration * 1000.0f);
        int bucketIndex = MPBucketUtility.getBucketIndex(durationMS);

		// Returning here leaves every statistic unchanged, so count, sum and histogram always
		// describe the same samples.
		if (bucketIndex < 0 || bucketIndex >= MPBucketUtility.BUCKET_COUNT) {
			// Skip invalid request durations
			MPLog.debug(LOG_TAG, "Invalid Request Duration: " + durationMS + " ms. Ignoring.");
			return;
		}

		_count++;
		
		if (_min == -1 ||  _min > durationMS)
			_min = durationMS;
		
		if (_max < durationMS)
			_max = durationMS;
		
		_sum += durationMS;
		// Widening before multiplying avoids int overflow, e.g. 50,000 ms squared is 2.5 billion,
		// above the int maximum.
		_sumOfSquares += (long)durationMS * durationMS;
		
		if (histogram == null)
			histogram = new MPNumberDictionary();
		
		histogram.incrementBucket(bucketIndex, 1);
	}
	
	public boolean hasHistogram() {
		return (histogram != null && histogram.size() > 0);
	}
	
	/**
	 * The array has one slot per bucket, indexed by bucket number, and is null until a valid
	 * sample arrives.
	 */
	public int[] getHistogramArray() {
		return hasHistogram()
				? histogram.asArray(MPBucketUtility.BUCKET_COUNT)
                        : null;
	}
	
	public String toString() {
		return String.format("[TimerData: count=%d, min=%d, max=%d, sum=%d, sumOfSquares=%d]",
				_count, _min, _max,
				_sum, _sumOfSquares);
	}

}
