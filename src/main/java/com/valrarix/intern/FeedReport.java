/*
 * Holds one community report as parsed from the feed and search replies. Gson fills its fields by
 * their snake_case keys, and a missing key leaves 0 or null. Only the two counters can change
 * after parsing: the feed screen sets them after a confirm or a returned comment count.
 */
package com.valrarix.intern;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeedReport {

    /**
     * Used to match rows to results and sent with confirm requests; comparisons treat values of 0
     * or less as no id.
     */
    private int id;

    @SerializedName("posted_by")
    private String postedBy;

    @SerializedName("job_title")
    private String jobTitle;

    @SerializedName("company_name")
    private String companyName;

    private String description;

    @SerializedName("phone_number")
    private String phoneNumber;

    @SerializedName("email_address")
    private String emailAddress;

    private String website;

    @SerializedName("reference_number")
    private String referenceNumber;

    private String location;

    @SerializedName("report_category")
    private String reportCategory;

    @SerializedName("saw_this_count")
    private int sawThisCount;

    @SerializedName("comments_count")
    private int commentsCount;

    @SerializedName("created_at")
    private String createdAt;

    private List<String> images;

    @SerializedName("image_url")
    private String imageUrl;

    public int getId() {
        return id;
    }

    public String getPostedBy() {
        return postedBy;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getDescription() {
        return description;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getWebsite() {
        return website;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getLocation() {
        return location;
    }

    public String getReportCategory() {
        return reportCategory;
    }

    public int getSawThisCount() {
        return sawThisCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public List<String> getImages() {
        return images;
    }

    /**
     * Prefers the first entry of `images` over `image_url`. With images ["a","b"] it returns "a".
     * With a null or empty list it returns `image_url`, which may be null.
     */
    public String getImageUrl() {
        if (images != null && !images.isEmpty()) {
            return images.get(0);
        }

        return imageUrl;
    }

    public void setSawThisCount(int sawThisCount) {
        this.sawThisCount = sawThisCount;
    }
    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }
}
