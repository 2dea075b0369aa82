/*
 * Places views under test in a plain Robolectric activity whose content view is a RelativeLayout,
 * with each added view filling it, and drives them from the test thread. Work posted to the main
 * looper runs only when a helper idles the looper. So each helper that adds, clicks or reads a
 * popup idles first or right after. Touches enter through the decor view at a view's centre. Popup
 * menus are read and clicked through the list of the popup window the app showed last.
 */
package views;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import bys.activities.BradeTraSliderActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A plain activity holding the views under test, as the card canvas holds them, and popup-menu clicks. */
final class Host {
    final Activity activity;
    final RelativeLayout canvas;

    Host() {
        // the slider sets the focus animation in its onCreate; views hosted without it need one too
        BradeTraSliderActivity.fadeInAnimation = new AlphaAnimation(0, 1);
        // setup() takes the activity through create, start and resume, so it already has a window
        // when the canvas becomes its content view.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        canvas = new RelativeLayout(activity);
        activity.setContentView(canvas);
    }

    <T extends View> T add(T view) {
        canvas.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the main-looper work already due before the view goes back to the test.
        idle(Duration.ZERO);
        return view;
    }

    static void idle(Duration time) {
        // Moves the main looper's clock on by time and runs every task due by then; with ZERO it
        // only runs what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Lets the clock run on by tenths of a second, each one drawn. */
    static void frames(int tenths) {
        // frames(3) runs three 100 ms steps, 300 ms in all, running what is due at each step
        // before the clock moves on.
        for (int i = 0; i < tenths; i++) {
            idle(Duration.ofMillis(100));
        }
    }

    /** A finger at the centre of the view, as the window gets it. */
    void finger(View view, int action) {
        // With the view's top-left at (10, 40) in the window and a size of 100 by 60, the touch
        // lands at (60, 70); sending it to the decor view lets parent views see and intercept it.
        // Down time and event time are both now.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
    }

    /** The item ids the open popup menu lists. */
    static List<Integer> popupItems() {
        // popupList idles first, so a menu shown by posted work is already up; each adapter item
        // must be a MenuItem or the cast fails.
        ListAdapter items = popupList().getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            ids.add(((MenuItem) items.getItem(i)).getItemId());
        }
        return ids;
    }

    static void clickPopupItem(int id) {
        // fail throws, so an id not in the menu never reaches the click with position -1.
        int position = popupItems().indexOf(id);
        if (position < 0) {
            fail("no such item in the popup menu");
        }
        // Only the position and id are passed, with no row view; the idle then runs whatever the
        // click posted.
        popupList().performItemClick(null, position, id);
        idle(Duration.ZERO);
    }

    private static ListView popupList() {
        idle(Duration.ZERO);
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
