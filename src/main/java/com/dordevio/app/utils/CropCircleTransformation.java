/*
 * Turns a Glide-loaded bitmap into a circle with an optional ring. transform does the crop and the
 * painting, while updateDiskCacheKey, equals and hashCode are all built from the same two fields,
 * so Glide's caches keep results with different border settings apart.
 */
package com.dordevio.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.Util;

import java.security.MessageDigest;

/**
 * Glide transformation: crops the image to a circle and draws a border of borderWidth dp in
 * borderColor round it.
 */
public class CropCircleTransformation extends BitmapTransformation {
    private static final String ID = "com.dordevio.app.utils.CropCircleTransformation";

    private final float borderWidth;    // px
    private final int borderColor;

    public CropCircleTransformation(Context context, float borderWidth, int borderColor) {
        // Stored in pixels: 2 dp on a density-3 screen becomes 6 px, and that pixel value is what
        // the stroke, the cache key and equals use.
        this.borderWidth = borderWidth * context.getResources().getDisplayMetrics().density;
        this.borderColor = borderColor;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform,
                               int outWidth, int outHeight) {
        Bitmap circle = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
        if (borderWidth > 0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            float radius = circle.getWidth() / 2f;
            // A stroke is centred on its path, so the radius shrinks by half the width to keep the
            // ring inside the bitmap: width 100 and a 6 px border give a circle of radius 47,
            // painted from 44 to 50.
            new Canvas(circle).drawCircle(radius, radius, radius - borderWidth / 2f, paint);
        }
        return circle;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + borderWidth + borderColor).getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CropCircleTransformation) {
            CropCircleTransformation other = (CropCircleTransformation) o;
            return borderWidth == other.borderWidth && borderColor == other.borderColor;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(ID.hashCode(), Util.hashCode(borderWidth, Util.hashCode(borderColor)));
    }
}
