/*
 * Defines the unchecked exception the SDK throws, built from a message ID that is looked up in the
 * resource bundle named after the Exceptions class. Both constructors resolve the text through
 * getMessage before calling super, then keep the raw ID for getMessageID.
 */
package com.dalnonex.mpulse.android;

import com.dalnonex.mpulse.android.localization.Exceptions;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Exception class for MPulse related processing.
*/
public class MPulseException extends java.lang.RuntimeException 
{
  // Used for serializable
  private static final long serialVersionUID = 1L;

  
  /**
   * Holds the lookup key rather than the resolved text, so callers can match on it in any locale.
   */
  private String m_strMessageID;
  private static final String LOG_TAG = "MPulseException";
  // Error messages for MPActivity errors.
  public final static String c_strMPActivityNotInitialized = "MPulseException.MPActityNotInitialized";

  // Error Messages for MPulseInternal errors
  public final static String c_strMPulseInternalNotInitialized = "MPulseException.MPulseInternalNotInitialized";

  public MPulseException(String strMessageID, Object ... oParams)
  {
    super(getMessage(strMessageID, oParams));

    m_strMessageID = strMessageID;
  }
  
  public MPulseException(String strMessageID, Throwable oCause, Object ... oParams)
  {
    super(getMessage(strMessageID, oParams), oCause);
    
    m_strMessageID = strMessageID;
  }

  public String getMessageID()
  {
    return m_strMessageID;
  }
  
  private static String getMessage(String strMessageID, Object ... oParams)
  {
    ResourceBundle oResourceBundle;

    oResourceBundle = ResourceBundle.getBundle(Exceptions.class.getName());

    try
    {
      String strMesssage;

      strMesssage = oResourceBundle.getString(strMessageID);

      // Parameters are applied only when given; for example "{0} failed" with the argument
      // "Config" becomes "Config failed".
      if (oParams != null && oParams.length > 0)
      {
        strMesssage = MessageFormat.format(strMesssage, oParams);
      }

      return strMesssage;
    }
    catch (MissingResourceException oException)
    {
      MPLog.warn(LOG_TAG, "No localized message for key \""
                                                + strMessageID + "\".", oException);

      // With an unknown key the message is the key itself, so building the exception still
      // succeeds.
      return (strMessageID); // Default to message ID.
    }
  }
}
