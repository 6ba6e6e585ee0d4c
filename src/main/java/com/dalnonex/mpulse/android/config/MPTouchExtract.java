package com.dalnonex.mpulse.android.config;

import com.dalnonex.mpulse.android.MPLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 Holds MPTouchExtract data, parsed from a JSON string.
*/

public class MPTouchExtract {

	/**
	 * Accessor
	 */
	private String _accessor;
	/**
	 * Fixed value
	 */
	private String _fixedValue;
	/**
	 * Property name
	 */
	private String _propertyName;

	private static final String LOG_TAG = "MPTouchExtract";

	/**
	 * A null or malformed string leaves all three fields null, because parsing never throws from
	 * here.
	 */
	public MPTouchExtract(String jsonDataString) {
		initWithJson(jsonDataString);
	}

	/**
	 * Initializer. Creates a mPT extract and initialize it with JSON string
	 *
	 * @param jsonDataString JSON string to initialize with
	 */
	public void initWithJson(String jsonDataString) {

		if (null == jsonDataString) {

			return;
		}

		try {

			// On a JSONException, fields assigned before the failing key keep their values.
			JSONObject jsonData = new JSONObject(jsonDataString);

			_accessor = jsonData.has("accessor")? jsonData.getString("accessor"): null;
			_fixedValue = jsonData.has("fixedValue")? jsonData.getString("fixedValue"): null;
			_propertyName = jsonData.has("propertyName")? jsonData.getString("propertyName"): null;

		} catch (JSONException e) {

			MPLog.warn(LOG_TAG, "JSONException from initWithJson", e);
		}
	}

	@Override
	public String toString() {

		// "locator=" is always printed with no value, because this class holds no locator field.
		return "[MPTouchExtract: accessor= " + _accessor + ", locator= " +
				", fixed value= " + _fixedValue + ", propertyName= " + _propertyName + "]";
	}

	@Override
	public int hashCode() {

		// The hash uses the same three fields that equality compares, so equal extracts always
		// hash alike.
		return Arrays.hashCode(new Object[] { _accessor, _propertyName, _fixedValue });
	}

	/**
	 * Determine whether two mPT extracts are the same
	 * @param extractObject Extract to compare self to
	 *
	 * @return `true` if the extracts are the same, `false` otherwise
	 */
	public boolean isEqualToExtract(MPTouchExtract extractObject) {

		if (null == extractObject) {

			return false;
		}

		boolean haveEqualAccessors = ((null == _accessor && null == extractObject.getAccessor()) ||
				(null != _accessor && _accessor.equals(extractObject.getAccessor())));

		// Hard-wired to true, so this term never affects the result.
		boolean haveEqualLocators = true; // Locators are not compared

		boolean haveEqualPropertyNames = ((null == _propertyName && null == extractObject.getPropertyName()) ||
				(null != _propertyName && _propertyName.equals(extractObject.getPropertyName())));

		boolean haveEqualFixedValues = ((null == _fixedValue && null == extractObject.getFixedValue()) ||
				(null != _fixedValue && _fixedValue.equals(extractObject.getFixedValue())));

		if (haveEqualAccessors && haveEqualLocators && haveEqualPropertyNames && haveEqualFixedValues) {

			return true;
		}

		return false;
	}

	@Override
	public boolean equals(Object object) {

		if (object instanceof MPTouchExtract) {

			return isEqualToExtract((MPTouchExtract)object);

		} else {

			return false;
		}
	}

	/**
	 * Return accessor
	 */
	public String getAccessor() {

		return _accessor;
	}

	/**
	 * Return propertyName
	 */
	public String getPropertyName() {

		return _propertyName;
	}

	/**
	 * Return fixedValue
	 */
	public String getFixedValue() {

		return _fixedValue;
	}
}
