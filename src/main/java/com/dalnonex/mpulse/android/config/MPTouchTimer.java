package com.dalnonex.mpulse.android.config;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.beacons.MPTimerBeacon;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing a user touch initiated timer.
 */
public class MPTouchTimer {
    /**
     * The Touch Timers's unique name.
     */
    private String _name;

    /**
     * The Touch Timers's index.
     */
    private int _index;

    /**
     * The Touch Timers's type.
     */
    private String _type;

    /**
     * The Touch Timers's label.
     */
    private String _label;

    /**
     * The Touch Timers's start action.
     */
    private MPTouchAction _startAction;

    /**
     * The Touch Timers's start condition.
     */
    private MPTouchCondition _startCondition;

    /**
     * The Touch Timers's end action.
     */
    private MPTouchAction _endAction;

    /**
     * The Touch Timers's end condition.
     */
    private MPTouchCondition _endCondition;

    /**
     * The Touch Timers's pageGroup.
     */
    private String _pageGroup;

    /**
     * Has the start timer responder been injected for this Timer.
     */
    private boolean _hasStartTimerResponderInjected;

    /**
     * Has the end timer responder been injected for this Timer.
     */
    private boolean _hasEndTimerResponderInjected;

    /**
     * The mPulse Timer Beacon instance.
     */
    private MPTimerBeacon _beacon;

    /**
     * @param jsonDataString
     * A JSON formatted string of configuration data for this class.
     */
    public MPTouchTimer(String jsonDataString) {
        super();

        initWithJson(jsonDataString);
    }

    /**
     * Initialize the Touch Timer from a JSON string.
     *
     * @param jsonDataString
     * A JSON formatted string of configuration data for this class.
     */
    public void initWithJson(String jsonDataString) {

        // A null string leaves every field as it was, including the injected flags; only a
        // non-null call resets them below.
        if (jsonDataString == null)
            return;

        // Fields are assigned in order, so a JSONException partway leaves the earlier ones set and
        // the later ones at their previous values.
        try {
            JSONObject jsonData = new JSONObject(jsonDataString);

            // Missing keys give null for strings and 0 for index, so a missing index cannot be
            // told apart from an index of 0.
            _name = (jsonData.has("name")) ? jsonData.getString("name") : null;
            _index = (jsonData.has("index")) ? jsonData.getInt("index") : 0;
            _type = (jsonData.has("type")) ? jsonData.getString("type") : null;
            _label = (jsonData.has("label")) ? jsonData.getString("label") : null;

            // Start and end are read only as a pair; if either node is missing, both sides keep
            // their previous action and condition.
            if (jsonData.has("start") &&
                jsonData.has("end")) {
                // getJSONObject throws if "start" or "end" exists but is not an object, which ends
                // parsing here and skips pageGroup.
                JSONObject startNode = jsonData.getJSONObject("start");
                JSONObject endNode = jsonData.getJSONObject("end");

                // Setup the Timer Start settings.
                if (startNode.has("action")) {
                    // Each action and condition is only assigned when its key is present, so an
                    // absent key keeps whatever an earlier call set.
                    _startAction = new MPTouchAction(startNode.getString("action"));
                }
                if (startNode.has("condition")) {
                    _startCondition = new MPTouchCondition(startNode.getString("condition"));
                }

                // Setup the Timer End settings.
                if (endNode.has("action")) {
                    _endAction = new MPTouchAction(endNode.getString("action"));
                }
                if (endNode.has("condition")) {
                    _endCondition = new MPTouchCondition(endNode.getString("condition"));
                }
            }

            // Unlike name, type and label, pageGroup is not cleared to null when the key is
            // absent.
            if (jsonData.has("pageGroup")) {
                _pageGroup = jsonData.getString("pageGroup");
            }
        }
        catch (JSONException ex) {
            MPLog.warn(LOG_TAG, "JSONException from initWithJson", ex);
        }

        // These resets run after the catch, so even unparseable JSON marks both responders as not
        // injected.
        _hasStartTimerResponderInjected = false;
        _hasEndTimerResponderInjected = false;
    }

    /**
     * Returns \a true if there is a startAction or \a false if not.
     *
     * \return A boolean indicating that there is a a startAction for this timer.
     */
    public boolean isStartAction() {
        boolean retval = false;
        // A start action only counts when its name is non-null and non-empty; an action object
        // with an empty name reads as no action.
        if (_startAction != null && (_startAction.getName() != null && (!_startAction.getName().isEmpty()))) {
            retval = true;
        }
        return retval;
    }

