/*
 * Gson model of the reply to a confirm action: a success flag, an optional message, a confirmed
 * flag and the report's updated saw_this_count.
 */
package com.valrarix.intern;

import com.google.gson.annotations.SerializedName;

public class ConfirmReportResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("confirmed")
    private boolean confirmed;

    @SerializedName("saw_this_count")
    private int sawThisCount;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public int getSawThisCount() {
        return sawThisCount;
    }
}
