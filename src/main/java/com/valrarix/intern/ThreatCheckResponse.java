/*
 * Result of a threat lookup, filled by Gson from the JSON keys named in each @SerializedName, with
 * absent keys left as false, 0 or null. The overlay and web guard read only isThreat,
 * warningMessage and reportedCount.
 */
package com.valrarix.intern;

import com.google.gson.annotations.SerializedName;

public class ThreatCheckResponse {
    @SerializedName("success")
    public boolean success;

    @SerializedName("is_threat")
    public boolean isThreat;

    @SerializedName("risk_level")
    public String riskLevel;

    @SerializedName("target")
    public String target;

    @SerializedName("domain")
    public String domain;

    @SerializedName("type")
    public String type;

    @SerializedName("category")
    public String category;

    @SerializedName("threat_name")
    public String threatName;

    @SerializedName("reported_count")
    public int reportedCount;

    @SerializedName("source")
    public String source;

    @SerializedName("warning_message")
    public String warningMessage;
}
