/*
 * A ViewPager whose paging can be switched off: while locked is true both touch handlers return
 * false without calling the superclass, so no swipe starts. Unlocked, it behaves as a plain
 * ViewPager.
 */
package bys.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockablePagerView extends ViewPager {
    private boolean locked = false;

    public LockablePagerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !locked && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !locked && super.onTouchEvent(event);
    }

    public void setLocked(boolean locked){
        this.locked = locked;
    }
}
