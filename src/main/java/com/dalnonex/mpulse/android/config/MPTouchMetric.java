package com.dalnonex.mpulse.android.config;

import com.dalnonex.mpulse.android.MPLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 Holds MPTouchMetric data, parsed from a JSON string.
 */

public class MPTouchMetric {

	/**
	 * Name of metric.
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
	 * Metric "pageGroup" tag.
	 */
	private String _pageGroup;
	/**
	 * While this is set to true, indicates that a responder has been
	 * injected for this metric
	 */
	private boolean _hasResponderInjected;
	/**
	 * Set to true when beacon is sent
	 */
	private boolean _beaconSent;

	private static final String LOG_TAG = "MPTouchMetric";

	/**
	 * Parsing failures never throw from here; a null or malformed string yields an object with
	 * null strings and index 0.
	 */
	public MPTouchMetric(String jsonDataString) {
		initWithJson(jsonDataString);
	}

	/**
	 * Initializer. Creates a mPT metric and initialize it with JSON string
	 *
	 * @param jsonDataString JSON string to initialize with
	 */
	private void initWithJson(String jsonDataString) {

		// A null string leaves every field at its Java default: null references, index 0 and both
		// flags false.
		if (null == jsonDataString) {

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
		return "[MPTouchMetric: beacon sent " + beaconSent + ", pageGroup= "
				+ _pageGroup + ", name= " + _name + ", index= " + _index + ", type= " + _type
				+ ", label= " + _label + ", dataType= " + _dataType + ", condition= " +
				((null == _condition)? "" : _condition) + ", action= " +
				((null == _action)? "" : _action) + ", extract= " + ((null == _extract)? "" :
				_extract) + "]";
	}

	@Override
	public int hashCode() {

		// _index is left out of the hash while equality still compares it, which is allowed. The
		// runtime flags are excluded so the hash stays stable while they change.
		return Arrays.hashCode(new Object[] { _name, _type, _label, _dataType, _action, _condition,
				_extract, _pageGroup });
	}

	/**
	 * Determine if two mPT metrics are the same
	 *
	 * @param metric Metric to compare with
	 *
	 * @return `true` if metrics are the same, `false` otherwise
	 */
	public boolean isEqualToMetric(MPTouchMetric metric) {

		if (null == metric) {

			return false;
		}

		// Equality covers only configured values. _beaconSent and _hasResponderInjected are
		// ignored.
		boolean haveEqualIndex = (_index == metric.getIndex());
		// Each field counts as equal when both sides are null, or when both are non-null and
		// equals() agrees.
		boolean haveEqualNames = ((null == _name && null == metric.getName()) || (null != _name &&
				_name.equals(metric.getName())));
		boolean haveEqualTypes = ((null == _type && null == metric.getType()) || (null != _type &&
				_type.equals(metric.getType())));
		boolean haveEqualLabels = ((null == _label && null == metric.getLabel()) || (null != _label &&
				_label.equals(metric.getLabel())));
		boolean haveEqualDataTypes = ((null == _dataType && null == metric.getDataType()) || (null != _dataType &&
				_dataType.equals(metric.getDataType())));
		boolean haveEqualActions = ((null == _action && null == metric.getAction()) || (null != _action &&
				_action.equals(metric.getAction())));
		boolean haveEqualConditions = ((null == _condition && null == metric.getCondition()) ||
				(null != _condition && _condition.equals(metric.getCondition())));
		boolean haveEqualExtracts = ((null == _extract && null == metric.getExtract()) || (null != _extract &&
				_extract.equals(metric.getExtract())));
		boolean haveEqualPageGroups = ((null == _pageGroup && null == metric.getPageGroup()) || (null != _pageGroup &&
				_pageGroup.equals(metric.getPageGroup())));

		if (haveEqualIndex && haveEqualNames && haveEqualTypes && haveEqualLabels && haveEqualDataTypes &&
				haveEqualActions && haveEqualConditions && haveEqualExtracts && haveEqualPageGroups) {

			return true;
		}

		return false;
	}

	@Override
	public boolean equals(Object object) {

		// instanceof is false for null, so equals(null) returns false.
		if (object instanceof MPTouchMetric) {

			return isEqualToMetric((MPTouchMetric)object);

		} else {

			return false;
		}
	}

	/**
	 * Return metric name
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
	 * Return metric type
	 */
	public String getType() {

		return _type;
	}

	/**
	 * Return metric label
	 */
	public String getLabel() {

		return _label;
	}

	/**
	 * Return metric extract
	 */
	public MPTouchExtract getExtract() {

		return _extract;
	}

	/**
	 * Return metric pageGroup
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
	 * Set whether or not a responder has been injected for this metric
	 */
	public void setHasResponderInjected(boolean _hasResponderInjected) {
		// The parameter shadows the field, so the "this." qualifier is required.
		this._hasResponderInjected = _hasResponderInjected;
	}

	public String getDataType() {
		return _dataType;
	}
}
