/*
 * Gson model of the comment list reply. CommentsActivity reads only success and comments, and
 * treats a null comments list as a failure.
 */
package com.valrarix.intern;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommentsListResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("report_id")
    private int reportId;

    /**
     * total and has_more describe server-side paging; the shown code never reads them.
     */
    @SerializedName("total")
    private int total;

    @SerializedName("has_more")
    private boolean hasMore;

    @SerializedName("comments")
    private List<FeedComment> comments;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getReportId() {
        return reportId;
    }

    public int getTotal() {
        return total;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public List<FeedComment> getComments() {
        return comments;
    }
}
