package com.torbetia.alexandrov.library.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {
    private static final String GALLERY_IMAGE_FILE = "gallery_image";

    /**
     * Box blur, three passes each way, close to a gaussian blur of the given radius (sigma about
     * 0.4 * radius). Returns a new bitmap.
     */
    public static Bitmap blur(Context context, Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Two full-size int arrays, about 8 bytes per pixel on top of the bitmaps. For example,
        // 1000x1000 needs about 8 MB.
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // For example, radius 10 gives box radius 4 (window 9). A radius of 0 or 1 still blurs,
        // with box radius 1.
        int boxRadius = Math.max(1, Math.round(radius * 0.4f));
        for (int pass = 0; pass < 3; pass++) {
            // Rows are read from pixels and written to buffer. Columns are then read from buffer
            // and written back, so each pass ends in pixels, which the next pass and setPixels
            // read.
            blurLines(pixels, buffer, width, height, 1, width, boxRadius);
            // Columns: a line is height pixels, width apart, and lines start 1 apart.
            blurLines(buffer, pixels, height, width, width, 1, boxRadius);
        }

        // The result is always ARGB_8888, whatever the source config. The input bitmap is not
        // changed.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * A file path for the picked image. Content from a provider is copied into the app's cache
     * directory first.
     */
    public static String getGalleryImageFilePath(Context context, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }

        // The name is fixed, so each pick overwrites the previous copy.
        File file = new File(context.getCacheDir(), GALLERY_IMAGE_FILE);
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IOException("Cannot open " + uri);
        }

        OutputStream output = new FileOutputStream(file);
        try {
            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
        } finally {
            // Both streams are closed even when copying fails.
            output.close();
            input.close();
        }

        return file.getPath();
    }

    public static void selectGalleryImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    // Sliding-window average of each line, per colour channel, edges clamped. A line has "length"
    // pixels "step" apart; lines start "lineStep" apart.
    private static void blurLines(int[] src, int[] dst, int length, int lines, int step, int lineStep, int radius) {
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            // The window for the first pixel repeats the edge pixel for indices below 0.
            for (int i = -radius; i <= radius; i++) {
                int pixel = src[start + clamp(i, length) * step];
                // >>> keeps alpha unsigned, whereas >> would sign-extend an alpha above 127.
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xff;
                g += (pixel >> 8) & 0xff;
                b += pixel & 0xff;
            }

            for (int i = 0; i < length; i++) {
                // The division truncates. A channel sum is at most 255 * window, so it fits an
                // int.
                dst[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                // Slide the window: drop the pixel leaving at i - radius and add the one entering
                // at i + radius + 1, both clamped to the line.
                int out = src[start + clamp(i - radius, length) * step];
                int in = src[start + clamp(i + radius + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
