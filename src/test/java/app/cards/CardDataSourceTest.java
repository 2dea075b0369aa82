/*
 * Exercises CardDataSource against the StandIns folder: kind 1 cards are mirrored as JSON under Sv
 * and kind 2 under Sc in the user's storage folder, sync pulls listed cards from the web folder,
 * and publishing edits per-category index files and thumbnails in the bucket. Each test rebuilds
 * the folder, sets the email preference and only then creates the source, because the remote paths
 * are keyed by that email. Asynchronous results are waited for with idleUntil or the await helper
 * rather than checked at once.
 */
package app.cards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.AppTests.idle;
import static testing.AppTests.idleUntil;
import static testing.AppTests.json;

import bys.app.TheApp;

import callbacks.CardIdCallback;

import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

import testing.AppTests;

@RunWith(RobolectricTestRunner.class)
public class CardDataSourceTest {
    /**
     * Serves both as the stored email preference and as the folder name under the user's storage
     * path, so the two always match.
     */
    private static final String EMAIL = "admin@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CardDataSource source;
    private File user;
    private File bucket;

    @Before
    public void freshStandIns() throws Exception {
        AppTests.freshStandIns(tmp);
        TheApp.getPrefs().putString("pref_user_email", EMAIL);
        source = new CardDataSource(RuntimeEnvironment.getApplication());
        // Per-user folder where saved cards appear as Sv/<id>.json and Sc/<id>.json.
        user = new File(StandIns.dir(), "storage/storage.example/" + EMAIL);
        // Shared folder holding the CardInfo/<category>_<p|l>.json indexes and Thumbs/<id>.jpg
        // files.
        bucket = new File(StandIns.dir(), "storage/your-project-id.appspot.com");
    }

    @Test
    public void userPrefsFromTheDatabaseAreStored() {
        // The limits arrive asynchronously from the database, so the test waits for a non-empty
        // value; pref_show_ads is read with default true, so false proves it was written.
        idleUntil(() -> !TheApp.getPrefs().getString("pref_save_limit", "").isEmpty());
        assertEquals("100", TheApp.getPrefs().getString("pref_save_limit", ""));
        assertFalse(TheApp.getPrefs().getBoolean("pref_show_ads", true));
    }

    @Test
    public void savesReadsListsCountsAndDeletesLocallyAndRemotely() throws Exception {
        // saveNewCard returns a generated id, while saveCardWithId keeps the given 7; the Sc file
        // keeps the card data as a nested object.
        long sv = source.saveNewCard(1, card("birthday", 0, 1));
        source.saveCardWithId(7, 2, card("christmas", 1234, 2));
        assertEquals("birthday", json(new File(user, "Sv/" + sv + ".json")).getString("category"));
        assertEquals(2, json(new File(user, "Sc/7.json")).getJSONObject("data").getInt("Orientation"));

        CardData changed = card("birthday", 0, 1);
        changed.title = "Changed";
        // Saving under an existing id rewrites both the local row and the remote file.
        source.saveCard(sv, 1, changed);
        assertEquals("Changed", source.getCard(sv).title);
        assertEquals("Changed", json(new File(user, "Sv/" + sv + ".json")).getString("title"));
        assertEquals(1234, source.getCardSummary(7).schedule);

        // A null category lists or counts every card of the kind.
        assertEquals(List.of(sv), source.listCards(1, null));
        assertEquals(List.of(7L), source.listCards(2, "christmas"));
        assertEquals(1, source.countCards(1, "birthday"));
        assertEquals(0, source.countCards(1, "christmas"));
        assertEquals(1, source.countCards(2, null));

        // Deleting removes the local rows and the remote files for each kind.
        source.deleteSvCard(sv);
        source.deleteScCard(7);
        assertEquals(0, source.countCards(1, null) + source.countCards(2, null));
        assertFalse(new File(user, "Sv/" + sv + ".json").exists());
        assertFalse(new File(user, "Sc/7.json").exists());
    }

    @Test
    public void touchWritesACopyUnderANewIdAndToggleFlipsTheCardInPlace() throws Exception {
        source.saveCardWithId(1, 1, card("birthday", 0, 1));
        // touchCard adds a copy under a fresh, larger id, listed after the original at index 1.
        source.touchCard(1);
        long copy = (Long) source.listCards(1, null).get(1);
        assertTrue(copy > 1);
        assertEquals("birthday", json(new File(user, "Sv/" + copy + ".json")).getString("category"));

        source.saveCardWithId(2, 2, card("christmas", 99, 1));
        // Toggling from orientation 1 to 2 keeps id 2 as the only card, with the new value both
        // locally and in Sc/2.json.
        source.toggleOrientation(2);
        assertEquals(List.of(2L), source.listCards(2, null));
        assertEquals(2, new JSONObject(source.getCard(2).data).getInt("Orientation"));
        assertEquals(2, json(new File(user, "Sc/2.json")).getJSONObject("data").getInt("Orientation"));
    }

