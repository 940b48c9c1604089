/*
 * Stand-in for the full-screen image viewer library (not served by any registry here): shows the
 * first image, at the URL its formatter gives, in a full-screen dialog loaded with Picasso.
 */
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class ImageViewer<T> {

    private final Dialog mDialog;

    private ImageViewer(Builder<T> builder) {
        Context context = builder.mContext;
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // This shows only the first image. The library lets the user swipe through all of them.
        Picasso.with(context).load(builder.mFormatter.format(builder.mImages.get(0))).into(imageView);

        mDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mDialog.setContentView(imageView);
    }

    public void show() {
        mDialog.show();
    }

    public interface Formatter<T> {
        String format(T t);
    }

    public static class Builder<T> {
        private final Context mContext;
        private final List<T> mImages;
        private Formatter<T> mFormatter;

        public Builder(Context context, List<T> images) {
            mContext = context;
            mImages = images;
        }

        public Builder<T> setFormatter(Formatter<T> formatter) {
            mFormatter = formatter;
            return this;
        }

        public ImageViewer<T> show() {
            ImageViewer<T> viewer = new ImageViewer<>(this);
            viewer.show();
            return viewer;
        }
    }
}
