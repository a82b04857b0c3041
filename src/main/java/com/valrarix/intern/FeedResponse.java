/*
 * Wraps a feed or search reply as a success flag plus a list of reports. A reply without the
 * reports key yields null, not an empty list.
 */
package com.valrarix.intern;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson reply of get_feed.php and search_reports.php. Keys missing from the JSON leave false or null.
 */
public class FeedResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("reports")
    private List<FeedReport> reports;

    public boolean isSuccess() {
        return success;
    }

    public List<FeedReport> getReports() {
        return reports;
    }
}
