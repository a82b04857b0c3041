/*
 * Persists the last fetched feed list for each filter as JSON in a private SharedPreferences file,
 * together with the time it was saved. A caller can show cached reports and use isExpired to
 * decide whether to fetch again. The same file also holds per-report liked flags, which the clear
 * methods leave in place. Every method goes through the application context and, when the context
 * or filter is missing, does nothing or returns null, 0 or false.
 */
package com.valrarix.intern;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Small utility to cache and retrieve feed lists per filter using SharedPreferences + Gson.
 * Stores the JSON string and a timestamp. Entries older than 24 hours count as expired.
 */
public final class FeedCache {

    private static final String PREF_NAME = "skelm_feed_cache";
    /**
     * 24 hours is 86,400,000 ms. An entry exactly that old still counts as fresh, because
     * isExpired uses a strict greater-than.
     */
    private static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L; // 24 hours

    /**
     * Each filter owns two keys; for example, filter jobs gives feed_data_jobs and feed_time_jobs.
     * clear relies on these prefixes to find them.
     */
    private static final String KEY_PREFIX = "feed_data_";
    private static final String TS_PREFIX = "feed_time_";

    private static final Gson GSON = new Gson();
    private static final Type LIST_TYPE = new TypeToken<List<FeedReport>>() {}.getType();

    private FeedCache() {
        // no instances
    }

    public static void save(Context ctx, String filter, List<FeedReport> list) {
        if (ctx == null || filter == null) return;
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Saving null therefore stores [] with a fresh timestamp, so load later returns an empty
        // list rather than null.
        if (list == null) {
            // store empty list to represent cleared state
            list = new ArrayList<>();
        }
        String json = GSON.toJson(list);
        // Both keys go through one editor, so the data and the timestamp are committed together;
        // apply writes to disk asynchronously.
        prefs.edit()
             .putString(KEY_PREFIX + filter, json)
             .putLong(TS_PREFIX + filter, System.currentTimeMillis())
             .apply();
    }

    public static List<FeedReport> load(Context ctx, String filter) {
        if (ctx == null || filter == null) return null;
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_PREFIX + filter, null);
        if (json == null || json.isEmpty()) return null;
        try {
            // Returns null for a missing entry or for JSON that Gson cannot parse, so callers must
            // treat null differently from an empty list.
            return GSON.fromJson(json, LIST_TYPE);
        } catch (Exception e) {
            return null; // corrupted cache -> return null
        }
    }

    public static long getTimestamp(Context ctx, String filter) {
        if (ctx == null || filter == null) return 0L;
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(TS_PREFIX + filter, 0L);
    }

    public static boolean isExpired(Context ctx, String filter) {
        long ts = getTimestamp(ctx, filter);
        // A missing timestamp reads as 0, so a filter that was never saved is always expired.
        if (ts == 0) return true; // no timestamp
        return (System.currentTimeMillis() - ts) > MAX_AGE_MS;
    }

    /** Clear all cached feed entries */
    public static void clear(Context ctx) {
        if (ctx == null) return;
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The liked marks share this file and stay.
        SharedPreferences.Editor editor = prefs.edit();
        // Removals are queued on one editor while getAll is iterated, and they take effect
        // together on apply.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(KEY_PREFIX) || key.startsWith(TS_PREFIX)) editor.remove(key);
        }
        editor.apply();
    }

    /** Clear cache for a specific filter */
    public static void clearFilter(Context ctx, String filter) {
        if (ctx == null || filter == null) return;
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_PREFIX + filter).remove(TS_PREFIX + filter).apply();
    }

    /**
     * Return whether the given report id has been marked as liked locally.
     * This uses SharedPreferences to persist confirmations locally.
     */
    public static boolean isReportLiked(Context ctx, int reportId) {
        // Ids of zero or below are never stored, so they always read as not liked.
        if (ctx == null || reportId <= 0) return false;
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("liked_report_" + reportId, false);
    }

    /**
     * Mark the given report as liked locally.
     */
    public static void markReportLiked(Context ctx, int reportId) {
        if (ctx == null || reportId <= 0) return;
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("liked_report_" + reportId, true).apply();
    }
}
