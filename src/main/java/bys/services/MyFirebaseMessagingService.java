/*
 * Receives push messages, turns their data payload into JSON and uses its "type" field to choose
 * an action. It records update information and may post an update notification, or it posts a
 * notification that opens the card gallery for a theme or a store page for a package. Every
 * notification goes through showNotification, which sets up the channel on Android O and later and
 * takes its id from a shared static counter. A new push token is saved in preferences and then
 * sent to the data store, and sendStoredToken can be called on its own to resend the saved token.
 * JSON errors are printed and the message is dropped.
 */
package bys.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import bys.activities.CardsGalleryActivity;
import bys.activities.MainActivity;
import bys.app.TheApp;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import res.DrawableIds;
import res.StringIds;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Incremented for each notification posted, so a new notification appears beside earlier ones
     * instead of replacing them. Being static, it starts again at 2000 whenever the class is
     * loaded in a new process.
     */
    private static int notificationId = 2000;

    private void handleThemeMessage(JSONObject jsonObject) {
        try {
            // Missing keys become empty strings, so the gallery intent always carries both theme
            // extras.
            String title = jsonObject.has("title") ? "" + jsonObject.getString("title") : "";
            String message = jsonObject.has("message") ? "" + jsonObject.getString("message") : "";
            String theme_id = jsonObject.has("theme") ? "" + jsonObject.getString("theme") : "";
            String theme_title = jsonObject.has("name") ? "" + jsonObject.getString("name") : "";

            showCardNotification(title, message, theme_id, theme_title);

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleVersionUpdate(JSONObject jsonObject) {
        try {
            // When "vcode" is absent this stays empty, never equals the installed code, and the
            // update notification is still shown.
            String current_verCode="";
            if (jsonObject.has("vcode")) {
                // Gets the versionCode from the JsonObject
                current_verCode = "" + jsonObject.getString("vcode");
                TheApp.getPrefs().putString("pref_latest_version_code", current_verCode);
            }

            // Gets the versionName from the JsonObject
            String current_verName="";
            if (jsonObject.has("vname")) {
                current_verName = "" + jsonObject.getString("vname");
                TheApp.getPrefs().putString("pref_latest_version_name", current_verName);
            }

            if (jsonObject.has("feature")) {
                String current_feature = jsonObject.getString("feature");
                TheApp.getPrefs().putString("pref_latest_version_feature", current_feature);
            }

            // Versions are compared as strings: a pushed vcode of "57" against an installed
            // versionCode of 57 returns without notifying, while "057" would not match and would
            // notify. If the package lookup fails, the notification is shown anyway.
            try {
                // Gets the current version info using PackageInfo
                String code = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                // Compares the two version number
                if (current_verCode.compareTo(code) == 0)
                    return;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Reached only when the codes differ. The pushed version name goes between the prefix
            // and suffix strings.
            showMainNotification(getString(StringIds.update_notification_title), getString(StringIds.update_message_prefix) + " " + current_verName + " " + getString(StringIds.update_message_suffix));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dispatchMessage(JSONObject jsonObject) {
        try {
            // A missing "type" throws JSONException and drops the message. Values other than 0, 1
            // and 2 match no case and are ignored.
            String stype = jsonObject.getString("type");

            switch (Integer.parseInt(stype)) {
                case 0:
                    handleVersionUpdate(jsonObject);
                    break;
                case 1:
                    handleThemeMessage(jsonObject);
                    break;
                case 2:
                    handleMarketMessage(jsonObject);
                    break;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void sendStoredToken() {

        try {
            // An empty stored value means no token has been received yet, so nothing is posted.
            // Any exception from the post is swallowed, and the token stays in preferences.
            String fcmToken = TheApp.getPrefs().getString("pref_fcm_token_v20", "");
            if (fcmToken.isEmpty())
                return;
            TheApp.getDataStore().postFcmToken(fcmToken);
        } catch (Exception e) {
        }
    }

    private void showNotification(PendingIntent resultPendingIntent, String title, String message) {
        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), DrawableIds.notification_large_icon);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = getString(StringIds.notification_channel_id);

        int version = Build.VERSION.SDK_INT;
        // On O and later, sound, lights and vibration belong to the channel. The channel is
        // created again on every call, and creating an existing channel leaves the settings the
        // user has changed in place.
        if (version >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    "gcard_noti_chanel_name", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("gcard_noti_chanel_desc");
            notificationChannel.enableLights(true);

            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel
                    .setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });


            AudioAttributes att = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            notificationChannel.setSound(soundUri, att);

            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        Notification.Builder builder;
        if (version >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, channelId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(DrawableIds.notification_small_icon)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true)
                    .setTicker(message);
        }
        else {
            builder = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(DrawableIds.notification_small_icon)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true)
                    .setTicker(message);
        }

        // Before O there is no channel, so the sound is set on the notification itself.
        if (version < Build.VERSION_CODES.O)
            builder.setSound(soundUri);

        mNotificationManager.notify(notificationId++, builder.build());
    }

    private void handleMarketMessage(JSONObject jsonObject) {
        try {
            // Unlike the theme handler, missing keys here become null rather than empty strings.
            String title = jsonObject.has("title") ? jsonObject.getString("title") : null;
            String message = jsonObject.has("message") ? jsonObject.getString("message") : null;
            String packageName = jsonObject.has("package") ? jsonObject.getString("package") : null;

            showMarketNotification(title, message, packageName);

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            // The data map of string keys and values becomes the JSONObject, so every field,
            // including "type", is read as a string.
            this.dispatchMessage(new JSONObject(remoteMessage.getData()));
        }

        // A notification payload is only logged; no notification is built from it here.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Saved first because sendStoredToken reads the token back from preferences.
        TheApp.getPrefs().putString("pref_fcm_token_v20", token);
        sendStoredToken();
    }

    public void showMarketNotification(String title, String message, String packageName) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            // Without a store app nothing opens market links, so the web page is used instead.
            if (intent.resolveActivity(getPackageManager()) == null) throw new ActivityNotFoundException();
        } catch (android.content.ActivityNotFoundException anfe) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means two market notifications for the same
        // package share one PendingIntent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        this.showNotification(resultPendingIntent, title, message);
    }

    public void showMainNotification(String title, String message) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        this.showNotification(resultPendingIntent, title, message);
    }

    public void showCardNotification(String title, String message, String theme_id, String theme_title) {

        Intent intent = new Intent(this, CardsGalleryActivity.class);
        intent.putExtra("extra_card_theme_id", theme_id);
        intent.putExtra("extra_card_theme_title", theme_title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A random request code gives each card notification its own PendingIntent. With a fixed
        // code, intents that differ only in their theme extras would match one PendingIntent and
        // open the wrong theme. FLAG_ONE_SHOT allows that PendingIntent to be sent only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, new Random().nextInt(), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        this.showNotification(resultPendingIntent, title, message);
    }
}