    /**
     * Returns \a true if there is a startCondition or \a false if not.
     *
     * \return A boolean indicating that there is a a startCondition for this timer.
     */
    public boolean isStartCondition() {
        boolean retval = false;
        // A condition counts only when its accessor is non-null and non-empty.
        if (_startCondition != null && (_startCondition.getAccessor() != null && (!_startCondition.getAccessor().isEmpty()))) {
            retval = true;
        }
        return retval;
    }

    /**
     * Returns \a true if there is a endAction or \a false if not.
     *
     * \return A boolean indicating that there is a a endAction for this timer.
     */
    public boolean isEndAction() {
        boolean retval = false;
        if (_endAction != null && (_endAction.getName() != null && (!_endAction.getName().isEmpty()))) {
            retval = true;
        }
        return retval;
    }

    /**
     * Returns \a true if there is a endCondition or \a false if not.
     *
     * \return A boolean indicating that there is a a endCondition for this timer.
     */
    public boolean isEndCondition() {
        boolean retval = false;
        if (_endCondition != null && (_endCondition.getAccessor() != null && (!_endCondition.getAccessor().isEmpty()))) {
            retval = true;
        }
        return retval;
    }

    /**
     * Returns a string representation of this class.
     *
     * @return The summary of this class instance as a string.
     */
    public String toString() {
        String startTimerResponderInjected = (_hasStartTimerResponderInjected) ? "YES" : "NO";
        String endTimerResponderInjected = (_hasEndTimerResponderInjected) ? "YES" : "NO";
        // There is no separator between the start flag and the next label, so the output reads as
        // in "NOhasEndTimerResponderInjected".
        return new StringBuilder("[MPTouchTimer: hasStartTimerResponderInjected ")
                    .append(startTimerResponderInjected)
                    .append("hasEndTimerResponderInjected ")
                    .append(endTimerResponderInjected)
                    .append(", beacon= ")
                    .append(_beacon)
                    .append(", name= ")
                    .append(_name)
                    .append(", index= ")
                    .append(_index)
                    .append(", type= ")
                    .append(_type)
                    .append(", label= ")
                    .append(_label)
                    .append(", startAction= ")
                    .append(_startAction)
                    .append(", startCondition= ")
                    .append(_startCondition)
                    .append(", endAction= ")
                    .append(_endAction)
                    .append(", endCondition= ")
                    .append(_endCondition)
                    .append(", pageGroup= ")
                    .append(_pageGroup)
                    .append("]").toString();
    }

    @Override
    public int hashCode() {
        // The hash leaves out the index, the injected flags and the beacon. Timers that differ
        // only in those fields hash the same, which stays consistent with equals.
        final Object[] items = {
          _name
        , _type
        , _label
        , _startAction
        , _startCondition
        , _endAction
        , _endCondition
        , _pageGroup
        };
        // Arrays.hashCode treats null elements as 0, so unset fields are allowed here.
        return Arrays.hashCode(items);
    }

    /**
     * Checks to determine of the \a timer is the same or equivalent to this MPTouchTimer instance.
     *
     * @param timer
     *          An instance of the MPTouchTimer for comparison.
     * @return \a true if the MPTouchTimer is equivalent to this MPTouchTimer, \a false otherwise.
     */
    public boolean isEqualToTimer(MPTouchTimer timer) {

        if (timer == null) {
            return false;
        }

        // Equality covers the index and all parsed fields but ignores the injected flags and the
        // beacon, so runtime state never changes whether two timers are equal.
        boolean haveEqualIndex = (_index == timer.getIndex());
        // Two null values count as equal, and null against a non-null value does not.
        boolean haveEqualNames = ((_name == null) && (timer.getName() == null)) || ((_name != null) && _name.equals(timer.getName()));
        boolean haveEqualTypes = ((_type == null) && (timer.getType() == null)) || ((_type != null) && _type.equals(timer.getType()));
        boolean haveEqualLabels = ((_label == null) && (timer.getLabel() == null)) || ((_label != null) && _label.equals(timer.getLabel()));
        boolean haveEqualStartActions = ((_startAction == null) && (timer.getStartAction() == null)) || ((_startAction != null) && _startAction.equals(timer.getStartAction()));
        boolean haveEqualStartConditions = ((_startCondition == null) && (timer.getStartCondition() == null)) || ((_startCondition != null) && _startCondition.equals(timer.getStartCondition()));
        boolean haveEqualEndActions = ((_endAction == null) && (timer.getEndAction() == null)) || ((_endAction != null) && _endAction.equals(timer.getEndAction()));
        boolean haveEqualEndConditions = ((_endCondition == null) && (timer.getEndCondition() == null)) || ((_endCondition != null) && _endCondition.equals(timer.getEndCondition()));
        boolean haveEqualPageGroups = ((_pageGroup == null) && (timer.getPageGroup() == null)) || ((_pageGroup != null) && _pageGroup.equals(timer.getPageGroup()));

        if (haveEqualIndex &&
            haveEqualNames &&
            haveEqualTypes &&
            haveEqualLabels &&
            haveEqualStartActions &&
            haveEqualStartConditions &&
            haveEqualEndActions &&
            haveEqualEndConditions &&
            haveEqualPageGroups) {
          return true;
        }
        else {
          return false;
        }
    }

