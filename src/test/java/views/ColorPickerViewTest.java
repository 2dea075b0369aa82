/*
 * Drives ColorPickerView with raw touch events and records in order each colour it reports, as
 * Integer.toHexString with the alpha byte first, and each release. The picker is never added to a
 * window; it is drawn once on a 300 by 200 bitmap before any touch, and touch heights are given in
 * dp scaled by the display density.
 */
package views;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import bys.customviews.colorpicker.ColorPickerView;

import colorlistener.ColorChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerViewTest {
    private final List<String> calls = new ArrayList<>();

    private static void touch(ColorPickerView picker, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A picker 300 px wide that records what it reports. */
    private ColorPickerView picker(Host host) {
        ColorPickerView picker = new ColorPickerView(host.activity, null);
        picker.setOnColorChangedListener(new ColorChangeListener() {
            @Override public void onColorChanged(int color) { calls.add(Integer.toHexString(color)); }
            @Override public void onTouchReleased() { calls.add("released"); }
        });
        picker.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
        return picker;
    }

    @Test
    public void dragReportsTheColourUnderTheFingerAndItsAlphaThenTheRelease() {
        Host host = new Host();
        ColorPickerView picker = picker(host);
        float density = host.activity.getResources().getDisplayMetrics().density;
        float colourStrip = 25 * density;
        float alphaStrip = 75 * density;

        // Every down and move reports a colour, even a repeat at the same spot, while the up
        // reports only the release.
        touch(picker, MotionEvent.ACTION_DOWN, 0, colourStrip);
        touch(picker, MotionEvent.ACTION_MOVE, 0, colourStrip);
        touch(picker, MotionEvent.ACTION_MOVE, 300, colourStrip);
        touch(picker, MotionEvent.ACTION_MOVE, 300, alphaStrip);
        touch(picker, MotionEvent.ACTION_UP, 300, alphaStrip);

        // The last colour keeps the digits e3d8de and changes only the alpha byte, from ff to 20.
        assertEquals(Arrays.asList("ff000000", "ff000000", "ffe3d8de", "20e3d8de", "released"), calls);
    }

    @Test
    public void aTapPicksTheColourAndAFingerPastTheAlphaStripsEndKeepsItsLeastAlpha() {
        Host host = new Host();
        ColorPickerView picker = picker(host);
        float density = host.activity.getResources().getDisplayMetrics().density;

        touch(picker, MotionEvent.ACTION_DOWN, 300, 25 * density);
        touch(picker, MotionEvent.ACTION_UP, 300, 25 * density);
        touch(picker, MotionEvent.ACTION_DOWN, 300, 75 * density);
        // x 400 lies past the 300 px width; the report repeats the value at 300, so the alpha goes
        // no lower.
        touch(picker, MotionEvent.ACTION_MOVE, 400, 75 * density);

        assertEquals(Arrays.asList("ffe3d8de", "released", "20e3d8de", "20e3d8de"), calls);
    }
}
