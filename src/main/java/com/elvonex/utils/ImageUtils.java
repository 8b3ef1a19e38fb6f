/*
 * Loads bitmaps from image files or raw YUV frames, shrinks them to fit a long-edge and a
 * short-edge limit with the aspect ratio kept, optionally rotates them, and copies pixel regions
 * into int arrays. File and YUV loading both end in the Bitmap overload of getBitmap, which folds
 * scale and rotation into one Matrix so the pixels are resampled only once.
 */
package com.elvonex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;

public final class ImageUtils {
    /**
     * Used as both edge limits by the path-only overload; as a mutable static, changing it affects
     * every later call of that overload.
     */
    static public int DefaultMaxImageSize = 3200;

    @Nullable
    static public Bitmap getBitmap(@NonNull String path) {
        return ImageUtils.getBitmap(path, ImageUtils.DefaultMaxImageSize, ImageUtils.DefaultMaxImageSize, 0);
    }
    @Nullable
    static public Bitmap getBitmap(@NonNull String path, int maxImageSize) {
        return ImageUtils.getBitmap(path, maxImageSize, maxImageSize, 0);
    }
    @Nullable
    static public Bitmap getBitmap(@NonNull String path, int longEdgeLimit, int shortEdgeLimit) {
        return ImageUtils.getBitmap(path, longEdgeLimit, shortEdgeLimit, 0);
    }
    @Nullable
    static public Bitmap getBitmap(@NonNull String path, int longEdgeLimit, int shortEdgeLimit, int rotateDegree) {

        // File.length() is 0 for a missing file as well as an empty one, so both cases yield null
        // before any decoding.
        if (new File(path).length() <= 0) return null;

        Bitmap bmp;
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        bmp = BitmapFactory.decodeFile(path, options);
        // decodeFile returns null for data it cannot decode, and that null is passed on to the
        // caller instead of an exception.
        if (bmp == null) return null;

        return ImageUtils.getBitmap(bmp, longEdgeLimit, shortEdgeLimit, rotateDegree);
    }
    @NonNull
    static public Bitmap getBitmap(@NonNull Bitmap bmp, int longEdgeLimit, int shortEdgeLimit, int rotateDegree) {
        final int width = bmp.getWidth();
        final int height = bmp.getHeight();
        final float longEdge = Math.max(width, height);
        final float shortEdge = Math.min(width, height);

        Matrix matrix = null;
        if (shortEdge > shortEdgeLimit || longEdge > longEdgeLimit) {
            matrix = new Matrix();

            float scaleWidth = shortEdgeLimit / shortEdge;
            float scaleHeight = longEdgeLimit / longEdge;
            // keep the aspect ratio while fitting both edge limits
            float scaleRatio = Math.min(scaleWidth, scaleHeight);

            // Example: 4000x3000 with limits 1920 and 1080 gives 1080/3000 = 0.36 and 1920/4000 =
            // 0.48; the smaller 0.36 yields 1440x1080.
            matrix.postScale(scaleRatio, scaleRatio);
        }

        if (rotateDegree != 0) {
            matrix = matrix == null ? new Matrix() : matrix;
            matrix.postRotate(rotateDegree);
        }

        // With no scale and no rotation the same Bitmap object is returned, not a new one.
        if(matrix != null)
            return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
        else
            return bmp;
    }
    static public @NonNull
    Bitmap decodeYuvImage(byte[] yuvData, int width, int height, int format, int rotateDegree) {
        // Convert from YUV to Jpeg
        YuvImage im = new YuvImage(yuvData, format, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The frame goes through JPEG at quality 95 because BitmapFactory decodes compressed image
        // data, not raw YUV.
        im.compressToJpeg(new Rect(0,0,width,height),95, out);

        byte[] bytes = out.toByteArray();
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);

        // Caps the frame at 1920 on its long edge and 1080 on its short edge, and applies the
        // rotation.
        bmp = ImageUtils.getBitmap(bmp, 1920, 1080, rotateDegree);

        return bmp;
    }

    @NonNull
    static public int[] getRGBFromBitmap(@NonNull Bitmap image){
        return ImageUtils.getRGBFromBitmap(image,0,0,image.getWidth(),image.getHeight());
    }
    @NonNull
    static public int[] getRGBFromBitmap(@NonNull Bitmap image, int left, int top, int right, int bottom){
        // right and bottom are exclusive: left 10, top 20, right 30, bottom 25 gives 20 x 5 = 100
        // pixels, stored row by row with a stride of the crop width.
        int[] pixels = new int[(right-left)*(bottom-top)];
        image.getPixels(pixels, 0, right-left, left, top, right - left, bottom - top);
        return pixels;
    }
    @NonNull
    static public int[] getRGBFromBitmap(@NonNull Bitmap image, Rect crop){
        return ImageUtils.getRGBFromBitmap(image, crop.left, crop.top, crop.right, crop.bottom);
    }

}
