/*
 * Bitmap helpers for the image screens: decoding a file at reduced size, compressing a bitmap to
 * Base64 text, and clipping a bitmap to a mask shape. ImageCroperActivity decodes with
 * decodeScaled and then passes the result to applyShape for its preview. Each method works only on
 * its arguments and keeps no state.
 */
package bitmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Decoding, encoding and shaping of bitmaps.
 */
public class BitmapUtils {

    /**
     * Decodes the file subsampled by the largest power of two that keeps it at least height x
     * width. Returns null when the file is no image.
     */
    public static Bitmap decodeScaled(String path, int height, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass fills outHeight and outWidth without allocating pixels, so the sample
        // size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // The size doubles while the next halving would still cover both targets. Example: a file
        // 4000 high and 3000 wide with 540 x 540 goes to 2, then 4 (1000 x 750), and stops because
        // 4000/8 = 500 is below 540.
        while (options.outHeight / (sampleSize * 2) >= height && options.outWidth / (sampleSize * 2) >= width) {
            sampleSize *= 2;
        }
        // The flag must be cleared here, or the second decode would again return only bounds.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public static String toBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        // NO_WRAP gives one line of Base64 with no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * A copy of the bitmap that keeps only the pixels where the mask drawable, stretched over it,
     * is opaque.
     */
    public static Bitmap applyShape(Context context, Bitmap bitmap, int maskId) {
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), maskId);
        Bitmap shaped = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shaped);
        // The photo is drawn first as the destination; DST_IN then keeps those pixels only where
        // the mask is opaque, scaling their alpha by the mask's alpha.
        canvas.drawBitmap(bitmap, 0, 0, null);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // A null source rect takes the whole mask, and the destination rect stretches it to the
        // bitmap's size, with filtering to smooth the scaled edges.
        canvas.drawBitmap(mask, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
        return shaped;
    }
}
