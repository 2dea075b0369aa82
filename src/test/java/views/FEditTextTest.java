/*
 * Exercises FEditText inside a Host activity with native graphics: its stored values, its size,
 * bold, shadow and menu buttons, colour copying between two texts, the styler's effects on the
 * inner TextView's paint, hardware-key editing and the rotate buttons. Each test adds texts
 * through addText, whose listener logs one label per callback, while popups and dialogs are driven
 * by item id or grid position.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapShader;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import bys.R;
import bys.app.TheApp;
import bys.customviews.ftextview.FEditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import textstyle.TextEffectListener;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FEditTextTest {
    private final Host host = new Host();
    private final List<String> calls = new ArrayList<>();

    private FEditText addText() {
        FEditText text = host.add(new FEditText(host.activity));
        // Labels do not follow method names: applyWithFlag logs "focus" and refreshEditText logs
        // "delete".
        text.setFocusListener(new TextEffectListener() {
            @Override public void applyDefault() { calls.add("change text"); }
            @Override public void applyToEditText(FEditText t) { calls.add("duplicate"); }
            @Override public void applyWithFlag(FEditText t, boolean b) { calls.add("focus"); }
            @Override public void clearEffects() { calls.add("done"); }
            @Override public void setShadowEnabled(boolean b) { calls.add("tools " + b); }
            @Override public void setGlowEnabled(boolean b) { calls.add("colour panel"); }
            @Override public void setUnderline(boolean b) { calls.add("editing"); }
            @Override public void refreshEditText(FEditText t) { calls.add("delete"); }
        });
        return text;
    }

    /** A key pressed and released on a hardware keyboard, as the window's input stages get it. */
    private void key(int code) {
        // ViewRootImpl is hidden API, so it is reached from the decor view and called by
        // reflection with exact parameter types.
        Object window = host.activity.getWindow().getDecorView().getViewRootImpl();
        // the window has the focus, as an activity in front has on a device
        ReflectionHelpers.callInstanceMethod(window, "windowFocusChanged", ClassParameter.from(boolean.class, true));
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            // DOWN then UP, with 10 ms idled after each so posted input work runs before the next
            // event.
            ReflectionHelpers.callInstanceMethod(window, "dispatchInputEvent",
                    ClassParameter.from(InputEvent.class, new KeyEvent(now, now, action, code, 0)));
            Host.idle(Duration.ofMillis(10));
        }
    }

    private static void pickInGridDialog(int position) {
        // Takes the most recently shown dialog; position is zero-based, so 2 is the third cell.
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.grid_view);
        grid.performItemClick(null, position, 0);
    }

    @Test
    public void keepsWhatItIsGivenAndHandsItBackForTheCard() {
        FEditText text = addText();
        text.findViewById(R.id.btn_font).performClick();
        // Font cell 2 comes back as "8.ttf" and effects cell 6 as applied effect 7 in the checks
        // below.
        pickInGridDialog(2);
        text.findViewById(R.id.btn_effects).performClick();
        pickInGridDialog(6);
        text.setText("Happy day");
        text.setTextSize(42);
        text.setAlignment(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        text.setBold(true);
        text.setTextRotation(30);
        Host.idle(Duration.ofMillis(100));

        assertEquals("Happy day", text.getText());
        assertEquals(42f, text.getTextSize(), 0);
        // CENTER_VERTICAL (16) | LEFT (3) = 19.
        assertEquals(19, text.getAlignment());
        assertTrue(text.isTextBold());
        assertEquals("8.ttf", text.getFontName());
        assertEquals(30f, text.getTextRotation(), 0);
        assertEquals(7, text.getAppliedEffect());
        // -1 is also what the shadow type reads after the shadow button is toggled off.
        assertEquals(-1, text.getShadowType());

        // The bold button toggles: true from setBold becomes false.
        text.findViewById(R.id.btn_bold).performClick();
        assertFalse(text.isTextBold());
        text.setTextColor(0xFF123456);
        assertEquals(0xFF123456, text.getTextColor());
    }

    @Test
    public void sizeButtonsStepByOneWithinFiveToFiveHundred() {
        FEditText text = addText();
        // The start size is 20, since one step up gives 21; the next steps check 500 as the upper
        // bound and 5 as the lower.
        text.findViewById(R.id.btn_size_up).performClick();
        assertEquals(21f, text.getTextSize(), 0);
        text.setTextSize(500);
        text.findViewById(R.id.btn_size_up).performClick();
        assertEquals(500f, text.getTextSize(), 0);
        text.setTextSize(5);
        text.findViewById(R.id.btn_size_down).performClick();
        assertEquals(5f, text.getTextSize(), 0);
    }

    @Test
    public void colourCopiedByOneTextPastesIntoAnotherAndTheMenuReachesTheListener() {
        FEditText first = addText();
        FEditText second = addText();
        first.setTextColor(0xFF00AA00);

        first.findViewById(R.id.btn_menu).performClick();
        // The exact list has no paste item; after the copy, paste is picked from the second text's
        // menu.
        assertEquals(Arrays.asList(R.id.menu_edit_text, R.id.menu_show_toolbar, R.id.menu_copy_color, R.id.menu_apply_default,
                R.id.menu_apply_to_edit_text, R.id.menu_refresh_edit_text), Host.popupItems());
        Host.clickPopupItem(R.id.menu_copy_color);
        second.findViewById(R.id.btn_menu).performClick();
        Host.clickPopupItem(R.id.menu_paste_color);
        // The colour copied from the first text reaches the second, so it is held in state both
        // texts reach.
        assertEquals(0xFF00AA00, second.getTextColor());

        calls.clear();
        for (int item : new int[] {R.id.menu_apply_default, R.id.menu_apply_to_edit_text, R.id.menu_refresh_edit_text}) {
            second.findViewById(R.id.btn_menu).performClick();
            Host.clickPopupItem(item);
        }
        // Each menu pick logs "focus" (applyWithFlag) before its own label.
        assertEquals(Arrays.asList("focus", "change text", "focus", "duplicate", "focus", "delete"), calls);
    }

    @Test
    public void stylerShadesTextureStylesShadowsStylesFourToSixAndClearsThem() {
        FEditText text = addText();
        TextView view = text.findViewById(R.id.text_view);
        text.setTextSize(60);

        // Effect 0 sets a BitmapShader on the paint, and a plain colour set afterwards removes it.
        text.applyEffect(0);
        // 100 ms idled so posted work runs before the paint is read.
        Host.idle(Duration.ofMillis(100));
        assertTrue(view.getPaint().getShader() instanceof BitmapShader);
        text.setTextColor(Color.RED);
        assertNull(view.getPaint().getShader());

        // Effect 5 uses no shader but colour 0xFF5C3317 and a shadow of radius 2, which
        // removeEffect with the same id clears.
        text.applyEffect(5);
        Host.idle(Duration.ofMillis(100));
        assertNull(view.getPaint().getShader());
        assertEquals(0xFF5C3317, view.getCurrentTextColor());
        assertEquals(2f, view.getPaint().getShadowLayerRadius(), 0);
        TheApp.getTextStyler().removeEffect(text, 5);
        assertEquals(0f, view.getPaint().getShadowLayerRadius(), 0);

        // The shadow button toggles between type 4 with radius 5 and -1 with radius 0.
        text.findViewById(R.id.btn_shadow).performClick();
        assertEquals(4, text.getShadowType());
        assertEquals(5f, view.getPaint().getShadowLayerRadius(), 0);
        text.findViewById(R.id.btn_shadow).performClick();
        assertEquals(-1, text.getShadowType());
        assertEquals(0f, view.getPaint().getShadowLayerRadius(), 0);
    }

    @Test
    public void keysTypedOnAHardwareKeyboardGoIntoTheEditAndBackEndsIt() {
        FEditText text = addText();
        text.setText("Hi");
        text.findViewById(R.id.btn_menu).performClick();
        Host.clickPopupItem(R.id.menu_edit_text);
        EditText field = text.findViewById(R.id.edit_text);
        // Caret at the end, so the typed a is appended after "Hi".
        field.setSelection(field.length());

        key(KeyEvent.KEYCODE_A);
        // BACK ends the edit: the field goes GONE and the typed text stays.
        key(KeyEvent.KEYCODE_BACK);

        assertEquals("Hia", text.getText());
        assertEquals(View.GONE, field.getVisibility());
    }

    @Test
    public void aCancelledHoldOnEitherRotateButtonStopsTheTurning() {
        ShadowChoreographer.setPaused(true); // frames wait for the clock, so a hold's turning steps can run
        FEditText text = addText();
        text.findViewById(R.id.btn_menu).performClick();
        // The rotate buttons are reached by showing the toolbar from the menu; 100 ms gives layout
        // time before the holds.
        Host.clickPopupItem(R.id.menu_show_toolbar);
        Host.idle(Duration.ofMillis(100));
        for (int button : new int[] {R.id.btn_rotate_right, R.id.btn_rotate_left}) {
            // Same hold pattern as for clipart: 6 frames held, cancel, 10 frames, some turn
            // required, then 20 frames with no further change.
            host.finger(text.findViewById(button), MotionEvent.ACTION_DOWN);
            Host.frames(6);
            host.finger(text.findViewById(button), MotionEvent.ACTION_CANCEL);
            Host.frames(10);
            float rotation = text.getTextRotation();
            assertTrue(rotation != 0);
            Host.frames(20);
            assertEquals(rotation, text.getTextRotation(), 0);
            // Reset to 0 so each button's turn is checked on its own.
            text.setTextRotation(0);
        }
    }
}
