/*
 * Gson model of a payment creation reply, with public fields; amount is kept as the string sent
 * and checkout_url holds the checkout URL.
 */
package com.valrarix.intern;

import com.google.gson.annotations.SerializedName;

public class CreatePaymentResponse {

    @SerializedName("success")
    public boolean success;

    @SerializedName("message")
    public String message;

    @SerializedName("order_id")
    public String orderId;

    @SerializedName("amount")
    public String amount;

    @SerializedName("credits")
    public int credits;

    @SerializedName("checkout_url")
    public String checkoutUrl;
}
