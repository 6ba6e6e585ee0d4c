/*
 * Keeps running integer sums keyed by index, along with the highest index used. Sums are added
 * with incrementBucket and read out either as a list whose length follows the highest index or as
 * an array of a length the caller chooses. Unset slots read as 0, and both exports return null
 * while nothing is stored.
 */
package com.dalnonex.mpulse.android.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPNumberDictionary {
	private Map<Integer, Integer> _values;
	/**
	 * -1 while empty, so asList would build an empty list.
	 */
	private int                   _maxIndex;

	public MPNumberDictionary() {
		_values = new HashMap<Integer, Integer>();
		_maxIndex = -1;
	}

	public int size() {
		return _values.size();
	}

	/**
	 * Adds to the stored sum, e.g. incrementBucket(3, 2) twice leaves 4 at index 3; sums follow
	 * int arithmetic.
	 */
	public void incrementBucket(int index, int value) {
		Integer key = index;
		Integer currentValue = _values.get(key);
		currentValue = (currentValue == null) ? value
				: currentValue + value;

		_values.put(key, currentValue);

		if (index > _maxIndex)
			_maxIndex = index;
	}

	/**
	 * The list has maxIndex + 1 entries, so buckets {1: 5, 3: 2} give [0, 5, 0, 2].
	 */
	public List<Integer> asList() {
		if (_values.size() == 0)
			return null;

		List<Integer> buffer = new ArrayList<Integer>();

		for (int i = 0; i <= _maxIndex; i++)
			buffer.add(Integer.valueOf(0));

		for (Map.Entry<Integer, Integer> bucket : _values.entrySet()) {
			int index = bucket.getKey().intValue();
			int value = bucket.getValue().intValue();

			buffer.set(index, value);
		}

		return buffer;
	}

	/**
	 * Every index at or beyond length is dropped, and unset slots stay 0.
	 */
	public int[] asArray(int length) {
		if (_values.size() == 0)
			return null;

		int[] buffer = new int[length];

		for (Map.Entry<Integer, Integer> bucket : _values.entrySet()) {
			int index = bucket.getKey().intValue();

			// Skip any indexes outside the requested array size.
			if (index >= length)
				continue;

			int value = bucket.getValue().intValue();

			buffer[index] = value;
		}

		return buffer;
	}
}
