/*
 * Mutable bean for a single saved scan, with a getter and a setter per field and no checks. Any
 * value, including null text or negative scores, is stored as given. Because it travels in intents
 * by Java serialization, every field must stay a serializable type.
 */
package com.valrarix.intern;

import java.io.Serializable;

/**
 * One saved scan, as ScanHistoryDbHelper and the users/<uid>/scans copy hold it. Serializable, so
 * it travels in an intent extra ("SCAN_ITEM").
 */
public class ScanItem implements Serializable {

    /**
     * Stays 0 until setId assigns it; nothing in this class ties it to a stored row.
     */
    private long id;
    private String content;
    /**
     * Held as a plain string rather than a Uri, which keeps the object serializable.
     */
    private String imageUri;
    private String status;
    private int riskScore;
    private int confidence;
    private String headline;
    private String recommendation;
    /**
     * A plain long with no unit fixed here, so whoever writes it and whoever reads it must agree
     * on one.
     */
    private long createdAt;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getRiskScore() {
        return riskScore;
    }

    public void setRiskScore(int riskScore) {
        this.riskScore = riskScore;
    }

    public int getConfidence() {
        return confidence;
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getRecommendation() {
        return recommendation;
    }

    public void setRecommendation(String recommendation) {
        this.recommendation = recommendation;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
