/*
 * Builds shareable images on the device. generate paints a fixed-size card from top to bottom:
 * logo and verdict icon, a coloured pill, the wrapped headline, the score line, a divider, up to
 * MAX_BULLETS reasons, an overflow note and a footer. It places each element with absolute offsets
 * and a running baseline cursor. watermarkImage copies a source bitmap and paints a badge in its
 * top-right corner, with every size derived from the shorter side. Both load drawable resources
 * through drawableToBitmap. Text is wrapped by wrapText, which measures with the same Paint that
 * later draws the lines.
 */
package com.valrarix.intern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a branded "verdict card" bitmap on-device — logo, verdict pill,
 * headline, top reasons — and watermarks existing images with a verdict badge.
 *
 * This is a *generator*: it always draws and returns a NEW bitmap.
 */
public final class ShareCardGenerator {

    /**
     * Every offset in generate is an absolute pixel value against this size, so changing it does
     * not rescale the layout.
     */
    private static final int CARD_WIDTH = 1080;
    private static final int CARD_HEIGHT = 1350;

    private static final int COLOUR_BG = Color.parseColor("#FFFFFF");
    private static final int COLOUR_HEADLINE = Color.parseColor("#0F172A");
    private static final int COLOUR_BODY = Color.parseColor("#334155");
    private static final int COLOUR_MUTED = Color.parseColor("#64748B");
    private static final int COLOUR_DIVIDER = Color.parseColor("#E2E8F0");

    /**
     * Each verdict has a pale pill background and a stronger text colour; the high and low text
     * colours are also used for the bullet circles.
     */
    private static final int VERDICT_HIGH_BG = Color.parseColor("#FEE2E2");
    private static final int VERDICT_HIGH_TEXT = Color.parseColor("#B91C1C");
    private static final int VERDICT_MED_BG = Color.parseColor("#FEF3C7");
    private static final int VERDICT_MED_TEXT = Color.parseColor("#B45309");
    private static final int VERDICT_LOW_BG = Color.parseColor("#DCFCE7");
    private static final int VERDICT_LOW_TEXT = Color.parseColor("#15803D");

    /**
     * PAD is the left and right margin, the logo's top offset and the footer's distance from the
     * bottom edge.
     */
    private static final int PAD = 72;
    /**
     * Caps how many reasons are drawn and, once reached, allows the overflow line.
     */
    private static final int MAX_BULLETS = 3;
    private static final float WATERMARK_SIZE_RATIO = 0.22f;
    private static final float WATERMARK_MARGIN_RATIO = 0.03f;
    /**
     * watermarkImage adds 28 to this value, giving the badge background an alpha of 248.
     */
    private static final int WATERMARK_CIRCLE_ALPHA = 220;

    /**
     * Only static methods are used, so no instance can be created.
     */
    private ShareCardGenerator() {
    }

    /** Renders a NEW 1080×1350 card bitmap. */
    public static Bitmap generate(Context context,
                                  String verdict,
                                  String headline,
                                  int score,
                                  List<String> reasons) {
        // Filling the background first means no transparent pixels remain in the shared card.
        Bitmap bitmap = Bitmap.createBitmap(CARD_WIDTH, CARD_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(COLOUR_BG);

        // The logo is scaled to 96 px high with its aspect ratio kept; for example, a 600×200 logo
        // becomes round(600 × 96 / 200) = 288 px wide.
        Bitmap logo = drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.skelm_logo));
        int logoTop = PAD;
        if (logo != null) {
            int logoHeight = 96;
            int logoWidth = Math.round(logo.getWidth() * ((float) logoHeight / logo.getHeight()));
            Bitmap scaledLogo = Bitmap.createScaledBitmap(logo, logoWidth, logoHeight, true);
            canvas.drawBitmap(scaledLogo, PAD, logoTop, null);
            // createScaledBitmap can return its input when the size already matches, and that
            // input may be the drawable's own bitmap, so only a distinct copy is recycled.
            if (scaledLogo != logo) scaledLogo.recycle();
        }

