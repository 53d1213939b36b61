/*
 * Error carrying a numeric code and a message built from that code's description plus optional
 * details.
 */
package com.dralelix.sdk.core;

public class DqError extends Error
{
    /**
     * Error code
     */
    public final int code;

    /**
     * User-friendly message that describe error
     */
    public final String message;

    public DqError(int errorcode)
    {
        this(errorcode, null);
    }

    /**
     * Create an error object
     * @param errorcode Error code
     * @param details Additional technical info, if available
     */
    public DqError(int errorcode, String details)
    {
        code = errorcode;
        String description;
        switch (errorcode)
        {
            case 1: description = "Timeout";
                break;
            case 2: description = "Unsupported Feature";
                break;
            case 3: description = "Feature not enabled";
                break;
            case 4: description = "Bonding Error";
                break;

            case Integer.MAX_VALUE: description = "Generic error";
                break;
            default: description = "Unknown error";
        }
        // Details are appended after ": " only when non-empty; e.g. code 4 with "socket closed"
        // gives "Bonding Error: socket closed", and code 7 with null gives "Unknown error".
        message = ((details != null) && (details.length() != 0)) ? description + ": " + details : description;
    }

    public DqError(String errorMessage)
    {
        // A message alone uses code Integer.MAX_VALUE, so DqError("x") reads "Generic error: x".
        this(Integer.MAX_VALUE, errorMessage);
    }

    public boolean isBondingError()
    {
        return code == 4;
    }
}
