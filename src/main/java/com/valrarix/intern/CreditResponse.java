/*
 * Gson model of a credits reply: a success flag, an optional message and a credit count.
 */
package com.valrarix.intern;

import com.google.gson.annotations.SerializedName;

public class CreditResponse {

    @SerializedName("success")
    public boolean success;

    @SerializedName("message")
    public String message;

    @SerializedName("credits")
    public int credits;
}
