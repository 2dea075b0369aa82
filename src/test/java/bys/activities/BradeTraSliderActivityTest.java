package bys.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.AppTests.database;
import static testing.AppTests.find;
import static testing.AppTests.idle;
import static testing.AppTests.idleUntil;
import static testing.AppTests.json;
import static testing.AppTests.layers;
import static testing.AppTests.shownPage;
import static testing.AppTests.texts;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.bradetra.BradeTraFragment;
import app.cards.CardData;
import app.cards.CardDataSource;
import app.cards2.CardDataStore;

import bys.R;
import bys.app.TheApp;
import bys.customviews.LockablePagerView;
import bys.customviews.ftextview.FEditText;
import bys.customviews.toolbar.CardSliderToolbarView;
import bys.receivers.AlarmReceiver;
import bys.services.AlarmService;

import clipart.ClipartView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.CropActivity;
import standin.SignInActivity;
import standin.StandIns;

import testing.AppTests;

/**
 * Native graphics mode makes Bitmap drawing and JPEG compression produce real pixels and bytes,
 * which the share and photo-background tests read back. The qualifiers give every test a 360 by
 * 740 dp xhdpi screen unless the test overrides them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class BradeTraSliderActivityTest {
    /**
     * Id of the first card in the seeded public feed and index. The admin test updates this card
     * and then deletes it, leaving only the card that ends in 102.
     */
    private static final String FIRST_CARD = "1735700000101";

    /**
     * A new folder per test, handed to AppTests.freshStandIns so every test starts from the same
     * seeded state.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context app;

    @Before
    public void freshStandIns() throws Exception {
        AppTests.freshStandIns(tmp);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void dropTheDataSource() {
        AppTests.dropCardDataSource(); // its database closes with the test
    }

    /**
     * The gallery template has two pages and page 0 shows the single text "Happy Birthday!". The
     * undo_image and redo_image views act as the page arrows, so undo is hidden on the first page
     * and redo on the last.
     */
    @Test
    public void aGalleryTemplateOpensAsAPageAndTheArrowsMoveBetweenPages() {
        BradeTraSliderActivity slider = openFromGallery();
        LockablePagerView pager = slider.findViewById(R.id.cardPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(List.of("Happy Birthday!"), texts(shownPage(slider)));
        assertEquals(View.GONE, slider.findViewById(R.id.undo_image).getVisibility());
        assertEquals(View.VISIBLE, slider.findViewById(R.id.redo_image).getVisibility());

        slider.findViewById(R.id.redo_image).performClick();
        // Waits for both the pager position and the new page's fragment, because the arrow click
        // switches pages asynchronously.
        idleUntil(() -> pager.getCurrentItem() == 1 && shownPage(slider) != null);
        assertEquals(View.GONE, slider.findViewById(R.id.redo_image).getVisibility());
        slider.findViewById(R.id.undo_image).performClick();
        idleUntil(() -> pager.getCurrentItem() == 0);
    }

    /**
     * The height is dropped to 640 dp because the two-step back behaviour is tested on the smaller
     * screen.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void onASmallScreenBackFirstHidesTheShownToolbarThenLeaves() {
        BradeTraSliderActivity slider = openFromGallery();
        CardSliderToolbarView toolbar = find(slider.getWindow().getDecorView(), CardSliderToolbarView.class);
        assertFalse(toolbar.isSliderHidden());

        slider.onBackPressed();
        // Runs the main looper's delayed work for one second, so the toolbar's hiding completes
        // before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(toolbar.isSliderHidden());
        assertFalse(slider.isFinishing());
        // With the toolbar already hidden, the second back has nothing left to close and finishes
        // the activity.
        slider.onBackPressed();
        assertTrue(slider.isFinishing());
    }

    @Test
    public void inEditModeATapOnATextToolReachesItAndTheCardStays() {
        BradeTraSliderActivity slider = openFromGallery();
        LockablePagerView pager = slider.findViewById(R.id.cardPager);
        // Enters edit mode and then opens the text's own menu to show its toolbar, which holds the
        // size-up button.
        slider.findViewById(R.id.edit_button_layout).performClick();
        FEditText text = find(shownPage(slider).getView(), FEditText.class);
        text.findViewById(R.id.btn_menu).performClick();
        chooseFromPopup(R.id.menu_show_toolbar);
        float size = text.getTextSize();

        // The tap is sent as a real down/up pair at the button's centre in window coordinates,
        // through the decor view. It therefore passes the pager's touch handling as a user's tap
        // would, which performClick would skip.
        View sizeUp = text.findViewById(R.id.btn_size_up);
        int[] at = new int[2];
        sizeUp.getLocationInWindow(at);
        float x = at[0] + sizeUp.getWidth() / 2f, y = at[1] + sizeUp.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        slider.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(5);
        // One press raises getTextSize by exactly one. The pager still on page 0 shows the tap was
        // not taken as a swipe.
        assertEquals(size + 1, text.getTextSize(), 0.01);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void aTextAndAClipartAreSavedAfterSignInAndTheCardReopensAsSaved() throws Exception {
        BradeTraSliderActivity slider = openFromGallery();
        slider.findViewById(R.id.edit_button_layout).performClick();
        BradeTraFragment page = shownPage(slider);

        // Each face-menu choice starts a chooser for a result, and answer() returns the chooser's
        // extras. The canned text arrives as message_string with ExtraTextType 1.
        chooseFromFaceMenu(page, R.id.menu_canned_text_sub);
        answer(slider, CannedTextChooserActivity.class, new Intent().putExtra("message_string", "Many happy returns").putExtra("ExtraTextType", 1));
        idleUntil(() -> texts(page).contains("Many happy returns"));

        chooseFromFaceMenu(page, R.id.menu_clipart);
        // action_done 3 together with image_base_url from card part 3, an image_id and a theme id
        // is the result shape the slider accepts for a chosen clipart.
        answer(slider, ClipartChooserActivity.class, new Intent().putExtra("action_done", 3)
                .putExtra("image_base_url", CardDataStore.getInstance(app).getCardPart(3))
                .putExtra("image_id", "clp2").putExtra("clp_theme_id", "birthday"));
        idleUntil(() -> clipartIds(page).contains("clp2"));

        // no e-mail yet: Save asks for sign-in; a cancelled sign-in saves nothing
        slider.findViewById(R.id.delete_button_layout).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(slider).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // A cancelled sign-in only shows the signInFailed toast; list 1 of the card data source
        // stays empty.
        shadowOf(slider).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        idle(5);
        assertEquals(app.getString(R.string.signInFailed), ShadowToast.getTextOfLatestToast());
        assertTrue(TheApp.getCardDataSource().listCards(1, null).isEmpty());

        slider.findViewById(R.id.delete_button_layout).performClick();
        signIn = shadowOf(slider).getNextStartedActivityForResult();
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();
        // The sign-in form is the content view's first child. Its children 1 and 2 take the name
        // and e-mail, and child 3 submits.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("Ann");
        ((EditText) form.getChildAt(2)).setText("ann.lee@gmail.com");
        form.getChildAt(3).performClick();
        // The sign-in screen's real result code and intent are passed back to the slider, which
        // then saves without a second click.
        shadowOf(slider).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idleUntil(() -> !TheApp.getCardDataSource().listCards(1, null).isEmpty());

        // The stored e-mail pref is not the typed address but the shortened form asserted here,
        // which is also the folder name of the uploaded file below.
        assertEquals("annlee", TheApp.getPrefs().getString("pref_user_email", ""));
        assertEquals("Ann", TheApp.getPrefs().getString("pref_user_name", ""));
        assertEquals(app.getString(R.string.saveCardMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        long id = (Long) TheApp.getCardDataSource().listCards(1, null).get(0);
        JSONObject data = new JSONObject(TheApp.getCardDataSource().getCard(id).data);
        assertEquals("bck1", data.getString("bckimageid"));
        // Two texts: the template's own and the canned one added above. The uploaded JSON carries
        // the category and the same data object as the local row.
        assertEquals(2, data.getJSONArray("FancyTexts").length());
        JSONObject uploaded = json(new File(StandIns.dir(), "storage/storage.example/annlee/Sv/" + id + ".json"));
        assertEquals("birthday", uploaded.getString("category"));
        assertEquals(data.toString(), uploaded.getJSONObject("data").toString());

        // Reopening by card_id with opened_from 1 must rebuild the same texts, cliparts and
        // background from the saved data alone.
        BradeTraSliderActivity reopened = Robolectric.buildActivity(BradeTraSliderActivity.class, new Intent(app, BradeTraSliderActivity.class)
                .putExtra("opened_from", 1).putExtra("card_id", id)).setup().get();
        idleUntil(() -> shownPage(reopened) != null && texts(shownPage(reopened)).size() == 2);
        assertEquals(texts(page), texts(shownPage(reopened)));
        assertEquals(clipartIds(page), clipartIds(shownPage(reopened)));
        assertEquals("bck1", shownPage(reopened).getBackgroundImageId());
    }

    @Test
    public void aReminderSavesAScheduledCardWhoseAlarmPostsANotificationThatOpensTheCard() throws Exception {
        // With an e-mail already set, no sign-in starts, so the next activity started for a result
        // is the reminder picker with request code 4.
        TheApp.getPrefs().putString("pref_user_email", "ann");
        BradeTraSliderActivity slider = openFromGallery();
        slider.findViewById(R.id.move_button_layout).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(slider).getNextStartedActivityForResult();
        assertEquals(4, pick.requestCode);
        assertEquals("Birthday reminder", pick.intent.getStringExtra("reminder_title"));
        DateAndTimePickerActivity picker = Robolectric.buildActivity(DateAndTimePickerActivity.class, pick.intent).setup().get();
        ((EditText) picker.findViewById(R.id.reminder_title_edit)).setText("Ann's birthday");
        picker.findViewById(R.id.reminder_ok).performClick();
        long due = shadowOf(picker).getResultIntent().getLongExtra("reminder_time", 0);
        // The picker keeps the time the slider proposed, so both agree to the minute. Integer
        // division by 60000 drops seconds and milliseconds; for example, 125000 and 179999 both
        // give 2.
        assertEquals(pick.intent.getLongExtra("reminder_time", 0) / 60000, due / 60000);
        shadowOf(slider).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Scheduled cards land in list 2, with the title typed in the picker and the picked time,
        // and a copy is written under the Sc folder.
        idleUntil(() -> !TheApp.getCardDataSource().listCards(2, null).isEmpty());

        long id = (Long) TheApp.getCardDataSource().listCards(2, null).get(0);
        CardData card = TheApp.getCardDataSource().getCard(id);
        assertEquals("Ann's birthday", card.title);
        assertEquals(due, card.schedule);
        assertTrue(new File(StandIns.dir(), "storage/storage.example/ann/Sc/" + id + ".json").exists());

        // The slider starts AlarmService. Running that intent by hand arms the alarm; the first
        // broadcast PendingIntent is taken because other scheduled alarms may not be broadcasts.
        Intent service = shadowOf(slider).getNextStartedService();
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).isBroadcast()).findFirst().get();
        assertEquals(due, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

        List<MediaPlayer> players = new ArrayList<>();
        // The alarm sound's data source is registered as 600 ms long with no preparation delay,
        // and every MediaPlayer created is collected. Idling 600 ms after the broadcast lets the
        // receiver post, play and vibrate.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm_sound), new ShadowMediaPlayer.MediaInfo(600, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app.sendBroadcast(fired);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's channel is the viewer reminder channel. Its custom contentView,
        // inflated here, shows the reminder title and the card's text.
        assertEquals(app.getString(R.string.viewer_reminder_channel), manager.getNotificationChannel(notification.getChannelId()).getName().toString());
        View shown = notification.contentView.apply(app, null);
        assertEquals("Ann's birthday", ((TextView) shown.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Happy Birthday!", ((TextView) shown.findViewById(R.id.notification_message)).getText().toString());
        assertTrue(players.get(0).isPlaying());
        // Android reads the pattern as wait 0 ms, vibrate 200, pause 50, vibrate 200.
        assertArrayEquals(new long[]{0, 200, 50, 200}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        // The tap PendingIntent must carry FLAG_IMMUTABLE. Its saved intent opens the scheduled
        // card, and opening it clears the notification.
        assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        BradeTraSliderActivity opened = Robolectric.buildActivity(BradeTraSliderActivity.class, tap).setup().get();
        idleUntil(() -> shownPage(opened) != null && texts(shownPage(opened)).size() == 1);
        assertEquals(List.of("Happy Birthday!"), texts(shownPage(opened)));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void theAlarmServiceArmsOnlyCardsDueWithinADayYearlyOnesInThisYear() {
        TheApp.getPrefs().putString("pref_user_email", "ann");
        CardDataSource cards = TheApp.getCardDataSource();
        // Worked case with now as the reference time. Card 1 is due in 1 h and is armed. Card 2 is
        // due in 25 h, beyond a day, and is not. Cards 3 and 4 share a date one year earlier plus
        // 1 h. Only card 3, reminderType 1, is armed, because its date carried into this year
        // falls 1 h ahead; card 4, type 0, stays in the past.
        long hour = 3600_000L;
        long now = System.currentTimeMillis();
        Calendar lastYear = Calendar.getInstance();
        lastYear.setTimeInMillis(now + hour);
        lastYear.add(Calendar.YEAR, -1);
        cards.saveCardWithId(1, 2, scheduled(now + hour, 0));
        cards.saveCardWithId(2, 2, scheduled(now + 25 * hour, 0));
        cards.saveCardWithId(3, 2, scheduled(lastYear.getTimeInMillis(), 1));
        cards.saveCardWithId(4, 2, scheduled(lastYear.getTimeInMillis(), 0));

        // Built without an intent, the service's start command arms every scheduled card it finds
        // due.
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        List<Long> armed = new ArrayList<>();
        // Only broadcast alarms are counted, and each is identified by the card id in its
        // "scheduled card id" extra. A missing extra gives -1.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).isBroadcast()) {
                armed.add(shadowOf(alarm.operation).getSavedIntent().getLongExtra("scheduled card id", -1));
            }
        }
        armed.sort(null);
        assertEquals(List.of(1L, 3L), armed);
    }

    @Test
    public void shareExportsAFramedJpegRecordsTheKeywordsAndOffersItThroughTheProvider() throws Exception {
        BradeTraSliderActivity slider = openFromGallery();
        slider.findViewById(R.id.edit_button_layout).performClick();
        // A background chosen with action_done 3, part 6 as base URL and id bday_bg1 is applied
        // before sharing, so the export and the usage counts refer to it.
        chooseFromFaceMenu(shownPage(slider), R.id.menu_background);
        answer(slider, BackgroundChooserActivity.class, new Intent().putExtra("action_done", 3)
                .putExtra("image_base_url", CardDataStore.getInstance(app).getCardPart(6))
                .putExtra("image_id", "bday_bg1").putExtra("card_theme_id", "birthday"));
        slider.findViewById(R.id.share_button_layout).performClick();
        // The export runs after the click, so 300 ms of main-looper time pass before the started
        // ShareActivity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Intent started = shadowOf(slider).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        File picture = new File(started.getStringExtra("extra_image_path"));
        assertEquals(app.getExternalCacheDir(), picture.getParentFile());
        byte[] bytes = Files.readAllBytes(picture.toPath());
        // 0xFF 0xD8 are the JPEG start-of-image marker, so the picture in the external cache is a
        // real JPEG.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        // The keyword usage pref holds a JSON object of theme to background id to count. One share
        // of bday_bg1 gives {"birthday":{"bday_bg1":1}}.
        String uses = AppTests.prefsFile().getString("pref_keyword_sroew_bckid", "");
        assertEquals(1, new JSONObject(uses).getJSONObject("birthday").getInt("bday_bg1"));
        idleUntil(() -> database().has("PublicCards"));
        assertTrue(database().getJSONObject("PublicCards").toString().contains("bday_bg1"));

        // ShareActivity wraps an ACTION_SEND in a chooser. The stream is a content URI under the
        // app's provider, named after the file, and reading it gives back the same bytes.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Birthday", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://bys.app.provider/shared_cards/" + picture.getName(), stream.toString());
        assertArrayEquals(bytes, app.getContentResolver().openInputStream(stream).readAllBytes());
    }

    @Test
    public void belowAndroid10TheSharedPictureGoesAsAFileUri() throws Exception {
        File picture = tmp.newFile("card.jpg");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field. It is forced to P only inside the try and restored in
        // finally, so later tests in the same runtime see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class)
                    .putExtra("extra_image_path", picture.getPath())).setup().get();
            Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            // At this level the send intent carries a file URI for the picture instead of a
            // provider URI.
            assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aCropCancelledWithNoDataLeavesTheCardAsItWas() {
        BradeTraSliderActivity slider = openFromGallery();
        slider.findViewById(R.id.edit_button_layout).performClick();
        chooseFromFaceMenu(shownPage(slider), R.id.menu_background);
        // action_done 2 makes the slider start CropActivity. A cancel with null data must be
        // ignored and not read as a picture.
        answer(slider, BackgroundChooserActivity.class, new Intent().putExtra("action_done", 2));
        ShadowActivity.IntentForResult crop = shadowOf(slider).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        shadowOf(slider).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        idle(5);
        assertEquals(List.of("Happy Birthday!"), texts(shownPage(slider)));
    }

    @Test
    public void anAdminDeletesAndUpdatesThePublicCardAndReloadsTheServerCache() throws Exception {
        // Admin level is loaded asynchronously for the signed-in address, and the menu below
        // appears only once the level reads 2.
        TheApp.getPrefs().putString("pref_user_email", "admin@example.com");
        TheApp.getDataStore().loadAdminLevel("admin@example.com");
        idleUntil(() -> TheApp.getDataStore().getAdminLevel() == 2);
        BradeTraSliderActivity slider = openFromGallery();
        // The per-theme index in storage and the web feed file are the two places the admin
        // actions rewrite.
        File index = new File(StandIns.dir(), "storage/your-project-id.appspot.com/CardInfo/birthday_p.json");
        File feed = new File(StandIns.dir(), "web/cards/cards_p_birthday.json");
        slider.findViewById(R.id.edit_button_layout).performClick();
        slider.onBackPressed();
        // The admin menu is the third child of the pager's parent. It shows after edit mode is
        // entered and left with back.
        View menu = ((ViewGroup) slider.findViewById(R.id.cardPager).getParent()).getChildAt(2);
        assertEquals(View.VISIBLE, menu.getVisibility());

        menu.performClick();
        chooseFromPopup(R.id.saveMenuItem);
        // Save rewrites the feed, detected by its timestamp moving off the seeded value. The index
        // keeps both ids and the first card's entry gains an Orientation field.
        idleUntil(() -> json(feed).optLong("timestamp") != 1735700000000L);
        assertEquals(2, json(index).getJSONArray("ids").length());
        assertTrue(json(feed).getJSONObject("data").getJSONObject(FIRST_CARD).has("Orientation"));

        menu.performClick();
        chooseFromPopup(R.id.deleteMenuItem);
        // Delete asks for confirmation first. After the positive button, the feed and the index
        // keep only the second card, and the first card's data entry is gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> json(feed).optJSONArray("ids").length() == 1);
        assertEquals("1735700000102", json(index).getJSONArray("ids").getString(0));
        assertFalse(json(index).getJSONObject("data").has(FIRST_CARD));
    }

    @Test
    public void aPhotoBackgroundReplacesTheAiCardsImageUrlInTheSavedCard() throws Exception {
        TheApp.getPrefs().putString("pref_user_email", "ann");
        String url = "http://127.0.0.1:8931/ai/ann/ai_1.png";
        // TheApp.cardsData holds the card data the viewer reads when cards_data is true. Card
        // "0000" has only a remote background URL, and the same URL is passed as card_bck_url.
        TheApp.cardsData = new JSONObject().put("0000", new JSONObject().put("bckimageurl", url).put("Orientation", 1)
                .put("Cliparts", new JSONArray()).put("FancyTexts", new JSONArray()));
        ActivityController<BradeTraSliderActivity> controller = Robolectric.buildActivity(BradeTraSliderActivity.class, new Intent(app, BradeTraSliderActivity.class)
                .putExtra("opened_from", 6).putExtra("card_theme_id", "birthday").putExtra("card_orientation", 1)
                .putExtra("cards_ids", "[\"0000\"]").putExtra("cards_data", true).putExtra("card_bck_url", url)).setup();
        BradeTraSliderActivity slider = controller.get();
        idleUntil(() -> shownPage(slider) != null);
        // A 460 by 728 JPEG at quality 90 serves as the user's photo for the crop and
        // background-maker results.
        File photo = tmp.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(460, 728, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Choosing a photo background runs three activities in order: the chooser with action_done
        // 2, then CropActivity returning the file URI, then BackgroundMakerActivity returning the
        // file path.
        slider.findViewById(R.id.edit_button_layout).performClick();
        chooseFromFaceMenu(shownPage(slider), R.id.menu_background);
        answer(slider, BackgroundChooserActivity.class, new Intent().putExtra("action_done", 2));
        answer(slider, CropActivity.class, new Intent().setData(Uri.fromFile(photo)));
        answer(slider, BackgroundMakerActivity.class, new Intent().putExtra("image_file", photo.getPath()));
        // With an e-mail set, Save stores the card straight into list 1 with no sign-in step.
        slider.findViewById(R.id.delete_button_layout).performClick();
        idleUntil(() -> !TheApp.getCardDataSource().listCards(1, null).isEmpty());

        JSONObject data = new JSONObject(TheApp.getCardDataSource().getCard((Long) TheApp.getCardDataSource().listCards(1, null).get(0)).data);
        // The saved card drops bckimageurl and embeds the photo as bckimagebase64; the length
        // check only shows real image data is there.
        assertFalse(data.has("bckimageurl"));
        assertTrue(data.getString("bckimagebase64").length() > 100);

        // the saved card keeps its picture: the AI image is not among those sent for deletion
        controller.pause().stop().destroy();
        // Destroying the activity queues delimage commands in the database; the string checks
        // below read them.
        idle(5);
        String commands = database().getJSONObject("Commands").toString();
        assertTrue(commands.contains("delimage"));
        assertFalse(commands.contains("ai_1.png"));
    }

    /**
     * Every test starts from the template that the AppTests helper opens when its predicate
     * accepts a layer count of 2. That template shows one text on page 0 of a two-page pager.
     */
    private static BradeTraSliderActivity openFromGallery() {
        return AppTests.openFromGallery(layers -> layers == 2);
    }

    /**
     * Builds a minimal card row in which only the due time and reminderType vary. The empty
     * thumbnail and "{}" data just fill the other fields.
     */
    private static CardData scheduled(long when, int reminderType) {
        CardData card = new CardData();
        card.title = "t";
        card.message = "m";
        card.category = "birthday";
        card.thumbnail = new byte[0];
        card.data = "{}";
        card.schedule = when;
        card.reminderType = reminderType;
        return card;
    }

    /** Answers the activity the slider started last for a result (a chooser) with RESULT_OK. */
    private static void answer(BradeTraSliderActivity slider, Class<?> chooser, Intent result) {
        // Checking the started component first makes a wrong flow fail here, not at a later
        // assertion. idle(5) then lets the slider handle the result.
        ShadowActivity.IntentForResult started = shadowOf(slider).getNextStartedActivityForResult();
        assertEquals(chooser.getName(), started.intent.getComponent().getClassName());
        shadowOf(slider).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle(5);
    }

    /**
     * The ivAddClipart button on the page opens the face menu, whose items lead to the text,
     * clipart and background choosers.
     */
    private static void chooseFromFaceMenu(BradeTraFragment page, int itemId) {
        page.getView().findViewById(R.id.ivAddClipart).performClick();
        chooseFromPopup(itemId);
    }

    /**
     * Reads the latest PopupWindow shown on the application, so a menu must have been opened just
     * before. It clicks the ListView row whose MenuItem id matches and fails with AssertionError
     * if no row does.
     */
    private static void chooseFromPopup(int itemId) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
                idle(5);
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /**
     * Collects, in layer order, the image id of every ClipartView on the page, so two pages can be
     * compared item by item.
     */
    private static List<String> clipartIds(BradeTraFragment page) {
        return layers(page, ClipartView.class, ClipartView::getImageId);
    }
}
