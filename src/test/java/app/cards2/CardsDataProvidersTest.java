/*
 * Checks the card data providers against WebServer and the StandIns folder: CardInfoLoader,
 * ThumbnailProvider and MessagesProvider each answer first from a bundled asset or a cache and
 * then from the server, and CardBackgroundTracker reports a background image at most once.
 * Callbacks append to lists or bump counters held in arrays, and the tests wait on those with
 * idleUntil or a fixed idle. Fresh providers are created later to show that data cached by an
 * earlier fetch outlasts a failing server.
 */
package app.cards2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.AppTests.idle;
import static testing.AppTests.idleUntil;

import android.content.Context;
import android.content.res.Configuration;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.robolectric.util.ReflectionHelpers;

import standin.StandIns;

import testing.AppTests;

@RunWith(RobolectricTestRunner.class)
public class CardsDataProvidersTest {
    /**
     * Base URL of the served folder; each loader appends a path such as cards?, while nothing?
     * gives a failed answer and faq.html? a non-JSON one.
     */
    private static final String SERVER = "http://127.0.0.1:8931/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshStandIns() throws Exception {
        AppTests.freshStandIns(tmp);
    }

    @Test
    public void cardInfoComesFromTheAssetThenTheCacheThenTheServer() throws Exception {
        CardInfoLoader loader = new CardInfoLoader(context);
        List<String> firstIds = new ArrayList<>();
        // Records the first id of each index handed over, or none when the index has no ids array.
        loader.setCallback(() -> firstIds.add(loader.getCardInfo().optJSONArray("ids") == null ? "none"
                : loader.getCardInfo().optJSONArray("ids").optString(0)));

        // loadDefaultCards answers synchronously, so both ids are in place without idling.
        loader.loadDefaultCards("p", "valentine");
        loader.loadDefaultCards("p", "birthday"); // no own asset: the default one
        assertEquals(List.of("1000000000021", "1000000000001"), firstIds);

        // Each fetch first hands over what it has locally, here the default birthday index, then
        // the server's answer; the two server answers can come in either order, hence containsAll.
        loader.fetchCardInfo(SERVER + "cards?", "p", "birthday");
        loader.fetchCardInfo(SERVER + "cards?", "l", "birthday"); // asked before the first answer
        idleUntil(() -> firstIds.size() == 6);
        assertEquals(List.of("1000000000001", "1000000000001"), firstIds.subList(2, 4));
        assertTrue(firstIds.subList(4, 6).containsAll(List.of("1735700000101", "1735700000111")));

        CardInfoLoader cached = new CardInfoLoader(context);
        cached.setCallback(() -> firstIds.add(cached.getCardInfo().optJSONArray("ids").optString(0)));
        // The fresh loader reports once, with the first id cached from the earlier portrait
        // birthday answer.
        cached.fetchCardInfo(SERVER + "nothing?", "p", "birthday"); // server fails: the cache stays
        // A fixed wait, since no further callback should come.
        idle(20);
        assertEquals(List.of("1735700000101"), firstIds.subList(6, firstIds.size()));
    }

    @Test
    public void thumbnailIndexMergesTheCommonCategoriesWithoutDuplicates() throws Exception {
        ThumbnailProvider backgrounds = new ThumbnailProvider(context);
        int[] ready = {0};
        backgrounds.setListener(() -> ready[0]++);
        backgrounds.loadBackgrounds(SERVER + "bcklist?");
        idleUntil(() -> ready[0] == 1);
        // Asking twice before the assert shows that a repeated call does not append the common
        // categories again; the same holds for christmas below.
        backgrounds.getImageUrls(Configuration.ORIENTATION_PORTRAIT, "birthday");
        assertEquals(merged("bcklist", "portrait", "birthday"), backgrounds.getImageUrls(Configuration.ORIENTATION_PORTRAIT, "birthday").toString());
        assertEquals(merged("bcklist", "landscape", "halloween"), backgrounds.getImageUrls(Configuration.ORIENTATION_LANDSCAPE, "halloween").toString());
        backgrounds.getImageUrls(Configuration.ORIENTATION_LANDSCAPE, "christmas");
        assertEquals(merged("bcklist", "landscape", "christmas"), backgrounds.getImageUrls(Configuration.ORIENTATION_LANDSCAPE, "christmas").toString());

        ThumbnailProvider cliparts = new ThumbnailProvider(context);
        cliparts.setListener(() -> ready[0]++);
        cliparts.loadCliparts(SERVER + "clplist?");
        idleUntil(() -> ready[0] == 2);
        cliparts.loadCliparts(SERVER + "clplist?"); // from the cache: ready twice at once
        // No idle runs before this assert, so both ready calls happened inside loadCliparts.
        assertEquals(4, ready[0]);
        cliparts.getClipartsFor("birthday");
        assertEquals(merged("clplist", "imageids", "birthday"), cliparts.getClipartsFor("birthday").toString());
        idle(20);
    }

    @Test
    public void messagesComeFromTheAssetTheCacheAndTheServer() throws Exception {
        MessagesProvider messages = new MessagesProvider(context);
        int[] events = {0, 0}; // ready, failed
        messages.setListener(listener(events));
        // Asset data is read synchronously; halloween has no asset entry, so its array is null.
        messages.loadFromAssets("birthday");
        assertEquals("Have a wonderful day", messages.getArray("birthday").getString(1));
        assertNull(messages.getArray("halloween"));

        messages.fetch(SERVER + "msg?");
        // Two ready events are counted in all before the server's messages replace the asset's.
        idleUntil(() -> events[0] == 2);
        assertEquals("Wishing you a wonderful year ahead.", messages.getArray("birthday").getString(1));

        MessagesProvider cached = new MessagesProvider(context);
        int[] later = {0, 0};
        cached.setListener(listener(later));
        cached.fetch(SERVER + "nothing?"); // a failed fetch answers "": ignored
        // halloween is present before any answer, so it comes from the cache written by the first
        // provider's fetch.
        assertEquals("Trick or treat!", cached.getArray("halloween").getString(1));
        cached.fetch(SERVER + "faq.html?"); // not JSON: failed
        // A non-JSON reply counts as a failure and leaves the cached messages in place.
        idleUntil(() -> later[1] == 1);
        assertEquals(2, later[0]);
        assertEquals("Trick or treat!", cached.getArray("halloween").getString(1));
    }

    @Test
    public void aReportedBackgroundIsNotReportedTwice() throws Exception {
        CardBackgroundTracker tracker = new CardBackgroundTracker(context, "birthday", Configuration.ORIENTATION_PORTRAIT);
        // The tracker loads the already used image ids asynchronously; usedImageIds stays null
        // until then.
        idleUntil(() -> tracker.usedImageIds != null);
        JSONObject payload = tracker.buildCardPayload("{\"Orientation\":1,\"bckimageid\":\"bck3\"}", "birthday", "me@example.com");

        tracker.reportCardOnce(payload, "bck1"); // a card of the category uses it
        // bck1 is skipped as already used, bck3 is reported once and its repeat ignored, giving
        // one report.
        tracker.reportCardOnce(payload, "bck3");
        tracker.reportCardOnce(payload, "bck3");
        assertEquals(1, publicCards());

        // Clearing the CardDataStore singleton makes the new tracker reload the used ids rather
        // than reuse memory, so bck3 stays unreported and only bck5 adds a report.
        ReflectionHelpers.setStaticField(CardDataStore.class, "instance", null);
        CardBackgroundTracker again = new CardBackgroundTracker(context, "birthday", Configuration.ORIENTATION_PORTRAIT);
        idleUntil(() -> again.usedImageIds != null);
        again.reportCardOnce(payload, "bck3");
        again.reportCardOnce(payload, "bck5");
        assertEquals(2, publicCards());
    }

    /** The served index's images of id, then those of each common category, as JSON text. */
    private static String merged(String index, String group, String id) throws Exception {
        JSONObject served = AppTests.json(new File(StandIns.dir(), "web/" + index + ".json"));
        // A missing category starts from an empty array. For id images [a] and one common category
        // holding [b, c], the result is [a,b,c].
        JSONArray images = served.getJSONObject(group).optJSONArray(id) == null ? new JSONArray() : served.getJSONObject(group).getJSONArray(id);
        for (int i = 0; i < served.getJSONArray("comcat").length(); i++) {
            JSONArray common = served.getJSONObject(group).getJSONArray(served.getJSONArray("comcat").getString(i));
            for (int j = 0; j < common.length(); j++) {
                images.put(common.get(j));
            }
        }
        return images.toString();
    }

    /** Number of reports under PublicCards, all months. */
    private static int publicCards() {
        // -1 marks no answer yet; once the single read returns, it is replaced by the sum of each
        // month map's report count.
        int[] count = {-1};
        FirebaseDatabase.getInstance().getReference().child("PublicCards").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                count[0] = 0;
                for (Object month : ((HashMap) snapshot.getValue()).values()) {
                    count[0] += ((HashMap) month).size();
                }
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        // If the read is cancelled the count stays -1 and this keeps waiting.
        idleUntil(() -> count[0] >= 0);
        return count[0];
    }

    /**
     * Index 0 counts onReady calls and index 1 counts onFailed calls.
     */
    private static CardListener listener(int[] events) {
        return new CardListener() {
            public void onReady() {
                events[0]++;
            }

            public void onFailed() {
                events[1]++;
            }
        };
    }
}
