package com.dalnonex.mpulse.android.collection;

/**
 * Places durations into the 122 histogram buckets that MPTimerData counts and MPBatch encodes.
 * Buckets are ordered by duration and get wider as durations grow:
 * 10 ms wide up to 100 ms, 25 ms up to 1 s, 100 ms up to 5 s, 250 ms up to 10 s,
 * 5 s up to 1 minute and 10 s up to 2 minutes.
 */
public final class MPBucketUtility {
	static final int BUCKET_COUNT = 122;

	// Each step covers durations below its limit, in buckets of the given width.
	private static final int[] STEP_LIMITS = { 100, 1000, 5000, 10000, 60000, 120000 };
	/**
	 * Bucket counts per step are 10, 36, 40, 20, 10 and 6, which add up to BUCKET_COUNT.
	 */
	private static final int[] STEP_WIDTHS = {  10,   25,  100,   250,  5000,  10000 };

	/**
	 * Returns the bucket of a duration in milliseconds: -1 for a negative duration and
	 * BUCKET_COUNT for 2 minutes or more, so that callers skip durations out of range.
	 */
	public static int getBucketIndex(int durationMS) {
		if (durationMS < 0)
			return -1;

		int stepStart = 0;
		int firstBucket = 0;

		for (int i = 0; i < STEP_LIMITS.length; i++) {
			if (durationMS < STEP_LIMITS[i])
				return firstBucket + (durationMS - stepStart) / STEP_WIDTHS[i];

			firstBucket += (STEP_LIMITS[i] - stepStart) / STEP_WIDTHS[i];
			stepStart = STEP_LIMITS[i];
		}

		return BUCKET_COUNT;
	}
}