        // Only the exact string "low" selects the scam-free icon; any other value, null included,
        // gets the scam icon.
        int asset = "low".equals(verdict) ? R.drawable.result_scam_free : R.drawable.result_scam;
        Bitmap icon = drawableToBitmap(ContextCompat.getDrawable(context, asset));
        if (icon != null) {
            int iconSize = 190;
            Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);
            // The icon is right-aligned inside PAD and starts 10 px above the logo, so both share
            // the top band.
            canvas.drawBitmap(scaledIcon, CARD_WIDTH - PAD - iconSize, logoTop - 10, null);
            if (scaledIcon != icon) scaledIcon.recycle();
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        int pillTop = 228;
        int pillTextColour;
        int pillBgColour;
        String pillLabel;
        // A null or unrecognised verdict falls through to the low colours and label, because
        // equals on a literal returns false for null.
        if ("high".equals(verdict)) {
            pillBgColour = VERDICT_HIGH_BG;
            pillTextColour = VERDICT_HIGH_TEXT;
            pillLabel = "HIGH RISK";
        } else if ("medium".equals(verdict)) {
            pillBgColour = VERDICT_MED_BG;
            pillTextColour = VERDICT_MED_TEXT;
            pillLabel = "DO NOT APPLY YET";
        } else {
            pillBgColour = VERDICT_LOW_BG;
            pillTextColour = VERDICT_LOW_TEXT;
            pillLabel = "NO MAJOR SIGNS";
        }
        paint.setTextSize(38f);
        float pillTextWidth = paint.measureText(pillLabel);
        // ascent is negative, so negating it and adding descent gives the full text height; the
        // pill adds 20 px above and below it and 32 px on each side.
        int pillTextHeight = Math.round(-paint.ascent() + paint.descent());
        int pillHeight = pillTextHeight + 40;
        RectF pillRect = new RectF(PAD, pillTop, PAD + pillTextWidth + 32 * 2, pillTop + pillHeight);
        paint.setColor(pillBgColour);
        // A corner radius of half the height gives fully rounded ends.
        canvas.drawRoundRect(pillRect, pillHeight / 2f, pillHeight / 2f, paint);
        paint.setColor(pillTextColour);
        // Subtracting half of (ascent + descent) from the centre line puts the middle of the glyph
        // box on the pill's centre.
        float pillTextBaseline = pillRect.centerY() - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(pillLabel, pillRect.left + 32, pillTextBaseline, paint);

        // y is the baseline cursor from here on; the headline starts 90 px below the pill.
        int y = Math.round(pillRect.bottom) + 90;
        paint.setColor(COLOUR_HEADLINE);
        paint.setTextSize(72f);
        int headlineMaxWidth = CARD_WIDTH - PAD * 2;
        // The available width is 1080 − 144 = 936 px and each line advances 82 px; there is no
        // line cap, so a long headline pushes everything below it down.
        List<String> headlineLines = wrapText(headline, headlineMaxWidth, paint);
        for (String line : headlineLines) {
            canvas.drawText(line, PAD, y, paint);
            y += 82;
        }

        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setTextSize(42f);
        paint.setColor(COLOUR_MUTED);
        // The score is drawn 20 px below the cursor without advancing it; the 90 px step below
        // moves past it to the divider.
        canvas.drawText("Risk score: " + score + " / 100", PAD, y + 20, paint);

        paint.setColor(COLOUR_DIVIDER);
        // The paint stays in FILL style, so the stroke width only affects drawLine here.
        paint.setStrokeWidth(3f);
        y += 90;
        canvas.drawLine(PAD, y, CARD_WIDTH - PAD, y, paint);
        y += 80;

        // reasons must be non-null; blank or null entries are skipped, the rest are trimmed, and
        // collection stops after three.
        List<String> bullets = new ArrayList<>();
        for (String r : reasons) {
            if (r == null || r.trim().isEmpty()) continue;
            bullets.add(r.trim());
            if (bullets.size() >= MAX_BULLETS) break;
        }
        // High and medium both get a "!" in the high-risk red; every other verdict gets a check
        // mark in green.
        boolean isScam = "high".equals(verdict) || "medium".equals(verdict);
        String bulletGlyph = isScam ? "!" : "\u2713";
        int bulletGlyphColour = isScam ? VERDICT_HIGH_TEXT : VERDICT_LOW_TEXT;
        int bulletDiameter = 44;
        int textIndent = PAD + bulletDiameter + 28;
        // textIndent is 72 + 44 + 28 = 144, so this width ends 8 px before the right padding (1080
        // − 144 − 72 = 864).
        int maxBulletTextWidth = 856;

