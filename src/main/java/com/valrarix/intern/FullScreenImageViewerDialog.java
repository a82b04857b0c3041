/*
 * Shows one image from a URL in a full-screen dialog with a black background. `onCreate` wires the
 * close button and the image itself to dismiss the dialog, shows a progress bar, and asks Glide to
 * load the image, fitted to the view, into a custom target. The target hides the progress bar when
 * the image arrives or fails, and only a successful load sets the drawable. A null or blank URL
 * skips loading and just hides the bar.
 */
package com.valrarix.intern;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class FullScreenImageViewerDialog extends Dialog {
    private final String imageUrl;

    public FullScreenImageViewerDialog(@NonNull Context context, String imageUrl) {
        // The full-screen theme without a title bar makes the dialog cover the whole screen.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.imageUrl = imageUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_full_screen_image);

        Window window = getWindow();
        if (window != null) {
            // Stretches the window to the full screen and paints it black behind the image.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }

        ImageView imageView = findViewById(R.id.fullScreenImageView);
        View closeButton = findViewById(R.id.closeButton);
        ProgressBar progressBar = findViewById(R.id.imageLoadingProgress);

        if (closeButton != null)
            closeButton.setOnClickListener(v -> dismiss());
        if (imageView != null)
            imageView.setOnClickListener(v -> dismiss());
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        // A blank URL such as "  " counts as missing, so no load is started and the screen stays
        // black.
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            return;
        }
        Glide.with(getContext())
                .load(imageUrl)
                .fitCenter()
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (imageView != null) {
                            imageView.setImageDrawable(resource);
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        if (progressBar != null){
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }
}
