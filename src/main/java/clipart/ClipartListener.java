package clipart;

/**
 * Most calls from ClipartView have no null check, so a listener must be set before use.
 * The menu items map as: menuSendToBack "Photo from camera" → onSendToBackRequested, menuBack
 * "Photo from gallery" → onBackRequested, menuDuplicate "Change clipart" → onDuplicateRequested,
 * menuCrop "Duplicate" → onCropRequested, menuRemove "Delete" → onRemoveRequested.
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