        for (String bullet : bullets) {
            paint.setColor(bulletGlyphColour);
            paint.setStyle(Paint.Style.FILL);
            // The circle is centred 14 px above the baseline and the glyph sits 2 px above it,
            // which aligns both with the first text line.
            canvas.drawCircle(PAD + bulletDiameter / 2f, y - 14, bulletDiameter / 2f, paint);
            // A separate paint keeps centre alignment and white colour from leaking into the
            // shared paint used for the bullet text.
            Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            glyphPaint.setColor(Color.WHITE);
            glyphPaint.setTextSize(34f);
            glyphPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            glyphPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(bulletGlyph, PAD + bulletDiameter / 2f, y - 2, glyphPaint);
            paint.setColor(COLOUR_BODY);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            paint.setTextSize(40f);
            List<String> wrappedBullet = wrapText(bullet, maxBulletTextWidth, paint);
            for (String wl : wrappedBullet) {
                canvas.drawText(wl, textIndent, y, paint);
                // Each wrapped line takes 52 px, and each bullet adds a further 24 px gap.
                y += 52;
            }
            y += 24;
        }

        // The note appears only when three bullets were drawn and the raw list is longer; the
        // count uses the raw size, so 5 reasons gives "and 2 more" even if some were blank.
        if (bullets.size() >= MAX_BULLETS && reasons.size() > MAX_BULLETS) {
            paint.setColor(COLOUR_MUTED);
            paint.setTextSize(36f);
            String more = "\u2026and " + (reasons.size() - MAX_BULLETS) + " more on Skelm";
            y += 10;
            canvas.drawText(more, textIndent, y, paint);
        }

        paint.setColor(COLOUR_MUTED);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setTextSize(34f);
        String footer = "Checked with Skelm  \u00b7  skelm.co.za";
        float footerWidth = paint.measureText(footer);
        // The footer is centred horizontally, with its baseline PAD above the bottom edge.
        canvas.drawText(footer, (CARD_WIDTH - footerWidth) / 2f, CARD_HEIGHT - PAD, paint);

