package clipart;

/**
 * Most calls from ClipartView have no null check, so a listener must be set before use.
 */
public interface ClipartListener {
    void onEditFinished();
    void onToolsVisibilityChanged(boolean visible);
    void onColorToolToggled(boolean visible);
    void onDuplicateRequested();
    void onCropRequested(ClipartView view);
    void onFocusChanged(ClipartView view, boolean hasFocus);
    void onBackRequested();
    void onSendToBackRequested();
    void onRemoveRequested(ClipartView toRemove);
}
