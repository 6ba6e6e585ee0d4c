package com.dalnonex.mpulse.android.config;

import com.dalnonex.mpulse.android.MPLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 Holds MPTouchDimension data, parsed from a JSON string.
 */

public class MPTouchDimension {

	/**
	 * Name of dimension.
	 */
	private String _name;
	/**
	 * Slot index.
	 */
	private int _index;
	/**
	 * Configured "type"
	 */
	private String _type;
	/**
	 * Configured label
	 */
	private String _label;
	/**
	 * Configured data type
	 */
	private String _dataType;
	/**
	 * If set, hold valid action
	 */
	private MPTouchAction _action;
	/**
	 * If set, holds condition
	 */
	private MPTouchCondition _condition;
	/**
	 * Extract
	 */
	private MPTouchExtract _extract;
	/**
	 * Dimension "pageGroup" tag.
	 */
	private String _pageGroup;
	/**
	 * While this is set to true, indicates that a responder has been
	 * injected for this dimension
	 */
	private boolean _hasResponderInjected;
	/**
	 * Set to true when beacon is sent
	 */
	private boolean _beaconSent;

	private static final String LOG_TAG = "MPTouchDimension";

	/**
	 * Parsing failures never throw from here; a null or malformed string yields an object with
	 * null strings and index 0.
	 */
	public MPTouchDimension(String jsonDataString) {
		initWithJson(jsonDataString);
	}

	/**
	 * Initializer. Creates a mPT dimension and initialize it with JSON string
	 *
	 * @param jsonDataString JSON string to initialize with
	 */
	private void initWithJson(String jsonDataString) {

		// A null string leaves every field at its Java default: null references, index 0 and both
		// flags false.
		if( null == jsonDataString ) {

			return;
		}

		// A JSONException stops parsing at the failing key. Fields read before it keep their
		// values and later ones stay null.
		try {

			JSONObject jsonData = new JSONObject(jsonDataString);

			_name = jsonData.has("name")? jsonData.getString("name"): null;
			// A missing "index" becomes 0, so an absent index and an explicit 0 cannot be told
			// apart.
			_index = jsonData.has("index")? jsonData.getInt("index"): 0;
			_type = jsonData.has("type")? jsonData.getString("type"): null;
			_label = jsonData.has("label")? jsonData.getString("label"): null;
			_dataType = jsonData.has("dataType")? jsonData.getString("dataType"): null;

			if (jsonData.has("condition")) {

				// getString returns a nested object as its JSON text, which the child class parses
				// again on its own.
				_condition = new MPTouchCondition(jsonData.getString("condition"));
			}

			if (jsonData.has("action")) {

				_action = new MPTouchAction(jsonData.getString("action"));
			}

			if (jsonData.has("extract")) {

				_extract = new MPTouchExtract(jsonData.getString("extract"));
			}

			// Unlike the keys above, a missing "pageGroup" is left unassigned rather than set to
			// null explicitly. The result is the same after construction.
			if (jsonData.has("pageGroup")) {

				_pageGroup = jsonData.getString("pageGroup");
			}

		} catch (JSONException e) {

			MPLog.warn(LOG_TAG, "JSONException from initWithJson", e);
		}

		// This runs after the catch, so the flags are reset even when parsing failed partway.
		_hasResponderInjected = false;
		_beaconSent = false;
	}

	@Override
	public String toString() {

		String beaconSent = (_beaconSent)? "YES": "NO";
		// Null child objects print as an empty string. Null string fields print as "null".
		return "[MPTouchDimension: beacon sent " + beaconSent + ", pageGroup= "
				+ _pageGroup + ", name= " + _name + ", index= " + _index + ", type= " + _type
				+ ", label= " + _label + ", dataType= " + _dataType + ", condition= " +
				((null == _condition)? "" : _condition) + ", action= " +
				((null == _action)? "" : _action) + ", extract= " + ((null == _extract)? "" :
				_extract) + "]";
	}

	@Override
	public int hashCode() {

		// _index is left out of the hash while equality still compares it. Dimensions that differ
		// only by index share a hash, which is allowed. The runtime flags are excluded so the hash
		// stays stable while they change.
		return Arrays.hashCode(new Object[] { _name, _type, _label, _dataType, _action, _condition,
				_extract, _pageGroup });
	}

