package com.dalletra.encmanlite.common;

/**
 * Result of a file check, with an optional toast text.
 */
public class CheckResult
{
    public int      retCode;
    public String   toastText;
    public int      toastLength;
    /**
     * With this constructor, toastText is null (no toast) and toastLength stays 0.
     */
    public CheckResult(int code)
    {
        retCode   = code;
        toastText = null;
    }

    public CheckResult(int code, String toast, int toastLength)
    {
        retCode     = code;
        toastText   = toast;
        this.toastLength   = toastLength;
    }
}
