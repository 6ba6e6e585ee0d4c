/*
 * Empty base type that the touch handler's sharedInstance returns.
 */
package com.dalnonex.mpulse.android.touchhandler;

public abstract class MPAbstractTouchHandlerThread {}
