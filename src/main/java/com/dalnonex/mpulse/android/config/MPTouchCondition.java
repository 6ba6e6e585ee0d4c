package com.dalnonex.mpulse.android.config;

import com.dalnonex.mpulse.android.MPLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MPTouchCondition class holds a touch condition parsed from JSON
 */
public class MPTouchCondition {
	// Member Variables
	private String _accessor;
	private String _propertyName;
	private String _value;
	
	// Log tag
	private static final String LOG_TAG = "MPTouchCondition";
	
	/**
	 * Initializes a MPTouchCondition from the specified JSON data
	 *
	 * @param jsonDataString  The JSON data to initialize the MPTouchCondition
	 */
	public MPTouchCondition(String jsonDataString) {
		initWithJson(jsonDataString);
	}
	
	/**
	 * Initialize a MPTouchCondition with JSON data
	 *
	 * @param jsonDataString	The JSON data to initialize the MPTouchCondition.
	 */
	public void initWithJson(String jsonDataString) {
		if (jsonDataString == null)
			return;
		
		try {
			JSONObject jsonData = new JSONObject(jsonDataString);
			// A missing key leaves its field null. Malformed JSON leaves all three fields at their
			// previous values.
			_accessor = jsonData.has("accessor") ? jsonData.getString("accessor") : null;
			_propertyName = jsonData.has("propertyName") ? jsonData.getString("propertyName") : null;
			_value = jsonData.has("value") ? jsonData.getString("value") : null;
		} catch (JSONException e) {
			MPLog.warn(LOG_TAG, "JSONException from initWithJson", e);
		}
	}
	
	
	/**
	 * Returns a debug-friendly `String` version of this MPTouchCondition.
	 *
	 * @return Returns  debug-friendly String
	 */
	@Override
	public String toString() {
		// Null fields print as "null" here, unlike MPTouchAction, which prints them as empty.
		return "[MPTouchCondition: " + "accessor= " + _accessor + ", locator= " + ", propertyName= " + _propertyName + ", value= " + _value + "]";
	}
	
	/**
	 * Simple hashing algorithm to generate the hashcode for the MPTouchCondition
	 *
	 * @return The hashcode for the MPTouchCondition
	 */
	@Override
	public int hashCode() {
		// This hashes the same three fields that isEqualToCondition compares, which keeps hashCode
		// consistent with equals.
		return Arrays.hashCode(new Object[] { _accessor, _propertyName, _value });
	}
	
	/**
	 * Compare this instance against the specified condition to determine if the conditions are the same
	 *
	 * @param conditionObject	 The MPTouchCondition Object to compare against this MPTouchCondition
	 *
	 * @return TRUE if the specified condition equals this condition; otherwise FALSE.
	 */
	public boolean isEqualToCondition(MPTouchCondition conditionObject) {
		if (conditionObject == null)
			return false;
		
		// Check to see if the accessor, name, locator, and value are the same.		
		boolean isEqualAccessors = _accessor == null && conditionObject.getAccessor() == null || _accessor != null && _accessor.equals(conditionObject.getAccessor());
		// Locators are not compared, so matching depends only on accessor, property name and
		// value.
		boolean isEqualLocators = true;
		boolean isEqualPropertyNames = _propertyName == null && conditionObject.getPropertyName() == null || _propertyName != null && _propertyName.equals(conditionObject.getPropertyName());
		boolean isEqualValues = _value == null && conditionObject.getValue() == null || _value != null && _value.equals(conditionObject.getValue());

		return isEqualAccessors && isEqualLocators && isEqualPropertyNames && isEqualValues;
	}
	
	/**
	 * Overriding the equals() method to perform an equality check between this MPTouchCondition and an object
	 *
	 * @param object	The object to compare against this MPTouchCondition
	 *
	 * @return Returns whether or not the two objects are equal
	 */
	@Override
	public boolean equals(Object object) {
		// Unlike MPTouchAction.equals, this uses instanceof, so a subclass instance can equal an
		// MPTouchCondition.
		if (object instanceof MPTouchCondition) {
			return isEqualToCondition((MPTouchCondition) object);
		}
		
		return false;
	}

	/**
	 * @return the _accessor
	 */
	public String getAccessor() {
		return _accessor;
	}

	/**
	 * @return the _propertyName
	 */
	public String getPropertyName() {
		return _propertyName;
	}

	/**
	 * @return the _value
	 */
	public String getValue() {
		return _value;
	}
}
