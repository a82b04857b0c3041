/*
 * Supplies six fixed onboarding slides to a RecyclerView, taking each slide's illustration,
 * two-line title and description from three parallel arrays indexed by adapter position.
 * onBindViewHolder colours a title's first and second lines differently. Only at position 1 it
 * also shows three language pills, whose clicks store the locale through LocaleHelper, restyle the
 * pills and notify an optional listener. updatePillSelection reads the stored language back, so
 * the highlighted pill always follows LocaleHelper rather than any field of the adapter. The
 * arrays must stay in step, since getItemCount counts titles alone.
 */
package com.valrarix.intern;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class OnboardingAdapter extends RecyclerView.Adapter<OnboardingAdapter.OnboardingViewHolder> {

    /**
     * Applied to the text before a title's first line break, or through the view's text colour to
     * the whole title when it has no break.
     */
    private static final int TITLE_COLOR = Color.parseColor("#101D3A");
    /**
     * Applied to the text after a title's first line break, up to its end.
     */
    private static final int ACCENT_BLUE = Color.parseColor("#0878F9");

    /**
     * Index i pairs with titles[i] and descriptions[i], so a new slide needs an entry at the same
     * index in all three arrays, or binding throws ArrayIndexOutOfBoundsException.
     */
    private final int[] images = {
            R.drawable.image1,
            R.drawable.image_language,
            R.drawable.image2,
            R.drawable.image3,
            R.drawable.image_share,
            R.drawable.image4
    };

    /**
     * Each title holds one newline that splits it into the two coloured lines, and this array's
     * length sets the slide count.
     */
    private final String[] titles = {
            "Don't get scammed.\nCheck first.",
            "In your language.\nEnglish, Setswana & isiZulu.",
            "You're not alone.\nJoin the community.",
            "Spot the warning signs.\nHelp others.",
            "Share from any app.\nInstant verification.",
            "We watch your back.\nJob scam alerts."
    };

    /**
     * Index 1 is the language slide, whose text refers to the pill row that is shown only at that
     * position.
     */
    private final String[] descriptions = {
            "Check suspicious job adverts before you apply.",
            "Skelm is built for all South Africans. Choose your preferred language below to get scam alerts, community reports, and advice in your home language.",
            "Share warnings and learn from the Skelm community.",
            "Explore scam reports and help others identify suspicious opportunities.",
            "Received a suspicious job post or screenshot on WhatsApp, Facebook, or SMS? Tap Share in that app, choose SKELM, and we will instantly verify it for job scams.",
            "SKELM checks links and apps against reported South African job scams and fraud. If a link or app is reported by the community, you get an instant alert before you enter your details or pay any money."
    };

    /** In-app language selection callback for the language onboarding slide. */
    public interface OnLanguageSelectedListener {
        /**
         * Receives "en", "tn" or "zu", after LocaleHelper has already stored that code and the
         * pills have been restyled.
         */
        void onLanguageSelected(String langCode);
    }

    /**
     * Null until set, and every click handler checks for null, so the pills still work without a
     * listener.
     */
    private OnLanguageSelectedListener languageListener;

    /**
     * Can be called before or after binding, because the click lambdas read this field at click
     * time.
     */
    public void setOnLanguageSelectedListener(OnLanguageSelectedListener listener) {
        this.languageListener = listener;
    }

    @NonNull
    @Override
    public OnboardingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself, while passing
        // parent still lets the root layout params of item_onboarding apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_onboarding, parent, false);
        return new OnboardingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OnboardingViewHolder holder, int position) {
        // The pill handlers use this context both to store the language and to read it back.
        Context context = holder.itemView.getContext();

        holder.illustration.setImageResource(images[position]);
        // Positions are shown 1-based, so slide 0 reads as illustration 1.
        holder.illustration.setContentDescription("Skelm onboarding illustration " + (position + 1));

        String titleText = titles[position];
        // Only the first newline counts: for "Don't get scammed.\nCheck first." lineBreak is 18,
        // so indexes 0 to 17 get TITLE_COLOR, the newline itself gets no span, and index 19 to the
        // end gets ACCENT_BLUE.
        int lineBreak = titleText.indexOf('\n');
        if (lineBreak >= 0) {
            SpannableString span = new SpannableString(titleText);
            span.setSpan(new ForegroundColorSpan(TITLE_COLOR), 0, lineBreak, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(ACCENT_BLUE), lineBreak + 1, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.title.setText(span);
        } else {
            holder.title.setText(titleText);
            holder.title.setTextColor(TITLE_COLOR);
        }

        holder.description.setText(descriptions[position]);

        // Language pills: only on slide 1 (index 1); hide on all other slides
        if (position == 1) {
            holder.layoutLanguages.setVisibility(View.VISIBLE);
            // Highlights the pill of the language already stored, before any click.
            updatePillSelection(holder, context);

            // Each handler stores the locale first so that updatePillSelection reads the new code,
            // and it notifies the listener last.
            holder.pillLangEnglish.setOnClickListener(v -> {
                LocaleHelper.setLocale(context, "en");
                updatePillSelection(holder, context);
                if (languageListener != null) languageListener.onLanguageSelected("en");
            });
            holder.pillLangSetswana.setOnClickListener(v -> {
                LocaleHelper.setLocale(context, "tn");
                updatePillSelection(holder, context);
                if (languageListener != null) languageListener.onLanguageSelected("tn");
            });
            holder.pillLangZulu.setOnClickListener(v -> {
                LocaleHelper.setLocale(context, "zu");
                updatePillSelection(holder, context);
                if (languageListener != null) languageListener.onLanguageSelected("zu");
            });
        } else {
            holder.layoutLanguages.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the selected pill only from LocaleHelper.getLanguage; a stored code that is none of
     * the three, or null, leaves all pills with the unselected background and primary text colour.
     */
    private void updatePillSelection(@NonNull OnboardingViewHolder holder, @NonNull Context context) {
        String currentLang = LocaleHelper.getLanguage(context);
        boolean isEn = "en".equals(currentLang);
        boolean isTn = "tn".equals(currentLang);
        boolean isZu = "zu".equals(currentLang);

        // Resolved on every call and used for each unselected pill, while a selected pill gets
        // white text.
        int textColorPrimary = ContextCompat.getColor(context, R.color.text_primary);

        holder.pillLangEnglish.setBackgroundResource(isEn
                ? R.drawable.bg_lang_pill_selected
                : R.drawable.bg_lang_pill_unselected);
        holder.pillLangEnglish.setTextColor(isEn ? Color.WHITE : textColorPrimary);

        holder.pillLangSetswana.setBackgroundResource(isTn
                ? R.drawable.bg_lang_pill_selected
                : R.drawable.bg_lang_pill_unselected);
        holder.pillLangSetswana.setTextColor(isTn ? Color.WHITE : textColorPrimary);

        holder.pillLangZulu.setBackgroundResource(isZu
                ? R.drawable.bg_lang_pill_selected
                : R.drawable.bg_lang_pill_unselected);
        holder.pillLangZulu.setTextColor(isZu ? Color.WHITE : textColorPrimary);
    }

    @Override
    public int getItemCount() {
        // Images and descriptions must have at least this many entries.
        return titles.length;
    }

    /**
     * Looks up the slide's views once per inflation, so binding does not repeat findViewById.
     */
    static class OnboardingViewHolder extends RecyclerView.ViewHolder {
        final ImageView illustration;
        final TextView title;
        final TextView description;
        final LinearLayout layoutLanguages;
        final TextView pillLangEnglish;
        final TextView pillLangSetswana;
        final TextView pillLangZulu;

        /**
         * All seven ids must exist in item_onboarding, or the fields are null and binding throws.
         */
        OnboardingViewHolder(@NonNull View itemView) {
            super(itemView);
            illustration = itemView.findViewById(R.id.imageIllustration);
            title = itemView.findViewById(R.id.textTitle);
            description = itemView.findViewById(R.id.textDescription);
            layoutLanguages = itemView.findViewById(R.id.layoutLanguages);
            pillLangEnglish = itemView.findViewById(R.id.pillLangEnglish);
            pillLangSetswana = itemView.findViewById(R.id.pillLangSetswana);
            pillLangZulu = itemView.findViewById(R.id.pillLangZulu);
        }
    }
}
