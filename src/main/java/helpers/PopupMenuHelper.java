/*
 * Turns on item icons for a PopupMenu whose menu is a MenuBuilder; other menu types are left
 * unchanged.
 */
package helpers;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

/**
 * Makes a PopupMenu show its items' icons (appcompat 1.3.1 has no PopupMenu.setForceShowIcon).
 */
public class PopupMenuHelper {
    public static void showIcons(PopupMenu popupMenu) {
        if (popupMenu.getMenu() instanceof MenuBuilder) {
            ((MenuBuilder) popupMenu.getMenu()).setOptionalIconsVisible(true);
        }
    }
}
