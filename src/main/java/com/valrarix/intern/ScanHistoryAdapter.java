/*
 * Shows saved job-scan results as rows of a RecyclerView and passes taps back to a
 * ScanActionListener. onCreateViewHolder inflates one row layout per holder, and ScanViewHolder
 * looks up its views once. onBindViewHolder then fills those views for whichever position the
 * holder is recycled to. It picks fallback text for blank fields and a background colour that
 * depends on the status. The list is kept by reference, so a caller that changes it must notify
 * the adapter.
 */
package com.valrarix.intern;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScanHistoryAdapter extends RecyclerView.Adapter<ScanHistoryAdapter.ScanViewHolder> {

    /**
     * A tap on the whole row and a tap on the view button both lead to onViewScan. Only the share
     * button leads to onShareScan.
     */
    public interface ScanActionListener {
        void onViewScan(ScanItem item);

        void onShareScan(ScanItem item);
    }

    /**
     * May be null. getItemCount then reports 0, so no position is ever bound.
     */
    private final List<ScanItem> scans;
    private final ScanActionListener listener;

    public ScanHistoryAdapter(List<ScanItem> scans, ScanActionListener listener) {
        this.scans = scans;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ScanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_scan_history, parent, false);
        return new ScanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ScanViewHolder holder, int position) {
        ScanItem item = scans.get(position);

        String status = item.getStatus();
        // A null or blank status becomes "REVIEW". That value sets both the label and the
        // review-coloured background.
        if (status == null || status.trim().isEmpty()) {
            status = "REVIEW";
        }

        // Underscores are replaced only for display. The raw status goes to setStatusBackground,
        // so its exact matches still see, for example, "LOW_RISK" rather than "LOW RISK".
        holder.statusText.setText(status.replace("_", " "));
        setStatusBackground(holder.statusText, status);

        // The score is not clamped, so 72 shows as "72/100" and 130 would show as "130/100".
        holder.scoreText.setText(item.getRiskScore() + "/100");

        String headline = item.getHeadline();
        if (headline == null || headline.trim().isEmpty()) {
            headline = "Job scan result";
        }

        holder.headlineText.setText(headline);

        String content = item.getContent();
        boolean hasText = content != null && !content.trim().isEmpty();
        boolean hasImage = item.getImageUri() != null && !item.getImageUri().trim().isEmpty();

        // Trimmed text content comes first. If there is no text but there is an image URI, the row
        // shows a screenshot label. With neither, it shows a generic label.
        if (hasText) {
            holder.contentText.setText(content.trim());
        } else if (hasImage) {
            holder.contentText.setText("Screenshot job advert");
        } else {
            holder.contentText.setText("Job advert checked with Skelm");
        }

        holder.dateText.setText(formatDate(item.getCreatedAt()));

        // Listeners are set again on every bind, so a recycled holder reports the item it shows
        // now, not one it showed earlier.
        holder.itemView.setOnClickListener(view -> {
            if (listener != null) listener.onViewScan(item);
        });

        holder.viewButton.setOnClickListener(view -> {
            if (listener != null) listener.onViewScan(item);
        });

        holder.shareButton.setOnClickListener(view -> {
            if (listener != null) listener.onShareScan(item);
        });
    }

    @Override
    public int getItemCount() {
        return scans == null ? 0 : scans.size();
    }

    /**
     * The match is exact and case-sensitive. Any other value, such as "low_risk" or an unknown
     * status, gets the high-risk background.
     */
    private void setStatusBackground(TextView statusView, String status) {
        if ("LOW_RISK".equals(status)) {
            statusView.setBackgroundResource(R.drawable.bg_risk_low);
        } else if ("REVIEW".equals(status) || "CAUTION".equals(status)) {
            statusView.setBackgroundResource(R.drawable.bg_risk_review);
        } else {
            statusView.setBackgroundResource(R.drawable.bg_risk_high);
        }
    }

    private String formatDate(long timestamp) {
        // A zero or negative timestamp leaves the date line empty rather than showing the epoch.
        if (timestamp <= 0) {
            return "";
        }

        // Month names follow the device locale, and hours use a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    /**
     * Each of the seven views is found once, when the holder is created, so binding does no
     * lookups.
     */
    static class ScanViewHolder extends RecyclerView.ViewHolder {
        TextView statusText;
        TextView scoreText;
        TextView headlineText;
        TextView contentText;
        TextView dateText;
        TextView viewButton;
        TextView shareButton;

        public ScanViewHolder(@NonNull View itemView) {
            super(itemView);

            statusText = itemView.findViewById(R.id.statusText);
            scoreText = itemView.findViewById(R.id.scoreText);
            headlineText = itemView.findViewById(R.id.headlineText);
            contentText = itemView.findViewById(R.id.contentText);
            dateText = itemView.findViewById(R.id.dateText);
            viewButton = itemView.findViewById(R.id.viewButton);
            shareButton = itemView.findViewById(R.id.shareButton);
        }
    }
}
