/*
 * Gives menu resources the names the code uses; some field names differ from their files, as in
 * adminOptions for background_chooser_admin and defaultOptions for background_chooser.
 */
package res;

import bys.R;

/** Resource ids under the names the code uses. */
public final class MenuIds {
    public static final int cardMenu = R.menu.card_menu;
    public static final int adminOptions = R.menu.background_chooser_admin;
    public static final int backgroundContextMenu = R.menu.background_context_menu;
    public static final int card_item_menu = R.menu.card_item_menu;
    public static final int card_item_menu_full = R.menu.card_item_menu_full;
    public static final int clipart_chooser = R.menu.clipart_chooser;
    public static final int clipart_chooser_developer = R.menu.clipart_chooser_developer;
    public static final int clipart_context = R.menu.clipart_context;
    public static final int defaultOptions = R.menu.background_chooser;
    public static final int saved_cards = R.menu.saved_cards;
    public static final int saved_cards_admin = R.menu.saved_cards_admin;
    /**
     * MainActivity inflates menu_main, which must contain the action_search item whose action view
     * is a SearchView.
     */
    public static final int menu_main = R.menu.menu_main;
    public static final int card_context_menu = R.menu.card_context_menu;
    public static final int clipartMenu = R.menu.clipart_menu;
    public static final int editor_more_menu = R.menu.editor_more_menu;
    public static final int f_edit_text_menu = R.menu.f_edit_text_menu;
}
