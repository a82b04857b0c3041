package com.valrarix.intern;

import com.google.gson.annotations.SerializedName;

/**
 * One comment of get_comments.php and add_comment.php. created_at is "yyyy-MM-dd HH:mm:ss".
 */
public class FeedComment {

    /**
     * Holds one comment as Gson reads it: who posted it, its text, and its creation time kept as
     * the server's string without parsing. There are no setters, so values come only from
     * deserialization.
     */
    @SerializedName("posted_by")
    private String postedBy;

    @SerializedName("comment")
    private String comment;

    @SerializedName("created_at")
    private String createdAt;

    public String getPostedBy() {
        return postedBy;
    }

    public String getComment() {
        return comment;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