    @Test
    public void syncDownloadsEachListedCardAndReportsCountLoadedAndFailed() throws Exception {
        Files.write(new File(user, "Sv/99.json").toPath(), new byte[2100000]); // over the 2 MB limit
        List<String> events = new ArrayList<>();
        source.syncSvCards(new CardIdCallback() {
            public void onCount(int count) {
                events.add("count " + count);
            }

            public void onLoaded(String cardId) {
                events.add("loaded " + cardId);
            }

            public void onFailed(String cardId) {
                events.add("failed " + cardId);
            }
        });
        // Three events are expected: the count first, then one per card in whatever order the
        // downloads finish.
        idleUntil(() -> events.size() == 3);
        assertEquals("count 2", events.get(0));
        assertTrue(events.containsAll(List.of("loaded 1735800000001", "failed 99")));

        // Only the card that loaded is stored; its thumbnail equals the web folder's image for its
        // bckimageid bck1.
        assertEquals(List.of(1735800000001L), source.listCards(1, null));
        CardData card = source.getCard(1735800000001L);
        assertEquals("Birthday", card.title);
        assertEquals("bck1", new JSONObject(card.data).getString("bckimageid"));
        assertArrayEquals(Files.readAllBytes(new File(StandIns.dir(), "web/bckthumb/bck1.jpg").toPath()), card.thumbnail);
    }

    @Test
    public void publishPrependsTheNewIdStartsAMissingIndexAndKeepsAnUnreadOne() throws Exception {
        // Orientation 1 maps to the _p index and 2 to _l. Publishing puts the new id first, shifts
        // the old first id to position 1, stores the card data under the id and writes the card's
        // thumbnail bytes to Thumbs.
        JSONArray before = json(new File(bucket, "CardInfo/birthday_p.json")).getJSONArray("ids");
        await(l -> source.publishCard(card("birthday", 0, 1), l));
        JSONObject index = json(new File(bucket, "CardInfo/birthday_p.json"));
        String id = index.getJSONArray("ids").getString(0);
        assertEquals(before.length() + 1, index.getJSONArray("ids").length());
        assertEquals(before.getString(0), index.getJSONArray("ids").getString(1));
        assertEquals("bck1", index.getJSONObject("data").getJSONObject(id).getString("bckimageid"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(bucket, "Thumbs/" + id + ".jpg").toPath()));

        // No valentine_l index exists yet, so publishing creates one holding only the new id.
        await(l -> source.publishCard(card("valentine", 0, 2), l));
        JSONObject started = json(new File(bucket, "CardInfo/valentine_l.json"));
        assertEquals(1, started.getJSONArray("ids").length());
        assertTrue(started.getJSONObject("data").has(started.getJSONArray("ids").getString(0)));

        // An index over the 1 MB read limit fails to load; publishing must not replace it.
        File big = new File(bucket, "CardInfo/christmas_p.json");
        JSONObject large = json(big);
        large.put("padding", new String(new char[1100000]).replace('\0', 'x'));
        Files.write(big.toPath(), large.toString().getBytes());
        byte[] kept = Files.readAllBytes(big.toPath());
        // No success is awaited here because the load fails; the test idles a fixed 20 steps, then
        // checks that the bytes are untouched.
        source.publishCard(card("christmas", 0, 1), result -> { });
        idle(20);
        assertArrayEquals(kept, Files.readAllBytes(big.toPath()));
    }

    @Test
    public void updateAndRemoveRewriteTheIndex() throws Exception {
        File info = new File(bucket, "CardInfo/birthday_p.json");
        String id = json(info).getJSONArray("ids").getString(0);
        CardData update = card("birthday", 0, 1);
        update.data = new JSONObject(update.data).put("bckimageid", "bck7").toString();
        // updateCardInfo replaces the card's data in place: the id stays first and its thumbnail
        // file stays.
        await(l -> source.updateCardInfo(id, update, l));
        assertEquals("bck7", json(info).getJSONObject("data").getJSONObject(id).getString("bckimageid"));
        assertEquals(id, json(info).getJSONArray("ids").getString(0));
        File thumb = new File(bucket, "Thumbs/" + id + ".jpg");
        assertTrue(thumb.isFile());

        // removeCard takes the category, the orientation letter and the id, clears the id from ids
        // and data, and deletes its thumbnail.
        await(l -> source.removeCard("birthday", "p", id, l));
        assertFalse(json(info).getJSONArray("ids").toString().contains(id));
        assertFalse(json(info).getJSONObject("data").has(id));
        assertFalse(thumb.exists());
    }

    /**
     * Builds a card whose title equals its category, with thumbnail bytes 1, 2, 3 and data naming
     * background bck1 and the given Orientation.
     */
    private static CardData card(String category, long schedule, int orientation) {
        CardData card = new CardData();
        card.category = category;
        card.title = category;
        card.message = "Hello";
        card.schedule = schedule;
        card.thumbnail = new byte[]{1, 2, 3};
        card.data = "{\"bckimageid\":\"bck1\",\"Orientation\":" + orientation + ",\"Cliparts\":[],\"FancyTexts\":[]}";
        return card;
    }

    /**
     * Lets the lambdas passed to await throw checked exceptions.
     */
    private interface Call {
        void run(OnSuccessListener listener) throws Exception;
    }

    /** Runs call with a listener and waits until the listener has fired. */
    private static void await(Call call) throws Exception {
        // A one-element array so the listener lambda can set the flag.
        boolean[] done = {false};
        call.run(result -> done[0] = true);
        idleUntil(() -> done[0]);
    }
}
