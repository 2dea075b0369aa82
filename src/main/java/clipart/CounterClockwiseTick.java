package clipart;

class CounterClockwiseTick implements Runnable {

    final CounterClockwiseHoldListener listener;

    CounterClockwiseTick(CounterClockwiseHoldListener counterClockwiseHoldListener){
        this.listener=counterClockwiseHoldListener;
    }

    /**
     * Reposts itself every 200 ms until ACTION_UP or ACTION_CANCEL removes it. Setting ticked keeps release from
     * adding a step.
     */
    @Override public void run() {
        listener.clipartView.controlLayout.animate().rotationBy(-5);
        listener.ticked = true;
        listener.handler.postDelayed(this, 200);
    }
}
