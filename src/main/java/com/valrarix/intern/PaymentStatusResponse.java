/*
 * Holds the JSON reply of the payment-status request, filled by Gson through the SerializedName
 * keys; PaymentResultActivity reads success and status to pick a state, and displays amount,
 * packageCredits and currentBalance.
 */
package com.valrarix.intern;

import com.google.gson.annotations.SerializedName;

public class PaymentStatusResponse {
    @SerializedName("success")
    public boolean success;

    @SerializedName("order_id")
    public String orderId;

    @SerializedName("status")
    public String status;

    @SerializedName("amount")
    public String amount;

    @SerializedName("package_credits")
    public int packageCredits;

    @SerializedName("current_balance")
    public int currentBalance;

    @SerializedName("message")
    public String message;
}
