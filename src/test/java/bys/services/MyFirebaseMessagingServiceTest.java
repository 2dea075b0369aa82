/*
 * Robolectric tests for MyFirebaseMessagingService. Push payloads are built from key/value string
 * pairs and passed to onMessageReceived. The notifications that follow are read from the shadowed
 * NotificationManager, and their PendingIntents are checked for target, extras and immutability.
 * Token tests call onNewToken and read the database JSON that AppTests.database returns. Each test
 * gets a fresh folder and a newly created service.
 */
package bys.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import app.cards2.CloudClient;

import bys.activities.CardsGalleryActivity;
import bys.activities.MainActivity;
import bys.app.TheApp;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import testing.AppTests;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MyFirebaseMessagingService service;

    @Before
    public void freshStandIns() throws Exception {
        AppTests.freshFolder(tmp);
        // create() runs the service's onCreate, so the service is in the state it would be in when
        // a message arrives.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @Test
    public void newThemeMessagePostsANotificationThatOpensTheThemesGallery() {
        // Type "1" is a new-theme message; its theme and name become the gallery's extras.
        receive("type", "1", "title", "New cards", "message", "Christmas cards are here", "theme", "christmas", "name", "Christmas");

        Notification notification = only(notifications());
        assertEquals("New cards", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Christmas cards are here", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification must name a channel that has actually been created.
        assertNotNull(manager().getNotificationChannel(notification.getChannelId()));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CardsGalleryActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("christmas", opens.getStringExtra("extra_card_theme_id"));
        assertEquals("Christmas", opens.getStringExtra("extra_card_theme_title"));
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void updateMessageNotifiesOnlyForAnotherVersionAndPromotionOpensTheMarket() {
        // The same version posts nothing but still stores its feature text.
        receive("type", "0", "vcode", "1", "vname", "1.0", "feature", "same");
        assertTrue(notifications().isEmpty()); // the installed version
        assertEquals("same", TheApp.getPrefs().getString("pref_latest_version_feature", ""));

        // A different version code posts a notification that opens MainActivity.
        receive("type", "0", "vcode", "7", "vname", "2.0", "feature", "new");
        Notification update = only(notifications());
        assertEquals("Version 2.0 is available.", update.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(update.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(update.contentIntent).isImmutable());

        // a device with a store app that opens market links
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "store.app.Details";
        // The market link resolves only after a store activity is registered for it. The promotion
        // of type "2" then adds a second notification.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.example.app")), store);
        receive("type", "2", "title", "Try this", "message", "Another app", "package", "org.example.app");
        assertEquals(2, notifications().size());
        Intent view = shadowOf(notificationWithTitle("Try this").contentIntent).getSavedIntent();
        assertEquals("market://details?id=org.example.app", view.getDataString());
    }

    @Test
    public void newTokenLandsUnderTheDeviceThenUnderTheAccount() throws Exception {
        // a device with an Android id (Robolectric has none)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // TheApp's static dataStore is replaced with a new CloudClient, so onNewToken writes
        // through it into the database.
        ReflectionHelpers.setStaticField(TheApp.class, "dataStore", new CloudClient(RuntimeEnvironment.getApplication()));

        // With no account, the token goes under FCMTokens and the device's Android id, in field
        // "o".
        service.onNewToken("token-1");
        assertEquals("token-1", database().getJSONObject("FCMTokens").getJSONObject("device-1").getString("o"));

        // Once an account is set, the token goes under AccountWiseFCMT and the account, and it is
        // also kept in the pref pref_fcm_token_v20.
        TheApp.getPrefs().putString("pref_user_email", "ann");
        service.onNewToken("token-2");
        JSONObject entry = database().getJSONObject("AccountWiseFCMT").getJSONObject("ann");
        assertEquals("token-2", entry.getString("o"));
        assertEquals("token-2", TheApp.getPrefs().getString("pref_fcm_token_v20", ""));
    }

    private void receive(String... pairs) {
        Bundle data = new Bundle();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
        // Idling runs any work the service posted, so notifications exist before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> notifications() {
        return shadowOf(manager()).getAllNotifications();
    }

    private static Notification notificationWithTitle(String title) {
        for (Notification n : notifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        // Fails the test, instead of returning null, when no notification has that title.
        throw new AssertionError("no notification " + title);
    }

    private static Notification only(List<Notification> notifications) {
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    private static JSONObject database() throws Exception {
        // Idling first lets pending token writes land before the database is read.
        shadowOf(Looper.getMainLooper()).idle();
        return AppTests.database();
    }
}
