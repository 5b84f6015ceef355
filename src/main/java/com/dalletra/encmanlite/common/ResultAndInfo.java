/*
 * Carries an operation's outcome as an error code, optional text and a value. Code 0 and
 * OK_WITH_WARNING both pass isOK, and any other code is a failure. getErrorTextForUser turns the
 * code and text into a localized message.
 */
package com.dalletra.encmanlite.common;

import android.content.res.Resources;

import com.dalletra.encmanlite.R;

/**
 * Return something instead of a boolean.
 * Return an object with a value and a text (for debugging or error messages).
 * In the error case, the object can be null.
 */
public class ResultAndInfo<E>
{
    /**
     * Passes isOK, yet toString still prints it with its code and text like an error.
     */
    public static final int OK_WITH_WARNING = -99;
	String errorText;
	int errorCode;
	E value;

	public ResultAndInfo (E value)
	{
		this.value = value;
		errorCode = 0; // OK
	}
	
	public ResultAndInfo (ResultAndInfo copy)
    {
        // value = null. Use this constructor carefully!
        errorCode = copy.getErrorCode();
        errorText = copy.getErrorText();
    }

	/**
	 * The value stays null, as in the code-only constructor below.
	 */
	public ResultAndInfo (int errorCode, String errorText)
	{
		this.errorCode = errorCode;
		this.errorText = errorText;
	}

	public ResultAndInfo (int errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getErrorText ()
	{
		return errorText;
	}
	public void setErrorText (String errorText)
	{
		this.errorText = errorText;
	}
	public int getErrorCode ()
	{
		return errorCode;
	}
	public boolean isOK ()
	{
		return errorCode == 0 || errorCode == OK_WITH_WARNING;
	}
    public boolean isOKWithWarning ()
    {
        return errorCode == OK_WITH_WARNING;
    }
	public void setErrorCode (int errorCode)
	{
		this.errorCode = errorCode;
	}
	public E getValue ()
	{
		return value;
	}
	
	public String getErrorTextForUser (Resources resources)
	{
	    String ret;
        if (errorText != null) {
            // Only positive codes are printed next to the text. A negative code with text, such as
            // OK_WITH_WARNING, uses the text-only message.
            if (errorCode > 0) {
                final String text = resources.getString(R.string.alert_error_internal_text_code);
                ret = String.format(text, errorText, errorCode);
            } else {
                final String text = resources.getString(R.string.alert_error_internal_text);
                ret = String.format(text, errorText);
            }
        } else {
            // Without text, the code alone is shown, whatever its value, including 0.
            final String text = resources.getString(R.string.alert_error_internal_code);
            ret = String.format(text, errorCode);
        }
	    return ret;
	}
	
	@Override
    public String toString ()
    {
		// Only code 0 shows the value; every other code, OK_WITH_WARNING included, shows the code
		// and text.
		if (errorCode == 0)
			return "ResultAndInfo(" + value  + ")";
		else
			return "ResultAndInfo(" + errorCode  + ", " + errorText + ")";
    }
}
