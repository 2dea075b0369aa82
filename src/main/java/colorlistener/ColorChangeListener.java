/*
 * Callback pair for a colour picker: colour updates while dragging, then the release.
 */
package colorlistener;

/**
 * Receives the colour picked on a ColorPickerView while dragging, and the release that ends the pick.
 */
public interface ColorChangeListener {
    void onColorChanged(int color);
    void onTouchReleased();
}
