/*
 * Six no-argument callbacks; the implementer must keep any card state itself, since none is
 * passed.
 */
package toolbarevents;

/**
 * Receives the clicks of EditorToolbarView: one method per button and "more" menu item.
 */
public interface EditorToolbarListener {
    void onShareClicked();
    void onDeleteClicked();
    void onEditClicked();
    void onReplaceClicked();
    void onMoveClicked();
    void onCopyClicked();
}
