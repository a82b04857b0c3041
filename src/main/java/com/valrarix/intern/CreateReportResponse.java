/*
 * Report creation reply without SerializedName annotations, so Gson matches JSON keys to field
 * names directly; the nested posted_by keeps its underscore to match its key.
 */
package com.valrarix.intern;

public class CreateReportResponse {

    private boolean success;

    private String message;

    private ReportResult report;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ReportResult getReport() {
        return report;
    }

    public static class ReportResult {

        private int id;

        private String posted_by;

        public int getId() {
            return id;
        }

        public String getPostedBy() {
            return posted_by;
        }
    }
}
