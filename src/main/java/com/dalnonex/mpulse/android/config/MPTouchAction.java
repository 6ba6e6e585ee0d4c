package com.dalnonex.mpulse.android.config;

import com.dalnonex.mpulse.android.MPLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MPTouchAction class holds a touch action parsed from JSON
 */
public class MPTouchAction {
	// Member Variables
	private String _name;
	
	// Log tag
	private static final String LOG_TAG = "MPTouchAction";
	
	/**
	 * A method to initialize MPTouchAction object with JSON data
	 *
	 * @param jsonDataString	The JSON data to initialize the MPTouchAction.
	 */
	public MPTouchAction(String jsonDataString) {
		initWithJson(jsonDataString);
	}
	
	/**
	 * Initialize a MPTouchAction with JSON data
	 *
	 * @param jsonDataString	The JSON data to initialize the MPTouchAction.
	 */
	public void initWithJson(String jsonDataString) {
		if (jsonDataString == null)
			return;
		
		try {
			JSONObject jsonData = new JSONObject(jsonDataString);
			
			// A missing name leaves it null. Malformed JSON only logs and leaves the previous name
			// unchanged.
			_name = jsonData.has("name") ? jsonData.getString("name") : null;
		} catch (JSONException e) {
			MPLog.warn(LOG_TAG, "JSONException from initWithJson", e);
		}
	}
	
	/**
	 * Returns a debug-friendly `String` version of this MPTouchAction.
	 *
	 * @return Returns  debug-friendly String
	 */
	@Override
	public String toString() {
		// A null name prints as empty. The locator slot is always printed empty.
		return "[MPTouchAction : " + "name= " + (_name == null ? "" : _name) + ", locator= " + "]";
	}
	
	/**
	 * Simple hashing algorithm to generate the hashcode for the MPTouchAction
	 *
	 * @return The hashcode for the MPTouchAction
	 */
    @Override
    public int hashCode() {
        // This hashes only the name, which matches isEqualToAction, so equal actions hash the
        // same.
        return Arrays.hashCode(new Object[] { _name });
    }

	/**
	 * isEqualToAction method is used for check equality between two action objects
	 *
	 *
	 * @param action	The MPTouchAction Object to compare against this MPTouchAction
	 *
	 * @return boolean indicates whether the action equal to action
	 */
	public boolean isEqualToAction(MPTouchAction action) {
		if (action == null)
			return false;
		
		// Check to see if the name and locator are the same.
		boolean isEqualNames = _name == null && action.getName() == null || _name != null && _name.equals(action.getName());
		// Locators are not compared, so actions match on name alone.
		boolean isEqualLocators = true;
		
		return isEqualNames && isEqualLocators;
	}
	
	/**
	 * Overriding the equals() method to perform an equality check between this MPTouchAction and an object
	 *
	 * @param object	The object to compare against this MPTouchAction
	 *
	 * @return Returns whether or not the two objects are equal
	 */
	@Override
	public boolean equals(Object object) {
		// The exact class is compared, so a subclass instance never equals an MPTouchAction.
		if (object == null || getClass() != object.getClass())
			return false;
		
		if (this == object)
			return true;
		
		return isEqualToAction((MPTouchAction) object);
	}

	/**
	 * @return the _name
	 */
	public String getName() {
		return _name;
	}
}
