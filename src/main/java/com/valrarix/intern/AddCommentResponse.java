/*
 * Carries the JSON reply to posting a comment: a success flag, a server message, the stored
 * comment and the report's updated comment total. Gson fills the private fields through their
 * serialized keys, and the getters only read them back.
 */
package com.valrarix.intern;

import com.google.gson.annotations.SerializedName;

/**
 * Gson reply of add_comment.php: the new comment and the report's new comments_count.
 */
public class AddCommentResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("comment")
    private FeedComment comment;

    /**
     * Stays 0 when the key is absent, so a missing total reads the same as zero comments.
     */
    @SerializedName("comments_count")
    private int commentsCount;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public FeedComment getComment() {
        return comment;
    }

    public int getCommentsCount() {
        return commentsCount;
    }
}
