/*
 * Builds one lazily created Retrofit instance with Gson conversion and long read and write
 * timeouts, and makes KlevaApi proxies from it. The base URL and the cached instance are static,
 * so all callers share them until setBaseUrl clears the cache.
 */
package com.valrarix.intern;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client for the Kleva checker and the credit endpoints on the Skelm API host.
 */
public class ApiClient {

    // Can be replaced at runtime via setBaseUrl(...).
    private static String BASE_URL = FeedApiClient.URL_SKELM_API;

    /**
     * Null until the first getClient call, and null again after setBaseUrl. A cached instance
     * keeps the base URL it was built with.
     */
    private static Retrofit retrofit;

    // Override the base URL programmatically.
    public static void setBaseUrl(String baseUrl) {
        BASE_URL = baseUrl;
        // Reset retrofit so the next getClient() picks up the new baseUrl.
        retrofit = null;
    }

    public static Retrofit getClient() {
        // Building happens only here, so a new base URL affects later calls but not proxies made
        // earlier.
        if (retrofit == null) {
            // Image checks upload up to 15 MB and read the text server-side, so reads wait longer.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static KlevaApi getApi() {
        // Each call creates a fresh proxy, but all of them share the cached Retrofit and its HTTP
        // client.
        return getClient().create(KlevaApi.class);
    }
}
