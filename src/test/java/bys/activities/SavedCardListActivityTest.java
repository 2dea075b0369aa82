/*
 * Robolectric tests that drive SavedCardListActivity as a user would, for list type 1 (the saved
 * list, titled "Saved Cards") and type 2 (the scheduled list, titled "Scheduled Cards"). Each test
 * taps the fragment's GridView cells, the popup card menu, dialogs and the toolbar search. It then
 * checks three things: the local store behind TheApp.getCardDataSource(), the files under the
 * account's cloud folder, and prefs. Most work in the activity finishes later on the main looper,
 * so tests wait with idleUntil or idle rather than asserting right after a click. The helpers
 * open, grid, cell and cardMenu hide the setup steps.
 */
package bys.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.AppTests.adminLevel;
import static testing.AppTests.find;
import static testing.AppTests.idle;
import static testing.AppTests.idleUntil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.cards.CardData;
import app.cards2.CardDataStore;

import bys.R;
import bys.app.TheApp;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import dates.MonthNames;

import standin.ShadowGoogleApiAvailability;
import standin.SignInActivity;
import standin.StandIns;

import testing.AppTests;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class SavedCardListActivityTest {
    /**
     * The signed-in account for most tests. It is written to the user email pref and is also the
     * suffix of per-account pref keys and the last part of the cloud folder path.
     */
    private static final String USER = "admin@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The USER account's remote folder. Saved cards appear as Sv/<id>.json, so tests watch these
     * files to see uploads and deletions finish.
     */
    private File cloud;

    @Before
    public void freshStandIns() throws Exception {
        // Every test starts from fresh per-test state in the temporary folder, so cards, prefs and
        // cloud files do not leak between tests.
        AppTests.freshStandIns(tmp);
        cloud = new File(StandIns.dir(), "storage/storage.example/" + USER);
    }

    @Test
    public void aSignedInUsersCloudCardsAreDownloadedAndListed() {
        SavedCardListActivity list = open(1);
        GridView grid = grid(list);
        // The download runs in the background, so the test waits until the grid holds the single
        // cloud card before it asserts anything.
        idleUntil(() -> grid.getAdapter().getCount() == 1);
        assertEquals("Download complete", snackbar(list));
        assertEquals("Saved in the cloud", cell(grid, 0, R.id.card_category).getText().toString());
        // The key is "pref_saved_cards_downloaded" plus the list type plus the account, and "y"
        // means the first download happened. Other tests preset it to skip the download.
        assertEquals("y", TheApp.getPrefs().getString("pref_saved_cards_downloaded1" + USER, ""));
        assertTrue(list.getTitle().toString().startsWith("Saved Cards: " + USER));
    }

    @Test
    public void searchNarrowsTheGridToTitlesAndMessagesThatMatchACardWithNoMessageToo() {
        // Three local cards, one with a null message, so a search must also match on the title
        // alone and must not fail on the missing message.
        saveLocal("birthday", "Anna", "Happy birthday, Anna/Bob");
        saveLocal("christmas", "Tree", "Merry Christmas");
        saveLocal("christmas", "Star", null);
        // Presetting the download flag keeps cloud cards out, so the grid holds exactly the three
        // local cards.
        TheApp.getPrefs().putString("pref_saved_cards_downloaded1" + USER, "y");
        SavedCardListActivity list = open(1);
        GridView grid = grid(list);
        assertEquals(3, grid.getAdapter().getCount());
        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // Matching ignores case: "bob" finds "Anna/Bob" in a message, "tree" matches a title, and
        // "star" matches the title of the card with no message.
        search.setQuery("bob", false);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Happy birthday, Anna/Bob", cell(grid, 0, R.id.card_category).getText().toString());
        search.setQuery("tree", false);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Merry Christmas", cell(grid, 0, R.id.card_category).getText().toString());
        search.setQuery("star", false);
        assertEquals(1, grid.getAdapter().getCount());
        // An empty query brings back the full list.
        search.setQuery("", false);
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void deleteRemovesTheRowAndTheRemoteFileTouchAddsACopyAndToggleFlipsInPlace() throws Exception {
        // The tests that use the card menu's admin items set USER to level 2 first.
        adminLevel(USER, 2);
        SavedCardListActivity list = open(1);
        GridView grid = grid(list);
        idleUntil(() -> grid.getAdapter().getCount() == 1);
        // The id of the one card in the cloud folder, Sv/1735800000001.json.
        long cloudCard = 1735800000001L;

        // Touch adds a copy, then toggle acts on whichever card is row 0. Exactly one of the two
        // ends with an Orientation that differs from the other, so toggled is 1 whichever card was
        // flipped.
        cardMenu(grid, 0, R.id.menu_touch);
        cardMenu(grid, 0, R.id.menu_toggle_orientation);
        List<Long> ids = TheApp.getCardDataSource().listCards(1, null);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(2, ids.size());
        int orientation = new JSONObject(TheApp.getCardDataSource().getCard(cloudCard).data).getInt("Orientation");
        int toggled = 0;
        for (long id : ids) {
            assertEquals("Saved in the cloud", TheApp.getCardDataSource().getCard(id).message);
            if (new JSONObject(TheApp.getCardDataSource().getCard(id).data).getInt("Orientation") != orientation) {
                toggled++;
            }
            // Both the copy and the toggled card must reach the cloud folder as their own files.
            idleUntil(() -> new File(cloud, "Sv/" + id + ".json").isFile());
        }
        assertEquals(1, toggled);

        // This finds the cloud card's row by its place in listCards(1, null), which relies on the
        // grid using the same order.
        int row = ids.indexOf(cloudCard);
        cardMenu(grid, row, R.id.menu_delete);
        // Delete asks first; only the positive button removes the card.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !new File(cloud, "Sv/" + cloudCard + ".json").exists());
        assertEquals(1, grid.getAdapter().getCount());
        assertFalse(TheApp.getCardDataSource().listCards(1, null).contains(cloudCard));
    }

    @Test
    public void moveSavesTheCardUnderTheChosenThemeFromAListFilledOnce() throws Exception {
        adminLevel(USER, 2);
        SavedCardListActivity list = open(1);
        GridView grid = grid(list);
        idleUntil(() -> grid.getAdapter().getCount() == 1);
        // The first move fetches the theme list from the server and fills the spinner from it.
        assertEquals("christmas", move(grid, "Christmas"));
        // The server's list is cached now: the next dialog fills from the cache, then from the server.
        assertEquals("valentine", move(grid, "Valentine's Day"));
        // json() gives an empty object until the file exists, so optString returns "" and the wait
        // keeps polling.
        idleUntil(() -> json(new File(cloud, "Sv/1735800000001.json")).optString("category").equals("valentine"));
    }

    @Test
    public void aMoveConfirmedBeforeTheThemesArriveLeavesTheCardWhereItIs() {
        adminLevel(USER, 2);
        SavedCardListActivity list = open(1);
        GridView grid = grid(list);
        idleUntil(() -> grid.getAdapter().getCount() == 1);
        String category = TheApp.getCardDataSource().getCard(1735800000001L).category;
        // The menu is opened by hand instead of through cardMenu, which would idle for 10 steps.
        // This way the themes request is still pending when the dialog is confirmed.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.card_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_move));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming a move with an empty theme list, neither the card's category nor the
        // grid may change.
        idle(5);
        assertEquals(category, TheApp.getCardDataSource().getCard(1735800000001L).category);
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void publishAddsTheCardToItsThemesIndexWithAThumbnailAndReloadsTheFeed() throws Exception {
        adminLevel(USER, 2);
        // The gallery that opens the list has loaded the server addresses by then.
        CardDataStore servers = CardDataStore.getInstance(TheApp.getInstance());
        servers.setListener(() -> { });
        servers.load();
        idleUntil(() -> servers.getCardPart(8) != null);
        SavedCardListActivity list = open(1);
        GridView grid = grid(list);
        idleUntil(() -> grid.getAdapter().getCount() == 1);
        cardMenu(grid, 0, R.id.menu_publish);
        // Publishing reports success with a toast, and the test waits for it before reading the
        // files.
        idleUntil(() -> "Card submitted".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        File bucket = new File(StandIns.dir(), "storage/your-project-id.appspot.com");
        // The theme's index birthday_p.json lists the published id first, and that id names the
        // thumbnail and appears in the feed.
        String published = json(new File(bucket, "CardInfo/birthday_p.json")).getJSONArray("ids").getString(0);
        assertTrue(new File(bucket, "Thumbs/" + published + ".jpg").isFile());
        File feed = new File(StandIns.dir(), "web/cards/cards_p_birthday.json");
        // The feed is rebuilt asynchronously. Until its file exists, json() is empty and
        // optJSONArray gives null, so the wait must handle that.
        idleUntil(() -> json(feed).optJSONArray("ids").toString().contains(published));
    }

    @Test
    public void aScheduledCardShowsItsTitleDateAndReminderIconAndOpensInTheViewer() {
        SavedCardListActivity list = open(2);
        GridView grid = grid(list);
        idleUntil(() -> grid.getAdapter().getCount() == 1);
        assertTrue(list.getTitle().toString().startsWith("Scheduled Cards: "));
        assertEquals("Christmas", cell(grid, 0, R.id.card_title).getText().toString());
        // The expected date text comes from MonthNames.formatDate on the same millis in the
        // default time zone, so the test does not depend on the zone it runs in.
        Calendar schedule = Calendar.getInstance();
        schedule.setTimeInMillis(1766649600000L);
        TextView date = cell(grid, 0, R.id.card_date);
        assertEquals(View.VISIBLE, date.getVisibility());
        assertEquals(MonthNames.formatDate(schedule), date.getText().toString());
        // Index 2 of getCompoundDrawables is the right drawable, where the reminder icon sits.
        assertEquals(R.drawable.ic_reminder_active, shadowOf(date.getCompoundDrawables()[2]).getCreatedFromResId());
        grid.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(list).getNextStartedActivity();
        assertEquals(BradeTraSliderActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the list type as opened_from and the clicked card's id.
        assertEquals(2, viewer.getIntExtra("opened_from", 0));
        assertEquals(1735800000002L, viewer.getLongExtra("card_id", 0));
    }

    @Test
    public void aFirstVisitWithNoEmailGoesThroughSignIn() {
        // No email pref is set here, so opening the saved list has to start sign-in first.
        SavedCardListActivity list = Robolectric.buildActivity(SavedCardListActivity.class,
                new Intent().putExtra("ExtraType", 1)).setup().get();
        idle(20);
        ShadowActivity.IntentForResult signIn = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(5264, signIn.requestCode);
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The sign-in result is fed back as if the sign-in screen returned OK with a name and
        // email.
        shadowOf(list).receiveResult(signIn.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(SignInActivity.EXTRA_NAME, "Ann").putExtra(SignInActivity.EXTRA_EMAIL, "ann.lee@gmail.com"));
        idle(20);
        // The pref holds a key derived from the returned email, not the email itself.
        assertEquals("annlee", TheApp.getPrefs().getString("pref_user_email", ""));
        assertEquals("Ann", TheApp.getPrefs().getString("pref_user_name", ""));
        assertTrue(list.getTitle().toString().startsWith("Saved Cards: annlee"));
        idleUntil(() -> "y".equals(TheApp.getPrefs().getString("pref_saved_cards_downloaded1annlee", "")));
        // The new account has no cloud cards, so the download still completes and sets its flag
        // but reports nothing to download.
        assertEquals("No cards to download", snackbar(list));
    }

    @Test
    public void anAdminEntersAnotherAccountAndSeesItsCardsCountedIn() throws Exception {
        // Copying the cloud card under a second id gives USER two remote cards, which produces the
        // progress texts "1 of 2" and "2 of 2".
        Files.copy(new File(cloud, "Sv/1735800000001.json").toPath(), new File(cloud, "Sv/1735800000003.json").toPath());
        // The admin starts signed in with its own download already done, so the grid starts empty.
        TheApp.getPrefs().putString("pref_user_email", "dev@example.com");
        TheApp.getPrefs().putString("pref_saved_cards_downloaded1dev@example.com", "y");
        adminLevel("dev@example.com", 1);
        SavedCardListActivity list = Robolectric.buildActivity(SavedCardListActivity.class,
                new Intent().putExtra("ExtraType", 1)).setup().get();
        GridView grid = grid(list);
        idle(20);
        assertEquals(0, grid.getAdapter().getCount());
        shadowOf(list).clickMenuItem(R.id.action_enter_account);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText account = find(dialog.getWindow().getDecorView(), EditText.class);
        account.setText(USER);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<String> snackbars = new ArrayList<>();
        // This steps the main looper one task at a time and records each new snackbar text in
        // order, so short-lived progress messages are not skipped. It stops at "Download complete"
        // and fails after 2000 steps.
        for (int i = 0; !snackbars.contains("Download complete"); i++) {
            assertTrue("timed out", i < 2000);
            // The snackbar field stays null until the activity shows its first snackbar, and
            // snackbar() cannot read a null one.
            String shown = ReflectionHelpers.getField(list, "snackbar") == null ? null : snackbar(list);
            // Only a text that differs from the last recorded one is added, so repeats of the same
            // progress count once.
            if (shown != null && (snackbars.isEmpty() || !snackbars.get(snackbars.size() - 1).equals(shown))) {
                snackbars.add(shown);
            }
            // When nothing is queued, idle(1) moves the test forward so delayed work can come due;
            // otherwise one pending task runs.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                idle(1);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertEquals(List.of("Downloading cards…", "Downloading 1 of 2", "Downloading 2 of 2", "Download complete"), snackbars);
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(list.getTitle().toString().startsWith("Saved Cards: " + USER));
    }

    @Test
    public void anAdminEnteringAnAccountOnTheScheduledListGetsItsScheduledCards() {
        TheApp.getPrefs().putString("pref_user_email", "dev@example.com");
        // The download flag is keyed by list type, so type 2 needs its own preset.
        TheApp.getPrefs().putString("pref_saved_cards_downloaded2dev@example.com", "y");
        adminLevel("dev@example.com", 1);
        SavedCardListActivity list = Robolectric.buildActivity(SavedCardListActivity.class,
                new Intent().putExtra("ExtraType", 2)).setup().get();
        GridView grid = grid(list);
        shadowOf(list).clickMenuItem(R.id.action_enter_account);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(USER);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> grid.getAdapter().getCount() == 1);
        assertEquals("Christmas", cell(grid, 0, R.id.card_title).getText().toString());
    }

    @Test
    public void withoutPlayServicesAFirstVisitSaysSignInFailed() {
        // availability is static, so the finally block restores SUCCESS; otherwise every later
        // test would run without Play services.
        ShadowGoogleApiAvailability.availability = ConnectionResult.SERVICE_MISSING;
        try {
            SavedCardListActivity list = Robolectric.buildActivity(SavedCardListActivity.class,
                    new Intent().putExtra("ExtraType", 1)).setup().get();
            idle(5);
            assertEquals(list.getString(R.string.signInFailed), ShadowToast.getTextOfLatestToast());
            // Without Play services no sign-in screen may be started; only the failure toast
            // appears.
            assertNull(shadowOf(list).getNextStartedActivityForResult());
        } finally {
            ShadowGoogleApiAvailability.availability = ConnectionResult.SUCCESS;
        }
    }

    // ---- helpers ----

    /** The fragment's grid (its id becomes the fragment tag's id). */
    private static GridView grid(SavedCardListActivity list) {
        return (GridView) list.getFragmentManager().findFragmentById(R.id.card_list_fragment).getView();
    }

    /** The text of the snackbar the list made last. */
    private static String snackbar(SavedCardListActivity list) {
        // The activity's private snackbar field is read by reflection. This throws if no snackbar
        // has been shown yet.
        Snackbar shown = ReflectionHelpers.getField(list, "snackbar");
        return ((TextView) shown.getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private static SavedCardListActivity open(int type) {
        // Setting the email before building the activity makes it start already signed in as USER.
        TheApp.getPrefs().putString("pref_user_email", USER);
        return Robolectric.buildActivity(SavedCardListActivity.class, new Intent().putExtra("ExtraType", type)).setup().get();
    }

    private static void saveLocal(String category, String title, String message) {
        TheApp.getPrefs().putString("pref_user_email", USER);
        CardData card = new CardData();
        card.category = category;
        card.title = title;
        card.message = message;
        // This is the smallest card data the list shows: one orientation, one background id and no
        // cliparts or texts.
        card.data = "{\"Orientation\":1,\"bckimageid\":\"bck1\",\"Cliparts\":[],\"FancyTexts\":[]}";
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // A blank bitmap compressed to JPEG serves as the card's thumbnail bytes.
        android.graphics.Bitmap.createBitmap(46, 73, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        card.thumbnail = jpeg.toByteArray();
        TheApp.getCardDataSource().saveNewCard(1, card);
        // Without the pause, two saves in the same millisecond would get the same id.
        try {
            Thread.sleep(2); // a card's id is the time it was saved, in ms
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens the card's menu from its button and picks an item. */
    private static void cardMenu(GridView grid, int row, int item) {
        View cell = grid.getAdapter().getView(row, null, grid);
        cell.findViewById(R.id.card_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fails here, instead of with a null in the listener, when the item is not in this card's
        // menu.
        assertNotNull(popup.getMenu().findItem(item));
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle(10);
    }

    /** Moves the first card through the move dialog once the server's theme list is in; returns the card's category. */
    private static String move(GridView grid, String theme) {
        // The counter sits in a one-element array because the listener lambda can only capture
        // effectively final locals.
        int[] served = {0};
        com.android.volley.RequestQueue.RequestEventListener watch = (request, event) -> {
            // Only finished requests whose URL contains GET_THEMES count, so other traffic on the
            // shared queue is ignored.
            if (event == com.android.volley.RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains("GET_THEMES")) {
                served[0]++;
            }
        };
        TheApp.getRequestQueue().addRequestEventListener(watch);
        cardMenu(grid, 0, R.id.menu_move);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner themes = dialog.findViewById(R.id.move_category_spinner);
        // This waits for exactly one theme response from the server, even on a second move whose
        // spinner first fills from the cache.
        idleUntil(() -> served[0] == 1);
        TheApp.getRequestQueue().removeRequestEventListener(watch);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < themes.getAdapter().getCount(); i++) {
            titles.add(themes.getAdapter().getItem(i).toString());
        }
        // Eight themes with no duplicates shows the spinner was filled once, not from the cache
        // and then appended to from the server.
        assertEquals(8, titles.size());
        assertEquals(8, titles.stream().distinct().count());
        // indexOf gives -1 for a theme not in the spinner.
        themes.setSelection(titles.indexOf(theme));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(5);
        // The category is read back from the local store after the move settles.
        return TheApp.getCardDataSource().getCard(1735800000001L).category;
    }

    private static TextView cell(GridView grid, int row, int id) {
        return grid.getAdapter().getView(row, null, grid).findViewById(id);
    }

    /** The file's JSON, empty while the file is not there yet. */
    private static JSONObject json(File file) {
        return file.isFile() ? AppTests.json(file) : new JSONObject();
    }
}
