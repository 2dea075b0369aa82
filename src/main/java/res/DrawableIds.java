/*
 * Gives drawable resources the names the code refers to, several of them under more than one name.
 * notificationIcon, notification_icon, notification_large_icon and notification_small_icon all
 * resolve to notification_icon, and networkErrorIcon equals ic_network_error. Because aliases
 * share one id, changing the drawable behind one of them changes them all.
 */
package res;

import bys.R;

/** Resource ids under the names the code uses. */
public final class DrawableIds {
    public static final int notificationIcon = R.drawable.notification_icon;
    public static final int notification_icon = R.drawable.notification_icon;
    public static final int clipart_placeholder = R.drawable.clipart_placeholder;
    public static final int ic_network_error = R.drawable.ic_network_error;
    public static final int ic_reminder_active = R.drawable.ic_reminder_active;
    public static final int ic_reminder_default = R.drawable.ic_reminder_default;
    public static final int loadingPlaceholder = R.drawable.loading_placeholder;
    /**
     * ImageCroperActivity.clipShapes lists mask_1 to mask_7 in this order, and its crop_type k
     * maps to mask_k, so renaming or replacing one of them changes what stored crop types show.
     */
    public static final int mask_1 = R.drawable.mask_1;
    public static final int mask_2 = R.drawable.mask_2;
    public static final int mask_3 = R.drawable.mask_3;
    public static final int mask_4 = R.drawable.mask_4;
    public static final int mask_5 = R.drawable.mask_5;
    public static final int mask_6 = R.drawable.mask_6;
    public static final int mask_7 = R.drawable.mask_7;
    public static final int networkErrorIcon = R.drawable.ic_network_error;
    public static final int theme_icon_placeholder = R.drawable.theme_icon_placeholder;
    /**
     * Each texture field carries the number in its drawable's name, so text_texture_n always
     * points at drawable text_texture_n and the numbers are not a dense index.
     */
    public static final int text_texture_0 = R.drawable.text_texture_0;
    public static final int text_texture_2 = R.drawable.text_texture_2;
    public static final int text_texture_3 = R.drawable.text_texture_3;
    public static final int text_texture_7 = R.drawable.text_texture_7;
    public static final int text_texture_8 = R.drawable.text_texture_8;
    public static final int text_texture_9 = R.drawable.text_texture_9;
    public static final int text_texture_10 = R.drawable.text_texture_10;
    public static final int text_texture_11 = R.drawable.text_texture_11;
    public static final int text_texture_12 = R.drawable.text_texture_12;
    public static final int text_texture_13 = R.drawable.text_texture_13;
    public static final int text_texture_14 = R.drawable.text_texture_14;
    public static final int text_texture_15 = R.drawable.text_texture_15;
    public static final int text_texture_17 = R.drawable.text_texture_17;
    public static final int text_texture_18 = R.drawable.text_texture_18;
    public static final int text_texture_19 = R.drawable.text_texture_19;
    public static final int text_texture_20 = R.drawable.text_texture_20;
    public static final int text_texture_21 = R.drawable.text_texture_21;
    public static final int imagePlaceholder = R.drawable.image_placeholder;
    public static final int notification_large_icon = R.drawable.notification_icon;
    public static final int notification_small_icon = R.drawable.notification_icon;
    public static final int controlBackground = R.drawable.control_background;
    public static final int text_border = R.drawable.text_border;
}
