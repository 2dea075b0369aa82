/*
 * Checks that each EditorToolbarView button, and each item of its overflow popup, calls the
 * matching EditorToolbarListener method once, in click order, by logging one label per callback
 * into calls.
 */
package views;

import static org.junit.Assert.assertEquals;

import bys.R;
import bys.customviews.toolbar.EditorToolbarView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import toolbarevents.EditorToolbarListener;

@RunWith(RobolectricTestRunner.class)
public class EditorToolbarViewTest {
    private final List<String> calls = new ArrayList<>();

    @Test
    public void handsEachButtonAndMenuItemToItsListener() {
        Host host = new Host();
        EditorToolbarView toolbar = host.add(new EditorToolbarView(host.activity, null));
        toolbar.setToolbarListener(new EditorToolbarListener() {
            @Override public void onShareClicked() { calls.add("share"); }
            @Override public void onDeleteClicked() { calls.add("delete"); }
            @Override public void onEditClicked() { calls.add("edit"); }
            @Override public void onReplaceClicked() { calls.add("replace"); }
            @Override public void onMoveClicked() { calls.add("move"); }
            @Override public void onCopyClicked() { calls.add("copy"); }
        });

        toolbar.findViewById(R.id.editor_share_layout).performClick();
        toolbar.findViewById(R.id.editor_delete_layout).performClick();
        toolbar.findViewById(R.id.editor_edit_layout).performClick();
        for (int item : new int[] {R.id.editor_menu_replace, R.id.editor_menu_move, R.id.editor_menu_copy}) {
            // The overflow is opened anew for every item, so each pick is made from a freshly
            // shown popup.
            toolbar.findViewById(R.id.editor_more_layout).performClick();
            Host.clickPopupItem(item);
        }

        // Three direct buttons come first, then the three menu items; the exact list also shows
        // that no click fires a second callback.
        assertEquals(Arrays.asList("share", "delete", "edit", "replace", "move", "copy"), calls);
    }
}
