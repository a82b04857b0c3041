/*
 * Binds FeedComment items to item_comment rows, showing the author, an initial-letter avatar, a
 * relative posting time and the comment text. The adapter keeps the caller's list by reference, so
 * later changes to that list appear once the adapter is notified.
 */
package com.valrarix.intern;

import android.content.Context;
import android.text.format.DateUtils;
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

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
    /**
     * Parses timestamps of the form year-month-day hour:minute:second. Locale.US keeps the parsing
     * independent of the device locale, while the device's default time zone is still applied.
     */
    private static final SimpleDateFormat SQL_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private final Context context;
    private final List<FeedComment> comments;

    public CommentAdapter(Context context, List<FeedComment> comments) {
        this.context = context;
        this.comments = comments;
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        FeedComment comment = comments.get(position);

        // A null or blank name becomes "Anonymous"; otherwise the trimmed name is shown.
        String postedBy = "Anonymous";
        if (comment.getPostedBy() != null && !comment.getPostedBy().trim().isEmpty()) {
            postedBy = comment.getPostedBy().trim();
        }

        holder.postedByText.setText(postedBy);

        String avatarText = "A";
        if (!postedBy.isEmpty()) {
            // Uses the first character, upper-cased in the device locale, so "zeta" gives "Z".
            avatarText = String.valueOf(postedBy.charAt(0)).toUpperCase(Locale.getDefault());
        }
        holder.avatarText.setText(avatarText);

        holder.dateText.setText(formatCommentDate(comment.getCreatedAt()));
        // A null comment shows as empty text instead of "null".
        holder.commentText.setText(comment.getComment() == null ? "" : comment.getComment());
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Blank input gives "Recently". A timestamp less than a minute old, or one in the future
     * (negative difference), gives "Just now". Anything older gives an abbreviated relative span
     * at minute resolution, for example an hours-ago string for one 90 minutes old.
     */
    private String formatCommentDate(String createdAt) {
        if (createdAt == null || createdAt.trim().isEmpty()) {
            return "Recently";
        }

        try {
            Date date = SQL_DATE_FORMAT.parse(createdAt);
            if (date != null) {
                long now = System.currentTimeMillis();
                long then = date.getTime();

                if (now - then < DateUtils.MINUTE_IN_MILLIS) {
                    return "Just now";
                }

                CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
                        then,
                        now,
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE
                );
                return relativeDate.toString();
            }
        } catch (Exception e) {
            // A timestamp that cannot be parsed is shown as its raw string, so the date is not
            // lost.
            return createdAt;
        }

        return createdAt;
    }

    /**
     * Looks up the four row views once per holder, so binding does not repeat findViewById for
     * each row.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView avatarText;
        TextView postedByText;
        TextView dateText;
        TextView commentText;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarText = itemView.findViewById(R.id.avatarText);
            postedByText = itemView.findViewById(R.id.postedByText);
            dateText = itemView.findViewById(R.id.dateText);
            commentText = itemView.findViewById(R.id.commentText);
        }
    }
}
