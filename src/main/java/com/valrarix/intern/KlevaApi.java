/*
 * Declares the job-check and credit endpoints as Retrofit calls. Text checks post a body built by
 * the caller, while credit lookups and deductions post form fields that name the user by their
 * auth uid.
 */
package com.valrarix.intern;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

// Retrofit interface for the Kleva backend.
// Image checks are sent as a multipart file upload.

public interface KlevaApi {

    @Multipart
    @POST("api/check-job")
    Call<KlevaResponse> checkJobImage(
            @Part MultipartBody.Part file
    );

    @POST("api/check-text")
    Call<KlevaResponse> checkJobText(
            @Body RequestBody body
    );
    @FormUrlEncoded
    @POST("get-credits.php")
    Call<CreditResponse> getCredits(
            @Field("firebase_uid") String firebaseUid
    );

    @FormUrlEncoded
    @POST("deduct-credits.php")
    Call<CreditResponse> deductCredits(
            @Field("firebase_uid") String firebaseUid,
            @Field("amount") int amount
    );
}
