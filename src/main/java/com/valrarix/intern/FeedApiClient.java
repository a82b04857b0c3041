/*
 * Builds and caches the single Retrofit instance behind FeedApi, with an OkHttp interceptor and a
 * lenient Gson setup that together make loosely formatted replies parseable. The interceptor reads
 * each response body in full, cuts it to the span from its first '{' or '[' to its last '}' or
 * ']', logs it and rebuilds the body. A GET to the reports.example host that fails, returns a
 * non-2xx status or returns an error page is sent once more with the /Portal/ and /portal/ path
 * prefix swapped. Parsing goes through a converter that forces lenient JSON reading and a Boolean
 * adapter that maps strings, numbers and null to true or false. setBaseUrl drops the cached
 * instance so that the next getApi call rebuilds it.
 */
package com.valrarix.intern;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FeedApiClient {

    private static final String TAG = "FeedApiClient";

    // Primary base URL that will be used by Retrofit. Can be replaced at runtime via setBaseUrl(...).
    private static String BASE_URL = "https://reports.example/Portal/";

    // Public constants that point to the API host.
    public static final String URL_SKELM = "https://reports.example/Portal/";
    public static final String URL_SKELM_LOWER = "https://reports.example/Portal/";

    // Secondary API base URL
    public static final String URL_SKELM_API = "https://reports.example/portal-api/";
    public static final String URL_SKELM_API_LOWER = "https://reports.example/portal-api/";

    /**
     * getRetrofit builds this lazily and setBaseUrl resets it to null. A null value means the next
     * getApi call builds a fresh instance, with a new OkHttp client, from the current BASE_URL.
     */
    private static Retrofit retrofit;

    // Override the base URL programmatically.
    public static void setBaseUrl(String baseUrl) {
        // The new value is read only when the Retrofit instance is next built, and Retrofit
        // rejects a base URL whose path does not end in '/'. FeedApi objects obtained before this
        // call keep using the old instance.
        BASE_URL = baseUrl;
        // Reset retrofit so subsequent getRetrofit() picks up the new baseUrl.
        retrofit = null;
    }

    /**
     * Creates a new client on every call, so nothing is shared between Retrofit rebuilds. Each
     * attempt gets its own 10 s connect and 25 s read budget, so a resent GET can wait roughly
     * twice as long as a single attempt.
     */
    private static OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    Response response = null;
                    // This is set when the first attempt threw, returned a non-2xx status or
                    // produced an error page. It leads to a resend only when canResend also holds.
                    boolean shouldRetry = false;
                    // Only a read is sent again: a POST may already have been carried out by the server.
                    boolean canResend = "GET".equals(request.method()) && request.url().host().contains("reports.example");

                    try {
                        response = chain.proceed(request);

                        // Read body string (if any)
                        ResponseBody body = response.body();
                        if (body != null) {
                            MediaType mt = body.contentType();
                            // string() reads the whole body into memory and consumes it. That is
                            // why a replacement body must be built before the response is handed
                            // on, and the original content type is kept for it.
                            String content = body.string();

                            // Sanity: detect known server-side DB errors or any HTML which can indicate
                            // that the endpoint mis-represents a JSON response. masked warnings are
                            // sometimes accompanied by HTML; treat HTML-first-byte as a sign we should fallback.
                            if (content != null) {
                                // Remove leading/trailing garbage by finding the first { or [
                                int firstBrace = content.indexOf('{');
                                // Example: the body warn {"ok":1} x has its first '{' at index 5,
                                // so the leading "warn " is cut. A body that already starts with
                                // '{' or '[' (start 0), or that contains neither character (start
                                // -1), is left as is.
                                int firstBracket = content.indexOf('[');
                                int start = -1;
                                if (firstBrace != -1 && firstBracket != -1) {
                                    start = Math.min(firstBrace, firstBracket);
                                } else if (firstBrace != -1) {
                                    start = firstBrace;
                                } else if (firstBracket != -1) {
                                    start = firstBracket;
                                }
                                if (start > 0) {
                                    content = content.substring(start);
                                }

                                // Also strip trailing HTML/PHP artifacts after the appropriate closing
                                // character ("}" or "]")
                                int lastBrace = content.lastIndexOf('}');
                                int lastBracket = content.lastIndexOf(']');
                                int last = Math.max(lastBrace, lastBracket);
                                // Continuing the example, {"ok":1} x has its last '}' at index 7
                                // of 10 characters, so it becomes {"ok":1}. Whichever closing
                                // character comes last decides the cut, so trailing text that
                                // itself contains a '}' or ']' survives.
                                if (last != -1 && last < content.length() - 1) {
                                    content = content.substring(0, last + 1);
                                }
                            }

                            // Logs the whole cleaned body for every request this client sends.
                            Log.d(TAG, "Server Response [" + request.url() + "]: " + content);

                            boolean isServerErrorHtml = false;
                            if (content != null) {
                                // These checks run on the trimmed text. The '<' test can therefore
                                // fire only when the body contains no '{' or '[' at all.
                                if (content.contains("Database connection failed")
                                        || content.contains("Database error")
                                        || content.trim().startsWith("<")
                                        || content.contains("<b>Fatal error</b>")) {
                                    isServerErrorHtml = true;
                                }
                            }

                            // If the server responded with non-success status, no content or HTML/error text,
                            // we will attempt a same-flow fallback for reads on the API host only.
                            if (!response.isSuccessful() || content == null || isServerErrorHtml) {
                                // For a POST or another host this flag has no effect, because
                                // canResend is false; the response is returned at the end as it
                                // stands.
                                shouldRetry = true;
                            } else {
                                // Server returned cleaned JSON-like content - rebuild the response body
                                // using the cleaned content.
                                ResponseBody newBody = ResponseBody.create(mt == null ? MediaType.parse("application/json; charset=utf-8") : mt, content);
                                // Only a successful, clean response gets its body replaced with
                                // the trimmed text. newBuilder copies the status, headers and
                                // other fields.
                                response = response.newBuilder().body(newBody).build();
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Request to " + request.url() + " failed: " + e.getMessage());
                        // A request that cannot be resent sees the failure as an IOException, with
                        // anything else wrapped in one, which Retrofit reports as a call failure.
                        // A GET to the API host instead falls through to the resend.
                        if (!canResend) throw e instanceof IOException ? (IOException) e : new IOException(e);
                        shouldRetry = true; // network / protocol exception -> attempt fallback
                    }

                    // If we decided to retry, do it ONLY for a read of the same logical flow on the API host.
                    if (shouldRetry && canResend) {
                        // Close the previous response to free resources
                        if (response != null) {
                            try {
                                // Releases the first attempt's response before the second request
                                // is made.
                                response.close();
                            } catch (Exception ignored) {
                            }
                        }

                        // Build fallback URL by toggling /Portal/ <-> /portal/ in the encoded path
                        String path = request.url().encodedPath();
                        // Example: /Portal/get_feed.php becomes /portal/get_feed.php and the
                        // reverse. A path that starts with neither prefix is unchanged, so the
                        // identical request is sent again. Only the path is replaced, so the query
                        // parameters stay.
                        String fallbackPath = path;
                        if (path.startsWith("/portal/")) {
                            fallbackPath = "/Portal/" + path.substring("/portal/".length());
                        } else if (path.startsWith("/Portal/")) {
                            fallbackPath = "/portal/" + path.substring("/Portal/".length());
                        }

                        Log.i(TAG, "reports.example error fallback to alternative path: " + fallbackPath);

                        HttpUrl newUrl = request.url().newBuilder().encodedPath(fallbackPath).build();
                        Request fallbackReq = request.newBuilder().url(newUrl).build();

                        // The second attempt is not checked for status or error text and is
                        // returned as it comes. An exception here propagates to the caller, so
                        // there is at most one resend.
                        Response fallbackResp = chain.proceed(fallbackReq);

                        // Read body and rebuild cleaned response body for fallback as well
                        ResponseBody fbBody = fallbackResp.body();
                        if (fbBody != null) {
                            String fbContent = fbBody.string();
                            if (fbContent != null) {
                                int firstBrace = fbContent.indexOf('{');
                                int firstBracket = fbContent.indexOf('[');
                                int start = -1;
                                if (firstBrace != -1 && firstBracket != -1) {
                                    start = Math.min(firstBrace, firstBracket);
                                } else if (firstBrace != -1) {
                                    start = firstBrace;
                                } else if (firstBracket != -1) {
                                    start = firstBracket;
                                }
                                if (start > 0) {
                                    fbContent = fbContent.substring(start);
                                }

                                int lastBrace = fbContent.lastIndexOf('}');
                                int lastBracket = fbContent.lastIndexOf(']');
                                int last = Math.max(lastBrace, lastBracket);
                                if (last != -1 && last < fbContent.length() - 1) {
                                    fbContent = fbContent.substring(0, last + 1);
                                }
                            }

                            // Unlike the first attempt, the fallback body is always labelled as
                            // UTF-8 JSON, whatever content type the server declared.
                            ResponseBody fbNew = ResponseBody.create(MediaType.parse("application/json; charset=utf-8"), fbContent);
                            fallbackResp = fallbackResp.newBuilder().body(fbNew).build();
                        }

                        return fallbackResp;
                    }

                    return response;
                })
                .build();
    }

    private static Retrofit getRetrofit() {
        if (retrofit == null) {
            // Create a robust TypeAdapter for boolean/Boolean that tolerates many server formats.
            TypeAdapter<Boolean> lenientBooleanAdapter = new TypeAdapter<Boolean>() {
                @Override
                public void write(JsonWriter out, Boolean value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        out.value(value);
                    }
                }

                // Reads a JSON boolean as itself, the strings true and yes in any letter case or
                // exactly "1" as true, and any non-zero integer as true. Everything else,
                // including 0, "no", null and objects, becomes false, so a value read by this
                // adapter is never null.
                @Override
                public Boolean read(JsonReader in) throws IOException {
                    in.setLenient(true); // ensure leniency while parsing
                    JsonToken peek = in.peek();
                    try {
                        switch (peek) {
                            case BOOLEAN:
                                return in.nextBoolean();
                            case STRING:
                                String s = in.nextString();
                                return "true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s);
                            case NUMBER:
                                // nextInt accepts only an integral number; a value such as 1.5
                                // makes it throw, and the catch below turns that into false.
                                return in.nextInt() != 0;
                            case NULL:
                                in.nextNull();
                                return false;
                            default:
                                // Unexpected token: skip and return false
                                in.skipValue();
                                return false;
                        }
                    } catch (Exception e) {
                        // On any parse error, skip and return false to avoid crashes
                        try {
                            // Skipping the value leaves the reader after it, so the enclosing
                            // object can keep parsing. If the skip also fails, false is still
                            // returned.
                            in.skipValue();
                        } catch (Exception ignored) {
                        }
                        return false;
                    }
                }
            };

            // Factory that wraps delegate adapters and ensures leniency
            TypeAdapterFactory lenientFactory = new TypeAdapterFactory() {
                @Override
                public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                    // getDelegateAdapter skips this factory and returns the adapter Gson would
                    // otherwise choose. Each type therefore gains only a setLenient call before
                    // its normal read.
                    final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
                    return new TypeAdapter<T>() {
                        @Override
                        public void write(JsonWriter out, T value) throws IOException {
                            delegate.write(out, value);
                        }

                        @Override
                        public T read(JsonReader in) throws IOException {
                            // ensure lenient parsing for malformed or non-strict inputs
                            in.setLenient(true);
                            return delegate.read(in);
                        }
                    };
                }
            };

            Gson gson = new GsonBuilder()
                    .setLenient()
                    .registerTypeAdapterFactory(lenientFactory)
                    .registerTypeAdapter(Boolean.class, lenientBooleanAdapter)
                    .registerTypeAdapter(boolean.class, lenientBooleanAdapter)
                    .create();

            // A Converter.Factory that ensures JsonReader lenient before parsing.
            Converter.Factory lenientConverterFactory = new Converter.Factory() {
                @Override
                public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                    // Takes the place of GsonConverterFactory for responses so that the reader is
                    // lenient. The adapter is looked up once when the converter is created and
                    // reused for every body it converts.
                    final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
                    return new Converter<ResponseBody, Object>() {
                        @Override
                        public Object convert(ResponseBody value) throws IOException {
                            JsonReader jsonReader = gson.newJsonReader(value.charStream());
                            jsonReader.setLenient(true);
                            try {
                                return adapter.read(jsonReader);
                            } finally {
                                // Closes the body whether or not parsing throws, so a malformed
                                // reply does not keep the connection open.
                                value.close();
                            }
                        }
                    };
                }

                @Override
                public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
                    return GsonConverterFactory.create(gson).requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
                }
            };

            // Point Retrofit to the configured base URL. The interceptor will handle
            // per-request fallbacks between /Portal/ and /portal/ paths when server errors are detected.
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(getOkHttpClient())
                    .addConverterFactory(lenientConverterFactory)
                    .build();
        }
        return retrofit;
    }

    // Return the typed FeedApi instance for feed endpoints
    public static FeedApi getApi() {
        // Each call creates a new proxy over the cached Retrofit instance. The proxy stays bound
        // to that instance even after setBaseUrl is called.
        return getRetrofit().create(FeedApi.class);
    }
}
