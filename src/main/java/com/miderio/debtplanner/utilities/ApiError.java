/*
 * Holds a backend failure's numeric code and message. Until they are set, the code is 0 and the
 * message is an empty string rather than null.
 */
package com.miderio.debtplanner.utilities;

/**
 * The error body of a failed backend response.
 */
public class ApiError {
    private int code;
    private String message = "";

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
