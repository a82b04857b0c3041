/*
 * Renders feed reports as cards in a RecyclerView over a list the caller owns and reads by
 * reference. Each bind fills text from the report and picks fallbacks by category. It shows or
 * hides company, location and proof image, colours the like control from FeedCache and wires taps
 * to the FeedActionListener. With a null listener the like, comment and card taps do nothing;
 * sharing and the full-screen image viewer are handled here. Timestamps are parsed with one shared
 * formatter and shown as relative times.
 */
package com.valrarix.intern;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.FeedViewHolder> {

    /**
     * Implemented by the hosting screen; each callback receives the report bound to the tapped
     * row, and onSawThisToo fires from sawThisButton.
     */
    public interface FeedActionListener {
        void onSawThisToo(FeedReport report);

        void onComments(FeedReport report);

        void onReportClick(FeedReport report);
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss" strings with no zone, so the value is read as device-local
     * time.
     */
    private static final SimpleDateFormat SQL_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private final Context context;
    /**
     * The owner must call the notify methods after changing this list.
     */
    private final List<FeedReport> reports;
    private final FeedActionListener listener;

    public FeedAdapter(Context context, List<FeedReport> reports, FeedActionListener listener) {
        this.context = context;
        this.reports = reports;
        this.listener = listener;
    }

    @NonNull
    @Override
    public FeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_feed_report, parent, false);
        return new FeedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FeedViewHolder holder, int position) {
        FeedReport report = reports.get(position);
        String reportCategory = report.getReportCategory();

        // The poster label is the same fixed text for every report.
        holder.postedByText.setText("Community Member");
        // reporterAvatar, proofImageContainer, shareButton, likeIcon and likeText are null-checked
        // because findViewById returns null when the inflated layout lacks that id.
        if (holder.reporterAvatar != null) {
            String title = report.getJobTitle();
            if (title != null && !title.trim().isEmpty()) {
                // Uses the first non-blank character of the job title, upper-cased. "S" is shown
                // when the title is blank.
                holder.reporterAvatar.setText(title.trim().substring(0, 1).toUpperCase());
            } else {
                holder.reporterAvatar.setText("S");
            }
        }
        holder.dateText.setText(formatDate(report.getCreatedAt()));

        // Blank titles show the category fallback; category "website" gives "Suspicious website
        // report".
        if (report.getJobTitle() != null && !report.getJobTitle().trim().isEmpty()) {
            holder.jobTitleText.setText(report.getJobTitle());
            holder.jobTitleText.setVisibility(View.VISIBLE);
        } else {
            holder.jobTitleText.setText(fallbackTitle(reportCategory));
            holder.jobTitleText.setVisibility(View.VISIBLE);
        }

        // Company shows only for job-like categories (anything but website and app, null included)
        // with a non-blank name; a "website" report with a company name hides it.
        if (isJobCategory(reportCategory)
                && report.getCompanyName() != null
                && !report.getCompanyName().trim().isEmpty()) {
            holder.companyText.setText(report.getCompanyName());
            holder.companyText.setVisibility(View.VISIBLE);
        } else {
            holder.companyText.setVisibility(View.GONE);
        }

        holder.descriptionText.setText(report.getDescription());
        holder.categoryText.setText(formatCategory(reportCategory));

        // Location is hidden for the "app" category and when blank; unlike the company rule,
        // "website" reports still show it.
        boolean hasLocation = !"app".equals(reportCategory)
                && report.getLocation() != null
                && !report.getLocation().trim().isEmpty();

        if (hasLocation) {
            holder.locationText.setText(report.getLocation());
            holder.locationText.setVisibility(View.VISIBLE);
        } else {
            holder.locationText.setVisibility(View.GONE);
        }

        String imageUrl = report.getImageUrl();
        
        // Show the proof image (and its optional container) only when a URL is present
        if (imageUrl != null && !imageUrl.trim().isEmpty()) {
            if (holder.proofImageContainer != null) holder.proofImageContainer.setVisibility(View.VISIBLE);
            holder.proofImage.setVisibility(View.VISIBLE);
            
            // Glide replaces any earlier load into this recycled ImageView with the new URL.
            Glide.with(context)
                    .load(imageUrl)
                    .fitCenter()
                    .into(holder.proofImage);
                    
            // One listener serves both the image and its container, so a tap on either opens the
            // full-screen viewer with the trimmed URL.
            View.OnClickListener clickListener = v -> {
                try {
                    String cleanUrl = imageUrl.trim();
                    FullScreenImageViewerDialog dialog = new FullScreenImageViewerDialog(context, cleanUrl);
                    dialog.show();
                } catch (Exception e) {
                    // Ignore
                }
            };
            holder.proofImage.setOnClickListener(clickListener);
            if (holder.proofImageContainer != null) {
                holder.proofImageContainer.setOnClickListener(clickListener);
            }
        } else {
            // Listeners are cleared as well as the views hidden, because a recycled holder would
            // otherwise keep the previous report's image tap.
            if (holder.proofImageContainer != null) holder.proofImageContainer.setVisibility(View.GONE);
            holder.proofImage.setVisibility(View.GONE);
            holder.proofImage.setOnClickListener(null);
            if (holder.proofImageContainer != null) holder.proofImageContainer.setOnClickListener(null);
        }

        int sawThisCount = report.getSawThisCount();
        // Exactly 1 uses the singular: 1 gives "1 like", 0 gives "0 likes"; the comment count
        // below follows the same rule.
        holder.sawCountText.setText(sawThisCount + (sawThisCount == 1 ? " like" : " likes"));

        int commentsCount = report.getCommentsCount();
        holder.commentCountText.setText(commentsCount + (commentsCount == 1 ? " comment" : " comments"));

        // The liked state comes from the local FeedCache by report id, not from the report; a
        // liked report gets the active colour and "Liked".
        boolean isLiked = FeedCache.isReportLiked(context, report.getId());
        int activeColor = ContextCompat.getColor(context, R.color.skelm_blue);
        int inactiveColor = ContextCompat.getColor(context, R.color.text_secondary);

        if (holder.likeIcon != null) {
            holder.likeIcon.setColorFilter(isLiked ? activeColor : inactiveColor);
        }
        if (holder.likeText != null) {
            holder.likeText.setText(isLiked ? "Liked" : "Like");
            holder.likeText.setTextColor(isLiked ? activeColor : inactiveColor);
        }

        // These listeners capture this bind's report and are set again on each bind, so a recycled
        // holder always acts on its current report.
        holder.sawThisButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSawThisToo(report);
            }
        });

        holder.commentsButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onComments(report);
            }
        });

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onReportClick(report);
            }
        });

        // Social share
        if (holder.shareButton != null) {
            // The share text is built at tap time. A blank title becomes "Job Scam Alert", and
            // company and description lines are added only when non-blank.
            holder.shareButton.setOnClickListener(v -> {
                String titleText = report.getJobTitle();
                if (titleText == null || titleText.trim().isEmpty()) {
                    titleText = "Job Scam Alert";
                }
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "SKELM ALERT: " + titleText);
                
                StringBuilder shareText = new StringBuilder();
                shareText.append("SKELM COMMUNITY ALERT: ").append(titleText).append("\n\n");
                if (report.getCompanyName() != null && !report.getCompanyName().trim().isEmpty()) {
                    shareText.append("Company/Organization: ").append(report.getCompanyName().trim()).append("\n");
                }
                if (report.getDescription() != null && !report.getDescription().trim().isEmpty()) {
                    shareText.append("Details: ").append(report.getDescription().trim()).append("\n\n");
                }
                shareText.append("Verified and shared via Skelm. Never pay for job applications or registration fees.");
                
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
                context.startActivity(Intent.createChooser(shareIntent, "Share Scam Alert"));
            });
        }
    }

    @Override
    public int getItemCount() {
        // Reads the shared list's size at call time.
        return reports.size();
    }

    /**
     * Maps category keys to chip labels; "whatsapp_scam" gives "WhatsApp", and null and unknown
     * keys both give "Suspicious".
     */
    private String formatCategory(String category) {
        if (category == null) {
            return "Suspicious";
        }

        switch (category) {
            case "fake_job":
                return "Fake Job";
            case "suspicious_job":
                return "Suspicious job";
            case "whatsapp_scam":
                return "WhatsApp";
            case "payment_request":
                return "Payment Request";
            case "fake_learnership":
                return "Fake Learnership";
            case "fake_government_job":
                return "Government Job";
            case "website":
                return "Website";
            case "app":
                return "App";
            case "identity_theft":
                return "Identity Risk";
            case "other":
                return "Other";
            default:
                return "Suspicious";
        }
    }

    /**
     * Heading used when a report has no job title; null and unknown keys give "Suspicious report",
     * and "other" gives "Community report".
     */
    private String fallbackTitle(String category) {
        if (category == null) {
            return "Suspicious report";
        }

        switch (category) {
            case "fake_job":
                return "Fake job report";
            case "suspicious_job":
                return "Suspicious job report";
            case "whatsapp_scam":
                return "WhatsApp scam report";
            case "payment_request":
                return "Payment request report";
            case "fake_learnership":
                return "Fake learnership report";
            case "fake_government_job":
                return "Fake government job report";
            case "website":
                return "Suspicious website report";
            case "app":
                return "Suspicious app report";
            case "identity_theft":
                return "Identity theft risk report";
            case "other":
                return "Community report";
            default:
                return "Suspicious report";
        }
    }

    /**
     * A null category counts as a job category, so the company line can show for reports without a
     * category.
     */
    private boolean isJobCategory(String category) {
        if (category == null) {
            return true;
        }

        return !category.equals("website") && !category.equals("app");
    }

    /**
     * Returns "Recently" for null or blank input and the raw string if parsing throws. Otherwise
     * it gives "Just now" under one minute, else an abbreviated relative span in minute steps.
     */
    private String formatDate(String dateTime) {
        if (dateTime == null || dateTime.trim().isEmpty()) {
            return "Recently";
        }

        try {
            Date date = SQL_DATE_FORMAT.parse(dateTime);
            if (date == null) {
                return dateTime;
            }

            long now = System.currentTimeMillis();
            long time = date.getTime();
            long diff = now - time;

            // A timestamp in the future gives a negative diff and also lands here.
            if (diff < DateUtils.MINUTE_IN_MILLIS) {
                return "Just now";
            }

            return DateUtils.getRelativeTimeSpanString(
                    time,
                    now,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE
            ).toString();
        } catch (Exception e) {
            return dateTime;
        }
    }

    /**
     * Holds view references looked up once per inflated row; optional ones stay null when the
     * layout lacks them.
     */
    public static class FeedViewHolder extends RecyclerView.ViewHolder {
        TextView postedByText;
        TextView dateText;
        TextView categoryText;
        TextView jobTitleText;
        TextView companyText;
        TextView descriptionText;
        TextView locationText;
        TextView sawCountText;
        TextView commentCountText;
        View sawThisButton;
        View commentsButton;
        View shareButton;
        TextView reporterAvatar;
        ImageView proofImage;
        View proofImageContainer;
        final ImageView likeIcon;
        final TextView likeText;

        public FeedViewHolder(@NonNull View itemView) {
            super(itemView);

            postedByText = itemView.findViewById(R.id.postedByText);
            dateText = itemView.findViewById(R.id.dateText);
            categoryText = itemView.findViewById(R.id.categoryText);
            jobTitleText = itemView.findViewById(R.id.jobTitleText);
            companyText = itemView.findViewById(R.id.companyText);
            descriptionText = itemView.findViewById(R.id.descriptionText);
            locationText = itemView.findViewById(R.id.locationText);
            sawCountText = itemView.findViewById(R.id.sawCountText);
            commentCountText = itemView.findViewById(R.id.commentCountText);
            sawThisButton = itemView.findViewById(R.id.sawThisButton);
            commentsButton = itemView.findViewById(R.id.commentsButton);
            shareButton = itemView.findViewById(R.id.shareButton);
            reporterAvatar = itemView.findViewById(R.id.reporterAvatar);
            proofImage = itemView.findViewById(R.id.proofImage);
            proofImageContainer = itemView.findViewById(R.id.proofImageContainer);
            likeIcon = itemView.findViewById(R.id.likeIcon);
            likeText = itemView.findViewById(R.id.likeText);
        }
    }
}