        // The logo and icon bitmaps are not recycled, because drawableToBitmap may have returned a
        // bitmap owned by the drawable.
        return bitmap;
    }

    /**
     * Renders a NEW bitmap containing the supplied content bitmap with a
     * proportional watermark badge in the top-right corner. The SOURCE bitmap
     * is NOT modified.
     */
    public static Bitmap watermarkImage(Context context, Bitmap source, String verdict) {
        // source must be non-null; the output has exactly its dimensions.
        int width = source.getWidth();
        int height = source.getHeight();

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The copy is drawn first so the badge is composited over it, leaving source untouched.
        canvas.drawBitmap(source, 0f, 0f, null);

        int asset = "low".equals(verdict) ? R.drawable.result_scam_free : R.drawable.result_scam;
        Bitmap icon = drawableToBitmap(ContextCompat.getDrawable(context, asset));
        // Without an icon, the plain copy is returned with no badge.
        if (icon == null) return output;

        // The icon is 30% of the shorter side, clamped to 140–420 px; a 1080×1920 image gives 324,
        // while a 400×300 image gives 90, which is raised to 140.
        float measure = Math.min(width, height);
        int iconSize = Math.round(measure * 0.3f);
        iconSize = Math.max(140, Math.min(420, iconSize));
        Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);

        // For a 1080 px shorter side with a 324 px icon: margin 38, shadow 19, strip 39, so the
        // tile is 362 wide and 401 high.
        int margin = Math.max(16, Math.round(measure * 0.035f));
        int shadowSize = Math.max(10, Math.round(iconSize * 0.06f));
        int labelStripHeight = Math.max(22, Math.round(iconSize * 0.12f));
        int tileWidth = iconSize + shadowSize * 2;
        int tileHeight = iconSize + labelStripHeight + shadowSize * 2;

        // The tile is anchored top-right with no bound to the image size, so on an image narrower
        // than the tile plus margin its left edge is negative and part of it is clipped.
        float badgeLeft = width - margin - tileWidth;
        float badgeTop = margin;
        float badgeRight = width - margin;
        float badgeBottom = badgeTop + tileHeight;

        RectF badgeRect = new RectF(badgeLeft, badgeTop, badgeRight, badgeBottom);
        float corner = Math.max(16f, iconSize * 0.1f);

        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A translucent black copy is shifted down by 4 px at the top and 6 px at the bottom, then
        // drawn before the tile, so it only shows as an edge beneath it.
        shadowPaint.setColor(Color.parseColor("#45000000"));
        canvas.drawRoundRect(new RectF(badgeLeft, badgeTop + 4f, badgeRight, badgeBottom + 6f),
                corner, corner, shadowPaint);

        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.WHITE);
        bgPaint.setAlpha(WATERMARK_CIRCLE_ALPHA + 28);
        canvas.drawRoundRect(badgeRect, corner, corner, bgPaint);

        // The ring colour is red for high, amber for medium and green otherwise; the label strip
        // reuses it.
        int ringColor = "high".equals(verdict) ? Color.parseColor("#DC2626")
                : "medium".equals(verdict) ? Color.parseColor("#D97706")
                : Color.parseColor("#059669");
        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 1.8% of the icon size, never thinner than 2.5 px.
        ringPaint.setStrokeWidth(Math.max(2.5f, iconSize * 0.018f));
        ringPaint.setColor(ringColor);
        ringPaint.setAlpha(240);
        canvas.drawRoundRect(badgeRect, corner, corner, ringPaint);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // The icon is inset by shadowSize on the left and top, and only a scaled copy is recycled.
        canvas.drawBitmap(scaledIcon, badgeLeft + shadowSize, badgeTop + shadowSize, paint);
        if (scaledIcon != icon) scaledIcon.recycle();

        Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stripPaint.setColor(ringColor);
        // The pill is 85% of the strip height, its bottom sits shadowSize above the tile bottom,
        // and it spans 70% of the tile width centred on it.
        float pillTop = badgeBottom - shadowSize - labelStripHeight * 0.85f;
        float pillHeight = labelStripHeight * 0.85f;
        float pillWidth = tileWidth * 0.7f;
        float pillLeft = badgeRect.centerX() - pillWidth / 2f;
        RectF pillRect = new RectF(pillLeft, pillTop, pillLeft + pillWidth, pillTop + pillHeight);
        canvas.drawRoundRect(pillRect, pillHeight / 2f, pillHeight / 2f, stripPaint);

        Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.WHITE);
        // Text height is 60% of the pill; CENTER alignment handles the horizontal position and the
        // ascent/descent formula the vertical one.
        labelPaint.setTextSize(pillHeight * 0.6f);
        labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        float labelY = pillRect.centerY() - (labelPaint.ascent() + labelPaint.descent()) / 2f;
        // Only "low" gets the safe label; null or any other value gets the alert label.
        String label = "low".equals(verdict) ? "SKELM \u2022 SAFE" : "SKELM \u2022 SCAM ALERT";
        canvas.drawText(label, pillRect.centerX(), labelY, labelPaint);

        return output;
    }

    /**
     * Greedy wrap: words split on single spaces are added while the measured line fits maxPx,
     * otherwise the line is flushed and the word starts a new one. A word wider than maxPx stays
     * unbroken on its own line. Empty text yields an empty list, and null text throws. Example: "a
     * bb cc" with room for five characters gives "a bb" and "cc".
     */
    private static List<String> wrapText(String text, int maxPx, Paint paint) {
        List<String> result = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder current = new StringBuilder();
        for (String word : words) {
            String candidate = current.length() == 0 ? word : current + " " + word;
            if (paint.measureText(candidate) <= maxPx) {
                current.setLength(0);
                current.append(candidate);
            } else {
                if (current.length() > 0) result.add(current.toString());
                current.setLength(0);
                current.append(word);
            }
        }
        if (current.length() > 0) result.add(current.toString());
        return result;
    }

    /**
     * A null drawable gives null. A BitmapDrawable returns its own bitmap, which callers must not
     * recycle. Any other drawable is rendered into a new bitmap at its intrinsic size, or 300×120
     * when it reports none.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) return bitmap;
        }
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 300,
                drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 120,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
