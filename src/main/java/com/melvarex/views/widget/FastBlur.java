/*
 * Makes a small, blurred copy of a view. blur draws the view shrunk by SCALE into a bitmap and
 * reads its pixels, then runs boxBlur twice, along rows and then along columns, before writing the
 * pixels back. boxBlur serves both directions: step is the index distance between neighbours on a
 * line, and lineStep is the distance between lines.
 */
package com.melvarex.views.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * A blurred, reduced snapshot of a view: drawn at an eighth of its size, then box-blurred.
 */
public class FastBlur {

    private static final int SCALE = 8;
    private static final int RADIUS = 4;

    public static Bitmap blur(View view) {
        // Integer division floors, and Math.max keeps each side at least 1 so createBitmap never
        // gets a zero size: a 5-pixel-wide view still gives a 1-pixel-wide bitmap.
        int width = Math.max(1, view.getWidth() / SCALE);
        int height = Math.max(1, view.getHeight() / SCALE);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The view draws at full size, so the canvas shrinks it to fit the small bitmap.
        canvas.scale(1f / SCALE, 1f / SCALE);
        view.draw(canvas);

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Two passes, rows then columns, average each pixel with its neighbours within RADIUS.
        pixels = boxBlur(pixels, width, height, 1, width);
        // Pixel (x, y) sits at y * width + x. The first pass walks rows (step 1, lineStep width);
        // this pass walks columns (lines are the width, step is width, lineStep is 1).
        pixels = boxBlur(pixels, height, width, width, 1);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static int[] boxBlur(int[] in, int lineLength, int lines, int step, int lineStep) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < lineLength; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the ends of a line, so edge pixels average fewer
                // values: i = 0 averages k = 0..4 (count 5), while a middle pixel averages 9.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(lineLength - 1, i + RADIUS); k++) {
                    int p = in[line * lineStep + k * step];
                    // The unsigned shift keeps alpha from 0 to 255; a signed shift would make it
                    // negative for alpha of 128 and up.
                    a += p >>> 24; r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
                    count++;
                }
                out[line * lineStep + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
        return out;
    }
}
