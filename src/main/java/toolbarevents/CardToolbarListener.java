/*
 * Implementers receive each toolbar click as its own no-argument method, with nothing passed about
 * the card.
 */
package toolbarevents;

/**
 * Receives the clicks of CardSliderToolbarView: the previous/next arrows (undo/redo) and the four
 * buttons of its bottom bar.
 */
public interface CardToolbarListener {
    void onUndoClicked();
    void onRedoClicked();
    void onShareClicked();
    void onEditClicked();
    void onDeleteClicked();
    void onMoveClicked();
}
