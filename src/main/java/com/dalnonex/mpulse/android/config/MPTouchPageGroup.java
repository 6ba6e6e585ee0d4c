package com.dalnonex.mpulse.android.config;

import com.dalnonex.mpulse.android.MPLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds page group configuration parsed from a JSON string. Unlike metrics and dimensions, it has
 * no dataType, pageGroup or beacon flag. It also carries a resolved value that is set later
 * through setPageGroupValue.
 */
public class MPTouchPageGroup {

	/**
	 * Name of page group.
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
	 * Resolved page group value
	 */
	private String _pageGroupValue;
	/**
	 * While this is set to true, indicates that a responder has been
	 * injected for this page group
	 */
	private boolean _hasResponderInjected;

	private static final String LOG_TAG = "MPTouchPageGroup";

	/**
	 * Parsing failures never throw from here; a null or malformed string yields an object with
	 * null strings and index 0.
	 */
	public MPTouchPageGroup(String jsonDataString) {
		initWithJson(jsonDataString);
	}

	/**
	 * Initializer. Creates a mPT page group and initialize it with JSON string
	 *
	 * @param jsonDataString JSON string to initialize with
	 */
	public void initWithJson(String jsonDataString) {

		// A null string returns before _hasResponderInjected is reset, so on a re-call the flag
		// keeps its current value.
		if (null == jsonDataString) {

			return;
		}

		try {

			// A JSONException stops parsing at the failing key. Fields read before it keep their
			// values.
			JSONObject jsonData = new JSONObject(jsonDataString);

			_name = jsonData.has("name")? jsonData.getString("name"): null;
			// A missing "index" becomes 0, so an absent index and an explicit 0 cannot be told
			// apart.
			_index = jsonData.has("index")? jsonData.getInt("index"): 0;
			_type = jsonData.has("type")? jsonData.getString("type"): null;
			_label = jsonData.has("label")? jsonData.getString("label"): null;

			if (jsonData.has("condition")) {

				_condition = new MPTouchCondition(jsonData.getString("condition"));
			}

			if (jsonData.has("action")) {

				_action = new MPTouchAction(jsonData.getString("action"));
			}

			if (jsonData.has("extract")) {

				_extract = new MPTouchExtract(jsonData.getString("extract"));
			}

		} catch (JSONException e) {

			MPLog.warn(LOG_TAG, "JSONException from initWithJson", e);
		}

		// This runs after the catch, so the flag is reset even when parsing failed partway.
		_hasResponderInjected = false;
	}

	@Override
	public String toString() {

		String hasResponderInjected = (_hasResponderInjected)? "YES": "NO";
		// Unlike the other classes, null child objects print here as "null" rather than as an
		// empty string.
		return "[MPTouchPageGroup: hasResponderInjected="
				+ hasResponderInjected + ", pageGroupValue= " + _pageGroupValue + ", name= "
				+ _name + ", index= " + _index + ", type= " + _type + ", label= " + _label
				+ ", condition= " + _condition + ", action= " + _action + ", extract= " + _extract
				+ "]";
	}

	@Override
	public int hashCode() {

		// _index is left out of the hash while equality compares it, which is allowed.
		// _pageGroupValue and the responder flag are left out of both the hash and equality.
		return Arrays.hashCode(new Object[] { _name, _type, _label, _action, _condition, _extract });
	}

	/**
	 * Determine whether two mPT page group objects are the same
	 * @param pageGroup Page group object to compare self to
	 *
	 * @return `true` if the page group objects are the same, `false` otherwise
	 */
	public boolean isEqualToPageGroup(MPTouchPageGroup pageGroup) {

		if (null == pageGroup) {

			return false;
		}

		// Only configured values are compared. A resolved _pageGroupValue does not make two groups
		// unequal.
		boolean haveEqualIndex = (_index == pageGroup.getIndex());
		// Each field counts as equal when both sides are null, or when both are non-null and
		// equals() agrees.
		boolean haveEqualNames = ((null == _name && null == pageGroup.getName()) || (null != _name &&
				_name.equals(pageGroup.getName())));
		boolean haveEqualTypes = ((null == _type && null == pageGroup.getType()) || (null != _type &&
				_type.equals(pageGroup.getType())));
		boolean haveEqualLabels = ((null == _label && null == pageGroup.getLabel()) || (null != _label &&
				_label.equals(pageGroup.getLabel())));
		boolean haveEqualActions = ((null == _action && null == pageGroup.getAction()) || (null != _action &&
				_action.equals(pageGroup.getAction())));
		boolean haveEqualConditions = ((null == _condition && null == pageGroup.getCondition()) ||
				(null != _condition && _condition.equals(pageGroup.getCondition())));
		boolean haveEqualExtracts = ((null == _extract && null == pageGroup.getExtract()) || (null != _extract &&
				_extract.equals(pageGroup.getExtract())));

		if (haveEqualIndex && haveEqualNames && haveEqualTypes && haveEqualLabels && haveEqualActions &&
				haveEqualConditions && haveEqualExtracts) {

			return true;
		}

		return false;
	}

	@Override
	public boolean equals(Object object) {

		// instanceof is false for null, so equals(null) returns false.
		if (object instanceof MPTouchPageGroup) {

			return isEqualToPageGroup((MPTouchPageGroup)object);

		} else {

			return false;
		}
	}

	/**
	 * Return page group name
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
	 * Return page group type
	 */
	public String getType() {

		return _type;
	}

	/**
	 * Return page group label
	 */
	public String getLabel() {

		return _label;
	}

	/**
	 * Return page group extract
	 */
	public MPTouchExtract getExtract() {

		return _extract;
	}

	/**
	 * Return resolved page group value
	 */
	public String getPageGroupValue() {

		return _pageGroupValue;
	}

	/**
	 * Set resolved page group value
	 */
	public void setPageGroupValue(String pageGroupValue) {

		// Changing this value never alters equals() or hashCode(), so objects already stored in
		// hashed collections remain findable.
		_pageGroupValue = pageGroupValue;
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
	 * Return hasResponderInjected status
	 */
	public boolean hasResponderInjected() {
		return _hasResponderInjected;
	}

	/**
	 * Set whether or not a responder has been injected for this page group
	 */
	public void setHasResponderInjected(boolean hasResponderInjected) {
		_hasResponderInjected = hasResponderInjected;
	}
}