    /**
     * Checks to determine of the \a timer is the same or equivalent to this MPTouchTimer instance.
     *
     * @param object
     *          An Object or MPTouchTimer for comparison.
     * @return \a true if the MPTouchTimer is equivalent to this MPTouchTimer, \a false otherwise.
     */
    public boolean equals(Object object) {

        // instanceof is false for null, so equals(null) returns false before isEqualToTimer is
        // reached.
        if (object instanceof MPTouchTimer)
            return isEqualToTimer((MPTouchTimer)object);
        else
            return false;
    }

    /**
     * Returns a boolean indicating if a Start Timer Responder has been injected.
     *
     * \return a boolean indicating if a Start Timer Responder has been injected.
     */
    public boolean hasStartTimerResponderInjected() {
        return _hasStartTimerResponderInjected;
    }

    /**
     * Sets a boolean indicating if a Start Timer Responder has been injected.
     *
     * \param hasStartTimerResponderInjected
     *          If True, a Start Timer Responder is injected and False is not.
     */
    public void setHasStartTimerResponderInjected(boolean hasStartTimerResponderInjected) {
        _hasStartTimerResponderInjected = hasStartTimerResponderInjected;
    }

    /**
     * Returns a boolean indicating if a End Timer Responder has been injected.
     *
     * \return a boolean indicating if a End Timer Responder has been injected.
     */
    public boolean hasEndTimerResponderInjected() {
        return _hasEndTimerResponderInjected;
    }

    /**
     * Sets a boolean indicating if a End Timer Responder has been injected.
     *
     * \param hasEndTimerResponderInjected
     *          If True, a End Timer Responder is injected and False if not.
     */
    public void setHasEndTimerResponderInjected(boolean hasEndTimerResponderInjected) {
        _hasEndTimerResponderInjected = hasEndTimerResponderInjected;
    }

    /**
     * Gets the Touch Timer name.
     *
     * \return The Touch Timer's name.
     */
    public String getName() {
        return _name;
    }

    /**
     * Gets the Touch Timer index.
     *
     * \return The Touch Timer's index.
     */
    public int getIndex() {
        return _index;
    }

    /**
     * Gets the Touch Timer type.
     *
     * \return The Touch Timer type.
     */
    public String getType() {
        return _type;
    }

    /**
     * Gets the label.
     *
     * \return The label.
     */
    public String getLabel() {
        return _label;
    }

    /**
     * Gets the pageGroup.
     *
     * \return The pageGroup.
     */
    public String getPageGroup() {
        return _pageGroup;
    }

    /**
     * Gets the Touch Timer start action.
     *
     * \return The Touch Timer start action.
     */
    public MPTouchAction getStartAction() {
        return _startAction;
    }

    /**
     * Gets the Touch Timer start condition.
     *
     * \return The Touch Timer start condition.
     */
    public MPTouchCondition getStartCondition() {
        return _startCondition;
    }

    /**
     * Gets the Touch Timer end action.
     *
     * \return The Touch Timer end action.
     */
    public MPTouchAction getEndAction() {
        return _endAction;
    }

    /**
     * Gets the Touch Timer end condition.
     *
     * \return The Touch Timer end condition.
     */
    public MPTouchCondition getEndCondition() {
        return _endCondition;
    }

    /**
     * Gets the MPTimerBeacon instance.
     *
     * \return The MPTimerBeacon instance.
     */
    public MPTimerBeacon getBeacon() {
        return _beacon;
    }

    /**
     * Sets the MPTimerBeacon instance.
     *
     * \param beacon
     *          The MPTimerBeacon instance.
     */
    public void setBeacon(MPTimerBeacon beacon) {
        _beacon = beacon;
    }

    private static final String LOG_TAG = "MPTouchTimer";
}
