package clipart;

class ClockwiseTick implements Runnable {

  final ClockwiseHoldListener listener;

    ClockwiseTick(ClockwiseHoldListener clockwiseHoldListener){
    this.listener=clockwiseHoldListener;
  }

  /**
   * Reposts itself every 200 ms until ACTION_UP or ACTION_CANCEL removes it. Setting ticked keeps release from
   * adding a step.
   */
  @Override public void run() {
      listener.clipartView.controlLayout.animate().rotationBy(5);
      listener.ticked = true;
      listener.handler.postDelayed(this, 200);
  }
}
