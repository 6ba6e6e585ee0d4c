package com.dalnonex.mpulse.android.localization;

import java.util.ListResourceBundle;

/**
 * This class regroups all the Exceptions and corresponding Messages
 * supported by this SDK.
 */
public class Exceptions extends ListResourceBundle {

    /**
     * This is the contents array:
     * Object[][] - Two dimensional Object array containing
     * <Exception> <Value>
     */
    private static final Object[][] s_oContents = {
        {"MPulseException.MPulseInternalNotInitialized", "MPulseInternal Singleton has not been initialized."},
        {"MPulseException.MPActityNotInitialized", "MPActivity Singleton has not been initialized."}
    };

    @Override
    protected Object[][] getContents() {
        // The same array instance is returned on every call.
        return s_oContents;
    }
}
