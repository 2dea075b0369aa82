/*
 * Gives layout resources the names the code uses, mixing camelCase and resource-style names. Each
 * field only repeats an R.layout id, so a field name may differ from its file name; for example,
 * backgroundChooserActivity is activity_background_chooser.
 */
package res;

import bys.R;

/** Resource ids under the names the code uses. */
public final class LayoutIds {
    /**
     * bradeTraLayout resolves to bradetra_layout, so search by that file name when tracing it.
     */
    public static final int bradeTraLayout = R.layout.bradetra_layout;
    public static final int card_slider_toolbar = R.layout.card_slider_toolbar;
    public static final int activity_share = R.layout.activity_share;
    public static final int card_notification = R.layout.card_notification;
    public static final int activity_clipart_chooser = R.layout.activity_clipart_chooser;
    public static final int activity_clipart_maker = R.layout.activity_clipart_maker;
    public static final int activity_saved_card_list = R.layout.activity_saved_card_list;
    public static final int backgroundChooserActivity = R.layout.activity_background_chooser;
    public static final int backgroundMakerActivity = R.layout.activity_background_maker;
    public static final int card_list_item = R.layout.card_list_item;
    public static final int clipart_item = R.layout.clipart_item;
    public static final int dialog_move_card = R.layout.dialog_move_card;
    public static final int fragment_card_list = R.layout.fragment_card_list;
    public static final int landscapeThumbnail = R.layout.landscape_thumbnail;
    public static final int portraitThumbnail = R.layout.portrait_thumbnail;
    public static final int searchResultItem = R.layout.search_result_item;
    public static final int theme_item = R.layout.theme_item;
    public static final int theme_list_item = R.layout.theme_list_item;
    public static final int theme_list_fragment = R.layout.theme_list_fragment;
    /**
     * activity_main must hold the toolbar and the theme_list_fragment that MainActivity looks up.
     */
    public static final int activity_main = R.layout.activity_main;
    public static final int cards_gallery = R.layout.cards_gallery;
    public static final int templateItem = R.layout.template_item;
    /**
     * templateItemMode2 resolves to the same template_item layout as templateItem, so both inflate
     * identical views.
     */
    public static final int templateItemMode2 = R.layout.template_item;
    public static final int activity_ai_generate = R.layout.activity_ai_generate;
    public static final int backgroundMakerView = R.layout.background_maker_view;
    public static final int clipartView = R.layout.clipart_view;
    public static final int editor_toolbar = R.layout.editor_toolbar;
    public static final int fTextView = R.layout.f_text_view;
    public static final int f_edit_text_view = R.layout.f_edit_text_view;
    public static final int grid_dialog = R.layout.grid_dialog;
    public static final int image_clipper_view = R.layout.image_clipper_view;
    public static final int textItem = R.layout.text_item;
    public static final int textListItem = R.layout.text_list_item;
    /**
     * activity_image_croper is the layout ImageCroperActivity sets, and it must supply the
     * crop_preview, crop_shapes and crop_done views.
     */
    public static final int activity_image_croper = R.layout.activity_image_croper;
}
