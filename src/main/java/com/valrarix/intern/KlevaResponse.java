/*
 * Holds the result of a job check as Gson parses it, including a score, a verdict, the text read
 * from the input and lists of risk factors and positive signals. Keys missing from the reply leave
 * false, 0 or null, so both lists can be null rather than empty. Each risk factor carries its
 * points, severity and the snippet that triggered it.
 */
package com.valrarix.intern;

import com.google.gson.annotations.SerializedName;

import java.util.List;

// Maps to the Kleva backend JSON response.
// The Gson annotations must exactly match the backend key names.

public class KlevaResponse {

    @SerializedName("status")             private String        status;
    @SerializedName("headline")           private String        headline;
    @SerializedName("recommendation")     private String        recommendation;
    @SerializedName("verified")           private boolean       verified;
    @SerializedName("risk_score")         private int           riskScore;
    @SerializedName("analysis_confidence")private int           analysisConfidence;
    @SerializedName("source")             private String        source;
    @SerializedName("extracted_text")     private String        extractedText;
    /**
     * Gson fills this list with `RiskFactor` objects built from the nested JSON objects.
     */
    @SerializedName("risk_factors")       private List<RiskFactor> riskFactors;
    @SerializedName("positive_signals")   private List<String>  positiveSignals;

    public String        getStatus()             { return status; }
    public String        getHeadline()           { return headline; }
    public String        getRecommendation()     { return recommendation; }
    public boolean       isVerified()            { return verified; }
    public int           getRiskScore()          { return riskScore; }
    public int           getAnalysisConfidence() { return analysisConfidence; }
    public String        getSource()             { return source; }
    public String        getExtractedText()      { return extractedText; }
    public List<RiskFactor> getRiskFactors()     { return riskFactors; }
    public List<String>  getPositiveSignals()    { return positiveSignals; }

    /**
     * Being static, it needs no enclosing `KlevaResponse` instance, so Gson can build each element
     * of the list on its own.
     */
    public static class RiskFactor {
        @SerializedName("code")     private String code;
        @SerializedName("category") private String category;
        @SerializedName("message")  private String message;
        @SerializedName("points")   private int    points;
        @SerializedName("severity") private String severity;
        @SerializedName("snippet")  private String snippet;

        public String getCode()     { return code; }
        public String getCategory() { return category; }
        public String getMessage()  { return message; }
        public int    getPoints()   { return points; }
        public String getSeverity() { return severity; }
        public String getSnippet()  { return snippet; }
    }
}
