/*
 * Callback pair marking the start and end of a press on a clip mask.
 */
package listeners;

/**
 * Told when the user presses the clip mask of an ImageClipperView and when the touch is released.
 */
public interface MaskEventListener {
    void onMaskPressed();
    void onMaskReleased();
}
