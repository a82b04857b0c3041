/*
 * Starts a credit purchase for the signed-in Firebase user by sending the uid, email and package
 * id to the backend through FeedApiClient. When the reply reports success, it opens the returned
 * checkout URL in a browser. Each call ends in at most one of onSuccess or onError. Neither is
 * called when the callback is null or when the activity is finishing or destroyed by the time the
 * reply arrives.
 */
package com.valrarix.intern;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Calls the Skelm backend to create a PayFast payment, then opens the
 * checkout URL in the system browser. No PayFast credentials on the app.
 */
public class PayFastPayment {

    /**
     * Retrofit on Android delivers these on the main thread by default, so implementations can
     * update views directly.
     */
    public interface CheckoutCallback {
        void onError(String message);
        void onSuccess(String orderId, String checkoutUrl);
    }

    public static void initiateCheckout(Activity activity, int packageId, CheckoutCallback callback) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user no request is sent, and the caller hears of it synchronously
        // through onError.
        if (user == null) {
            if (callback != null) callback.onError("Please sign in before purchasing credits.");
            return;
        }

        String uid = user.getUid();
        // An account with no email is sent as an empty string rather than null.
        String email = user.getEmail() != null ? user.getEmail() : "";

        FeedApiClient.getApi().createPayment(uid, email, packageId).enqueue(new Callback<CreatePaymentResponse>() {
            @Override
            public void onResponse(Call<CreatePaymentResponse> call, Response<CreatePaymentResponse> response) {
                // The request can outlive the screen, so a reply that arrives for a finishing or
                // destroyed activity is dropped without any callback, and startActivity is never
                // called on it.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

                // Success needs an HTTP 2xx, a parsed body and the body's own success flag; if any
                // of these is missing, control goes to the else branch.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    CreatePaymentResponse body = response.body();
                    String checkoutUrl = body.checkoutUrl;
                    String orderId = body.orderId;

                    if (checkoutUrl != null && checkoutUrl.contains("shop.example/store/")) {
                        // Fix the capitalisation of the checkout path
                        checkoutUrl = checkoutUrl.replace("shop.example/store/", "shop.example/Store/");
                    }

                    // A null checkoutUrl makes Uri.parse throw, and a URL that no app can handle
                    // makes startActivity throw; both end in onError rather than a crash.
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl));
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(browserIntent);
                        // Runs only after the browser intent was started, and reports the URL as
                        // it was after the replace above.
                        if (callback != null) callback.onSuccess(orderId, checkoutUrl);
                    } catch (Exception e) {
                        if (callback != null) callback.onError("Could not open web browser for checkout: " + e.getMessage());
                    }
                } else {
                    String errorMsg = "Failed to start payment. Please try again.";
                    // A message from the server replaces the generic text; for a non-2xx reply
                    // Retrofit's body() is null, so the generic text remains.
                    if (response.body() != null && response.body().message != null) {
                        errorMsg = response.body().message;
                    }
                    if (callback != null) callback.onError(errorMsg);
                }
            }

            @Override
            public void onFailure(Call<CreatePaymentResponse> call, Throwable t) {
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
                // A throwable with no message falls back to fixed text, so the user never sees
                // "null".
                if (callback != null) callback.onError("Connection error: " + (t.getMessage() != null ? t.getMessage() : "Could not reach server"));
            }
        });
    }
}