	/**
	 * Determine if two mPT dimensions are the same
	 *
	 * @param dimension Dimension to compare with
	 *
	 * @return `true` if dimensions are the same, `false` otherwise
	 */
	public boolean isEqualToDimension(MPTouchDimension dimension) {

		if (null == dimension) {

			return false;
		}

		// Equality covers only configured values. _beaconSent and _hasResponderInjected are
		// ignored, so a sent and an unsent dimension with the same config are equal.
		boolean haveEqualIndex = _index == dimension.getIndex();

		// Each field counts as equal when both sides are null, or when both are non-null and
		// equals() agrees.
		boolean haveEqualNames = ((null == _name && null == dimension.getName()) || (null != _name &&
				_name.equals(dimension.getName())));

		boolean haveEqualTypes = ((null == _type && null == dimension.getType()) || (null != _type &&
				_type.equals(dimension.getType())));

		boolean haveEqualLabels = ((null == _label && null == dimension.getLabel()) || (null != _label &&
				_label.equals(dimension.getLabel())));

		boolean haveEqualDataTypes = ((null == _dataType && null == dimension.getDataType()) || (null != _dataType &&
				_dataType.equals(dimension.getDataType())));

		// Child objects are compared with their own equals(), so their equality rules apply here.
		boolean haveEqualActions = ((null == _action && null == dimension.getAction()) || (null !=
				_action && _action.equals(dimension.getAction())));

		boolean haveEqualConditions = ((null == _condition && null == dimension.getCondition()) ||
				(null != _condition && _condition.equals(dimension.getCondition())));

		boolean haveEqualExtracts = ((null == _extract && null == dimension.getExtract()) || (null != _extract &&
				_extract.equals(dimension.getExtract())));

		boolean haveEqualPageGroups = ((null == _pageGroup && null == dimension.getPageGroup()) || (null != _pageGroup &&
				_pageGroup.equals(dimension.getPageGroup())));

		if (haveEqualIndex && haveEqualNames && haveEqualTypes && haveEqualLabels && haveEqualDataTypes &&
				haveEqualActions && haveEqualConditions && haveEqualExtracts && haveEqualPageGroups) {

			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object object) {

		// instanceof is false for null, so equals(null) returns false before isEqualToDimension is
		// reached.
		if (object instanceof MPTouchDimension) {

			return isEqualToDimension((MPTouchDimension) object);

		} else {

			return false;
		}
	}

	/**
	 * Return dimension name
	 */
	public String getName() {

		return _name;
	}

	/**
	 * Return slot index
	 */
	public int getIndex() {

		return _index;
	}

	/**
	 * Return dimension type
	 */
	public String getType() {

		return _type;
	}

	/**
	 * Return dimension label
	 */
	public String getLabel() {

		return _label;
	}

	/**
	 * Return dimension extract
	 */
	public MPTouchExtract getExtract() {

		return _extract;
	}

	/**
	 * Return dimension pageGroup
	 */
	public String getPageGroup() {

		return _pageGroup;
	}

	/**
	 * Set beacon sent flag
	 */
	public void setBeaconSent(boolean beaconSent) {

		_beaconSent = beaconSent;
	}

	/**
	 * Return action
	 */
	public MPTouchAction getAction() {

		return _action;
	}

	/**
	 * Return condition
	 */
	public MPTouchCondition getCondition() {

		return _condition;
	}

	/**
	 * Return beacon sent status
	 */
	public boolean getBeaconSent() {

		return _beaconSent;
	}

	/**
	 * Return hasResponderInjected status
	 */
	public boolean hasResponderInjected() {
		return _hasResponderInjected;
	}

	/**
	 * Set whether or not a responder has been injected for this dimension
	 */
	public void setHasResponderInjected(boolean _hasResponderInjected) {
		// The parameter shadows the field, so the "this." qualifier is required. Without it the
		// assignment would do nothing.
		this._hasResponderInjected = _hasResponderInjected;
	}

	public String getDataType() {
		return _dataType;
	}
}
