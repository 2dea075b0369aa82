/*
 * Re-exports string resource ids from bys.R as int constants so code can refer to them through
 * res.StringIds. Each field copies one R.string id at compile time, so a renamed or removed
 * resource breaks this class at build time rather than at lookup. Several fields alias the same
 * resource under two spellings, such as appName and app_name or serverUrl and web_base_url, and
 * such pairs always hold equal values.
 */
package res;

import bys.R;

/** Resource ids under the names the code uses. */
public final class StringIds {
    public static final int prefsName = R.string.prefsName;
    public static final int confirmDelete = R.string.confirmDelete;
    public static final int cardDeleted = R.string.cardDeleted;
    public static final int cardUpdated = R.string.cardUpdated;
    public static final int savingCard = R.string.savingCard;
    public static final int signInFailed = R.string.signInFailed;
    public static final int changesSaved = R.string.changesSaved;
    public static final int saveCardMessage = R.string.saveCardMessage;
    public static final int reminderSavedMessage = R.string.reminderSavedMessage;
    public static final int saveDialogTitle = R.string.saveDialogTitle;
    public static final int defaultReminderTitle = R.string.defaultReminderTitle;
    public static final int share_title = R.string.share_title;
    /**
     * The field name differs from the resource: reminder_channel reads
     * R.string.viewer_reminder_channel.
     */
    public static final int reminder_channel = R.string.viewer_reminder_channel;
    public static final int appName = R.string.app_name;
    public static final int app_name = R.string.app_name;
    public static final int card_submitted = R.string.card_submitted;
    public static final int delete_card_confirmation = R.string.delete_card_confirmation;
    public static final int download_complete = R.string.download_complete;
    public static final int downloading_cards = R.string.downloading_cards;
    /**
     * drawerClose and drawer_close, like drawerOpen and drawer_open, share one resource id each.
     */
    public static final int drawerClose = R.string.drawer_close;
    public static final int drawerOpen = R.string.drawer_open;
    public static final int drawer_close = R.string.drawer_close;
    public static final int drawer_open = R.string.drawer_open;
    public static final int no_cards_to_download = R.string.no_cards_to_download;
    /**
     * serverUrl and web_base_url both resolve to R.string.web_base_url, so changing that resource
     * changes both.
     */
    public static final int serverUrl = R.string.web_base_url;
    /**
     * sign_in_failed points at the camel-case resource signInFailed, the same id as the
     * signInFailed field.
     */
    public static final int sign_in_failed = R.string.signInFailed;
    public static final int title_sc_cards = R.string.title_sc_cards;
    public static final int title_sv_cards = R.string.title_sv_cards;
    public static final int web_base_url = R.string.web_base_url;
    public static final int databaseUrl = R.string.databaseUrl;
    public static final int storageUrl = R.string.storageUrl;
    public static final int preferencesFileName = R.string.preferencesFileName;
    public static final int keywords = R.string.keywords;
    /**
     * confirm_delete resolves to R.string.confirmDelete and equals the confirmDelete field.
     */
    public static final int confirm_delete = R.string.confirmDelete;
    public static final int confirm_add = R.string.confirm_add;
    public static final int card_removed = R.string.card_removed;
    public static final int cards_server_url = R.string.cards_server_url;
    /**
     * ad_unit_id reads R.string.interstitial_ad_unit_id; the field name drops the interstitial
     * prefix.
     */
    public static final int ad_unit_id = R.string.interstitial_ad_unit_id;
    public static final int progress_title = R.string.progress_title;
    public static final int progress_message = R.string.progress_message;
    public static final int ai_generate_title = R.string.ai_generate_title;
    public static final int default_card_text = R.string.default_card_text;
    public static final int update_notification_title = R.string.update_notification_title;
    public static final int update_message_prefix = R.string.update_message_prefix;
    public static final int update_message_suffix = R.string.update_message_suffix;
    public static final int notification_channel_id = R.string.notification_channel_id;
    /**
     * colorHelp reads the snake-case resource color_help.
     */
    public static final int colorHelp = R.string.color_help;
    public static final int edit_text_help = R.string.edit_text_help;
    public static final int views_crop_title = R.string.views_crop_title;
    public static final int views_no_shape = R.string.views_no_shape;
}
