/*
 * Turns the clip-art frame clockwise from a rotate button: releasing a quick tap adds one animated
 * 5-degree step, while holding past 300 ms starts ClockwiseTick, which repeats 5-degree steps;
 * ticked tells release whether a hold already rotated.
 */
package clipart;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

class ClockwiseHoldListener implements View.OnTouchListener {
    final ClipartView clipartView;
    final Handler handler;
    boolean ticked = false;
    final Runnable tickRunnable;
    
    ClockwiseHoldListener(ClipartView clipartView) {
        this.clipartView = clipartView;
        this.handler = new Handler();
        this.tickRunnable = new ClockwiseTick(this);
    }

  @Override public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        ticked = false;
        handler.postDelayed(tickRunnable, 300);
        break;
      case MotionEvent.ACTION_UP:
        handler.removeCallbacks(tickRunnable);
        if (!ticked) {
            clipartView.controlLayout.animate().rotationBy(5);
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        handler.removeCallbacks(tickRunnable);
        break;
    }
    // Returning false leaves the event unconsumed, so the button's own handling still runs.
    return false;
  }
}
