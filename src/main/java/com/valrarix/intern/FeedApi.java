/*
 * Declares the HTTP endpoints of the reports backend as Retrofit calls, covering the feed, search,
 * report creation, comments, confirmations, credits, payments and a threat check. Every path is
 * relative, so Retrofit resolves it against the base URL that FeedApiClient was built with. Each
 * method returns an unexecuted Call that the caller must execute or enqueue. Reads send their
 * arguments as query parameters, simple writes as form fields, and report creation as multipart
 * parts.
 */
package com.valrarix.intern;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Only the GET methods may be sent a second time by the FeedApiClient interceptor after a failure
 * or error page; every POST reaches the server at most once per execution. Retrofit leaves out a
 * query parameter whose String value is null instead of sending it empty.
 */
public interface FeedApi {

    // Feed
    @GET("get_feed.php")
    Call<FeedResponse> getFeed(
            @Query("category_group") String categoryGroup,
            @Query("page") int page,
            @Query("limit") int limit
    );

    // Search reports
    @GET("search_reports.php")
    Call<FeedResponse> searchReports(
            @Query("q") String query,
            @Query("category_group") String categoryGroup,
            @Query("page") int page
    );

    // Create report (multipart)
    @Multipart
    @POST("create_report.php")
    Call<CreateReportResponse> createReport(
            @Part("user_uid") RequestBody userUid,
            @Part("job_title") RequestBody jobTitle,
            @Part("company_name") RequestBody companyName,
            @Part("description") RequestBody description,
            @Part("phone_number") RequestBody phone,
            @Part("email_address") RequestBody emailAddress,
            @Part("website") RequestBody website,
            @Part("reference_number") RequestBody referenceNumber,
            @Part("location") RequestBody location,
            @Part("report_category") RequestBody category,
            @Part MultipartBody.Part reportImage
    );

    // Comments
    @GET("get_comments.php")
    Call<CommentsListResponse> getComments(
            @Query("report_id") int reportId,
            @Query("page") int page,
            @Query("limit") int limit
    );

    @FormUrlEncoded
    @POST("add_comment.php")
    Call<AddCommentResponse> addComment(
            @Field("report_id") int reportId,
            @Field("user_uid") String userUid,
            @Field("comment") String comment,
            @Field("posted_by") String postedBy
    );

    // Confirm report
    @FormUrlEncoded
    @POST("confirm_report.php")
    Call<ConfirmReportResponse> confirmReport(
            @Field("report_id") int reportId,
            @Field("user_uid") String userUid
    );

    // Credits
    @FormUrlEncoded
    @POST("assign-credits.php")
    Call<CreditResponse> assignCredits(
            @Field("firebase_uid") String firebaseUid,
            @Field("email") String email,
            @Field("initial_credits") int initialCredits
    );

    /**
     * The balance is read with a POST, so unlike the feed reads it is never resent by the client
     * interceptor.
     */
    @FormUrlEncoded
    @POST("get-credits.php")
    Call<CreditResponse> getCredits(
            @Field("firebase_uid") String firebaseUid
    );

    /**
     * Nothing here limits the sign or range of amount; it is sent as a plain int field.
     */
    @FormUrlEncoded
    @POST("add-credits.php")
    Call<CreditResponse> addCredits(
            @Field("firebase_uid") String firebaseUid,
            @Field("amount") int amount
    );

    // Payments
    @FormUrlEncoded
    @POST("create_payment.php")
    Call<CreatePaymentResponse> createPayment(
            @Field("firebase_uid") String firebaseUid,
            @Field("email") String email,
            @Field("credits") int credits
    );

    /**
     * This is a GET like the feed reads, so a failing status poll may be resent once with the
     * /Portal/ and /portal/ prefixes swapped.
     */
    @GET("payment_status.php")
    Call<PaymentStatusResponse> getPaymentStatus(
            @Query("order_id") String orderId
    );

    // Threat / link check
    @GET("check_threat.php")
    Call<ThreatCheckResponse> checkThreat(@Query("target") String target, @Query("type") String type);
}
