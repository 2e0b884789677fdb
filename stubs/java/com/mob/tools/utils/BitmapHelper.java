/*
 * Stand-in for the maker's bitmap helper (its utility library cannot be used here).
 */
package com.mob.tools.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class BitmapHelper {

    /** The largest size of src's shape that fits in max. */
    public static int[] fixRect(int[] src, int[] max) {
        float scale = Math.min(max[0] / (float) src[0], max[1] / (float) src[1]);
        return new int[] { Math.round(src[0] * scale), Math.round(src[1] * scale) };
    }

    public static Bitmap getBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap scaleBitmapByHeight(Bitmap src, int height) {
        return Bitmap.createScaledBitmap(src, src.getWidth() * height / src.getHeight(), height, true);
    }

    /** A w by h copy of src with the corners rounded by the given radii, clockwise from top left. */
    public static Bitmap roundBitmap(Bitmap src, int w, int h, float topLeft, float topRight, float bottomRight, float bottomLeft) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, w, h), new float[] { topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft }, Path.Direction.CW);
        canvas.clipPath(path);
        canvas.drawBitmap(src, null, new RectF(0, 0, w, h), new Paint(Paint.ANTI_ALIAS_FLAG));
        return out;
    }
}
