/*
 * Exercises ClipartView inside a Host activity with native graphics, so bitmaps hold real pixels
 * that can be read back. Each test adds views through addClipart, whose listener logs a fixed
 * label per callback into calls, and the assertions compare those labels. Pictures go in as base64
 * PNGs from picture; the shown bitmap and the saved base64 are then compared to tell what the view
 * draws apart from what it keeps. Touches go either straight to one view or, for the pinch,
 * through the window's decor view.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import bitmaps.BitmapUtils;

import bys.R;

import clipart.ClipartListener;
import clipart.ClipartView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipartViewTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with its own Host and an
     * empty calls list.
     */
    private final Host host = new Host();
    private final List<String> calls = new ArrayList<>();

    private ClipartView addClipart() {
        ClipartView clipart = host.add(new ClipartView(host.activity));
        // The labels do not follow the method names (onDuplicateRequested logs "change clipart",
        // onCropRequested logs "duplicate"), so expected lists must be read by label.
        clipart.setFocusListener(new ClipartListener() {
            @Override public void onEditFinished() { calls.add("done"); }
            @Override public void onToolsVisibilityChanged(boolean visible) { calls.add("tools " + visible); }
            @Override public void onColorToolToggled(boolean visible) { calls.add("colour"); }
            @Override public void onDuplicateRequested() { calls.add("change clipart"); }
            @Override public void onCropRequested(ClipartView view) { calls.add("duplicate"); }
            @Override public void onFocusChanged(ClipartView view, boolean hasFocus) { calls.add("focus " + hasFocus); }
            @Override public void onBackRequested() { calls.add("gallery"); }
            @Override public void onSendToBackRequested() { calls.add("camera"); }
            @Override public void onRemoveRequested(ClipartView toRemove) { calls.add("delete"); }
        });
        return clipart;
    }

    /** Left half red, right half blue. */
    private static String picture(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // For size 64, columns 0 to 31 stay red and 32 to 63 turn blue; row 32 serves below as a
        // middle row.
        for (int x = size / 2; x < size; x++) {
            for (int y = 0; y < size; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        // PNG is lossless, so decoded pixels match these colours exactly.
        return BitmapUtils.toBase64(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    private static Bitmap shown(ClipartView clipart) {
        // Throws ClassCastException if the image view's drawable is not a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) clipart.findViewById(R.id.clipartImage)).getDrawable()).getBitmap();
    }

    /** The image the card keeps, decoded. */
    private static Bitmap saved(ClipartView clipart) {
        byte[] png = Base64.decode(clipart.getImageBase64(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // One pointer at (5, 5) in the view's own coordinates, sent to this view alone rather than
        // through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    @Test
    public void flipRotationAndImageComeBackThroughTheCardValues() throws Exception {
        ClipartView clipart = addClipart();
        String image = picture(64);
        clipart.setImageFromBase64(image, 0);
        clipart.findViewById(R.id.clipartFlipHorizontally).performClick();
        // After a horizontal flip the leftmost column shows the blue right half.
        assertEquals(Color.BLUE, shown(clipart).getPixel(0, 32));
        View rotateRight = clipart.findViewById(R.id.clipartRotateRight);
        // A press and release on rotate right, then 1 s for its work; the 15 expected below means
        // this tap turned the image by 5 before the extra 10.
        touch(rotateRight, MotionEvent.ACTION_DOWN);
        touch(rotateRight, MotionEvent.ACTION_UP);
        Host.idle(Duration.ofSeconds(1));
        clipart.setImageRotation(clipart.getImageRotation() + 10);

        // The copy is rebuilt in transform, image, rotation order, using only the first view's
        // getters.
        JSONArray transform = clipart.getTransformationMatrix();
        ClipartView copy = addClipart();
        copy.setTransformation(transform);
        copy.setImageFromBase64(clipart.getImageBase64(), clipart.getClipType());
        copy.setImageRotation(clipart.getImageRotation());

        assertEquals(15f, copy.getImageRotation(), 0.01);
        // Indices 0 and 4 hold the x and y scale in android.graphics.Matrix value order: -1 and 1
        // is a horizontal mirror only.
        assertEquals(-1.0, transform.getDouble(0), 0);
        assertEquals(1.0, transform.getDouble(4), 0);
        assertEquals(Color.BLUE, shown(copy).getPixel(0, 32));
        assertEquals(Color.RED, shown(copy).getPixel(63, 32));
        // The saved image is still unflipped (red at the left), so the mirror is carried by the
        // transform, not baked into the PNG.
        assertEquals(Color.RED, saved(copy).getPixel(0, 32));
    }

    @Test
    public void aClipShapeCutsTheShownImageButTheSavedImageStaysWhole() {
        ClipartView clipart = addClipart();
        clipart.setImageFromBase64(picture(64), 1);

        // Clip type 1 leaves the corner fully transparent on screen while (16, 32) stays red; the
        // saved image keeps its red corner.
        assertEquals(0, Color.alpha(shown(clipart).getPixel(0, 0)));
        assertEquals(Color.RED, shown(clipart).getPixel(16, 32));
        assertEquals(Color.RED, saved(clipart).getPixel(0, 0));
    }

    @Test
    public void touchFocusesItAndTheMenuItemsReachTheListenerByTheirTitles() {
        ClipartView clipart = addClipart();
        clipart.setImageFromBase64(picture(8), 0);
        // A touch on the image of an unlocked view reports focus and nothing else, and shows the
        // menu button.
        touch(clipart.findViewById(R.id.clipartImage), MotionEvent.ACTION_DOWN);
        assertEquals(Arrays.asList("focus true"), calls);
        assertEquals(View.VISIBLE, clipart.findViewById(R.id.menuButton).getVisibility());

        calls.clear();
        for (int item : new int[] {R.id.clipart_menu_camera, R.id.clipart_menu_gallery, R.id.clipart_menu_change,
                R.id.clipart_menu_tools, R.id.clipart_menu_duplicate, R.id.clipart_menu_delete}) {
            // The menu is reopened for every item. remove drops one "focus true" per round if
            // there is one and does nothing otherwise, so one label per item remains, in menu
            // order.
            clipart.findViewById(R.id.menuButton).performClick();
            Host.clickPopupItem(item);
            calls.remove("focus true");
        }
        assertEquals(Arrays.asList("camera", "gallery", "change clipart", "tools true", "duplicate", "delete"), calls);
        // The tools item, logged as "tools true", leaves the options panel shown.
        assertEquals(View.VISIBLE, clipart.findViewById(R.id.optionsPanel).getVisibility());

        calls.clear();
        // calls was cleared first, so the empty check also shows that setFocused(false) and
        // setLocked(true) report nothing, and that a touch on a locked view reports no focus.
        clipart.setFocused(false);
        clipart.setLocked(true);
        touch(clipart.findViewById(R.id.clipartImage), MotionEvent.ACTION_DOWN);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void aCancelledHoldOnEitherRotateButtonStopsTheTurning() {
        ShadowChoreographer.setPaused(true); // frames wait for the clock, so a hold's turning steps can run
        ClipartView clipart = addClipart();
        clipart.setImageFromBase64(picture(8), 0);
        clipart.setToolsVisible(false);
        // Layout gets 100 ms before the first hold.
        Host.idle(Duration.ofMillis(100));
        View frame = clipart.findViewById(R.id.controlLayout);
        for (int button : new int[] {R.id.clipartRotateRight, R.id.clipartRotateLeft}) {
            // Per button: hold for 6 frames, cancel, let 10 frames run, require some turn, then 20
            // more frames must leave the rotation unchanged.
            host.finger(clipart.findViewById(button), MotionEvent.ACTION_DOWN);
            Host.frames(6);
            host.finger(clipart.findViewById(button), MotionEvent.ACTION_CANCEL);
            Host.frames(10);
            float rotation = frame.getRotation();
            assertTrue(rotation != 0);
            Host.frames(20);
            assertEquals(rotation, frame.getRotation(), 0);
            // Reset so the next button's turn is measured from 0 and cannot cancel out the last
            // one.
            frame.setRotation(0);
        }
    }

    @Test
    public void aPinchBelowTheLeastSizeLeavesTheFrameWhereItWas() {
        ClipartView clipart = addClipart();
        clipart.setImageFromBase64(picture(8), 0);
        Host.idle(Duration.ofMillis(100));
        View frame = clipart.findViewById(R.id.controlLayout);
        int[] at = new int[2];
        frame.getLocationInWindow(at);
        // Centre of the frame in window coordinates; the events go to the decor view so the window
        // routes them by position.
        float x = at[0] + frame.getWidth() / 2f, y = at[1] + frame.getHeight() / 2f;
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        View window = host.activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - 40, y, 0));
        // The second finger goes down 80 px from the first (-40 to 40), then both move to 12 px
        // apart (-6 to 6), a span of 12/80 = 0.15 of the start. No up is sent.
        for (float[] span : new float[][] {{-40, 40}, {-6, 6}}) {
            MotionEvent.PointerCoords[] fingers = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            fingers[0].x = x + span[0];
            fingers[0].y = y;
            fingers[1].x = x + span[1];
            fingers[1].y = y;
            // For the first span the action is POINTER_DOWN with pointer index 1 in the index
            // bits; the second span is a plain MOVE.
            int action = span[1] == 40 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, ids, fingers, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        Host.idle(Duration.ofMillis(100));
        int[] after = new int[2];
        frame.getLocationInWindow(after);
        // Only the frame's position is compared, not its size.
        assertEquals(at[0], after[0]);
        assertEquals(at[1], after[1]);
    }
}
