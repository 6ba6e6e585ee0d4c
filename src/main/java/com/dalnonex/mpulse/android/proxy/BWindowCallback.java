/*
 * Wraps an Activity as an Android Window.Callback that logs window events through MPLog and passes
 * each one on to that activity. The activity is held only through a weak reference, and every
 * forwarding method looks it up again through getCallback() for each event. Return values from the
 * activity are handed back unchanged, so the window gets the same result it would from the
 * activity directly. The four action-mode callbacks are the exception: they are answered here and
 * never reach the activity.
 */
package com.dalnonex.mpulse.android.proxy;

import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.dalnonex.mpulse.android.MPLog;

import java.lang.ref.WeakReference;

/**
 * mPulse - Window callback that logs window events and forwards them to the wrapped Activity.
 */
public class BWindowCallback implements Window.Callback {

    private static final String LOG_TAG = "BWindowCallback";
    /**
     * A weak reference, so this wrapper does not keep the activity from being garbage collected.
     * The constructor always sets it, so it is non-null after construction, but get() can return
     * null once the activity is collected.
     */
    WeakReference<Activity> m_activity = null;

    public BWindowCallback(Activity activity) {
        m_activity = new WeakReference<Activity>(activity);
    }

    /**
     * Returns the activity itself, because Activity implements Window.Callback. Since it is read
     * again for each event, every event goes to whatever the weak reference holds at that moment.
     * The log line runs before the null check.
     */
    public Window.Callback getCallback() {
        MPLog.debug(LOG_TAG, new StringBuilder("MPulse - BWindowCallback.getCallback() - m_activity : ").append(m_activity).
                append(" | m_activity.get() : ").append(m_activity.get()).toString());

        if (m_activity == null) {
            return null;
        }

        return m_activity.get();
    }

    /**
     * Returns the same object as getCallback(), but typed as Activity and without logging.
     */
    public Activity getActivity() {
        return m_activity.get();
    }

    /**
     * The boolean from the activity is returned as is, so the window sees exactly the result the
     * activity reported for the event.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        MPLog.debug(LOG_TAG, new StringBuilder("MPulse - BWindowCallback.dispatchKeyEvent() - event : ").append(event).toString());

        return getCallback().dispatchKeyEvent(event);
    }

    /**
     * Forwarded without logging, like dispatchGenericMotionEvent, unlike the other dispatch
     * methods.
     */
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return getCallback().dispatchKeyShortcutEvent(event);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        MPLog.debug(LOG_TAG, new StringBuilder("MPulse - BWindowCallback.dispatchTouchEvent() - event : ").append(event).toString());

        return getCallback().dispatchTouchEvent(event);
    }

    /**
     * Trackball events are logged and forwarded the same way as touch events.
     */
    public boolean dispatchTrackballEvent(MotionEvent event) {
        MPLog.debug(LOG_TAG, new StringBuilder("MPulse - BWindowCallback.dispatchTrackballEvent() - event : ").append(event).toString());

        return getCallback().dispatchTrackballEvent(event);
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return getCallback().dispatchGenericMotionEvent(event);
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        MPLog.debug(LOG_TAG, new StringBuilder("MPulse - BWindowCallback.dispatchPopulateAccessibilityEvent() - event : ").append(event).toString());

        return getCallback().dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * The view created by the activity, which may be null, is returned unchanged.
     */
    public View onCreatePanelView(int featureId) {
        MPLog.debug(LOG_TAG, new StringBuilder("MPulse - BWindowCallback.onCreatePanelView() - featureId : ").append(featureId).toString());

        return getCallback().onCreatePanelView(featureId);
    }

    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        MPLog.debug(LOG_TAG, new StringBuilder("MPulse - BWindowCallback.onCreatePanelMenu() - featureId : ").append(featureId).toString());

        return getCallback().onCreatePanelMenu(featureId, menu);
    }

    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        MPLog.debug(LOG_TAG, new StringBuilder("MPulse - BWindowCallback.onPreparePanel() - featureId : ").append(featureId).toString());

        return getCallback().onPreparePanel(featureId, view, menu);
    }

    public boolean onMenuOpened(int featureId, Menu menu) {
        MPLog.debug(LOG_TAG, new StringBuilder("MPulse - BWindowCallback.onMenuOpened() - featureId : ").append(featureId).toString());

        return getCallback().onMenuOpened(featureId, menu);
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        MPLog.debug(LOG_TAG, new StringBuilder("MPulse - BWindowCallback.onMenuItemSelected() - featureId : ").append(featureId).toString());

        return getCallback().onMenuItemSelected(featureId, item);
    }

    /**
     * The void callbacks from here on only log and forward, and have nothing to pass back.
     */
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        MPLog.debug(LOG_TAG, new StringBuilder("MPulse - BWindowCallback.onWindowAttributesChanged() - attrs : ").append(attrs).toString());

        getCallback().onWindowAttributesChanged(attrs);
    }

    public void onContentChanged() {
        MPLog.debug(LOG_TAG, "MPulse - BWindowCallback.onContentChanged()");

        getCallback().onContentChanged();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        MPLog.debug(LOG_TAG, new StringBuilder("MPulse - BWindowCallback.onWindowFocusChanged() - hasFocus : ").append(hasFocus).toString());

        getCallback().onWindowFocusChanged(hasFocus);
    }

    public void onAttachedToWindow() {
        MPLog.debug(LOG_TAG, "MPulse - BWindowCallback.onAttachedToWindow()");

        getCallback().onAttachedToWindow();
    }

    public void onDetachedFromWindow() {
        MPLog.debug(LOG_TAG, "MPulse - BWindowCallback.onDetachedFromWindow()");

        getCallback().onDetachedFromWindow();
    }

    public void onPanelClosed(int featureId, Menu menu) {
        MPLog.debug(LOG_TAG, new StringBuilder("MPulse - BWindowCallback.onPanelClosed() - featureId : ").append(featureId).toString());

        getCallback().onPanelClosed(featureId, menu);
    }

    public boolean onSearchRequested() {
        MPLog.debug(LOG_TAG, "MPulse - BWindowCallback.onSearchRequested()");

        return getCallback().onSearchRequested();
    }

    /**
     * This SearchEvent overload is forwarded separately from the no-argument onSearchRequested(),
     * so each reaches the matching method on the activity.
     */
    public boolean onSearchRequested(SearchEvent searchEvent) {
        MPLog.debug(LOG_TAG, new StringBuilder("MPulse - BWindowCallback.onSearchRequested() - searchEvent : ").append(searchEvent).toString());

        return getCallback().onSearchRequested(searchEvent);
    }

    /**
     * Neither overload is forwarded. Both return null without asking the activity, so any action
     * mode the activity would supply is not used.
     */
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return null;
    }

    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return null;
    }

    /**
     * Left empty, so the activity is never told that an action mode started or finished through
     * this wrapper.
     */
    public void onActionModeStarted(ActionMode mode) {
    }

    public void onActionModeFinished(ActionMode mode) {
    }
}
