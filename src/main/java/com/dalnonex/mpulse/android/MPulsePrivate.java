/*
 * Extends MPulse with abstract accessors for the API key and server URL.
 */
package com.dalnonex.mpulse.android;

import java.net.URL;

public abstract class MPulsePrivate extends MPulse
{

    public abstract String getAPIKey();
    
    public abstract void setAPIKey(String strAPIKey);
    
    public abstract URL getServerURL();
    
    
}
