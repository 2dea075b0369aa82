/*
 * Robolectric tests for CardsGalleryActivity and its two orientation tabs. Each tab's grid first
 * fills from the bundled asset templates and is then replaced by cards fetched through TheApp's
 * Volley request queue. The tests check search filtering and the keyword counts written on back,
 * the intents started by taps and menu items, the ad banner, and an admin's context-menu actions
 * on cards. Each test starts from data prepared in its own temporary folder by
 * AppTests.freshStandIns. The helpers reach a tab's grid through the ViewPager's ThemeTabsAdapter,
 * so that tab's fragment view must already exist.
 */
package bys.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.AppTests.contextItem;
import static testing.AppTests.idle;
import static testing.AppTests.idleUntil;
import static testing.AppTests.read;
import static testing.AppTests.startGallery;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.themes.ThemeTabsAdapter;

import bys.R;
import bys.app.TheApp;

import clipart.ClipartView;

import com.android.volley.RequestQueue;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIns;

import testing.AppTests;

@RunWith(RobolectricTestRunner.class)
public class CardsGalleryActivityTest {
    /**
     * Ids the portrait tab shows once the server answer is in, in grid order. The leading "0000"
     * entry stays in the grid through every search below, and tapping it opens AI generation
     * instead of the card viewer.
     */
    private static final List<String> SERVER_P = List.of("0000", "1735700000101", "1735700000102");

    /**
     * JUnit creates a new directory for each test and passes it to AppTests.freshStandIns, so no
     * test sees files written by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshStandIns() throws Exception {
        AppTests.freshStandIns(tmp);
    }

    /**
     * Runs after every test, including one that fails halfway, so a queue that a test stopped is
     * running again before the next test.
     */
    @After
    public void restartRequests() {
        TheApp.getRequestQueue().start();
    }

    @Test
    public void galleryShowsTheAssetTemplatesThenTheServersInBothTabs() {
        RequestQueue requests = TheApp.getRequestQueue();
        requests.stop(); // holds the server's answer back until the asset templates are checked
        CardsGalleryActivity activity = startGallery();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Portrait", tabs.getTabAt(0).getText().toString());
        assertEquals("Landscape", tabs.getTabAt(1).getText().toString());
        // With the queue stopped, each tab shows only the asset templates. Both start with "0000",
        // and the other ids differ by orientation.
        assertEquals(List.of("0000", "1000000000001", "1000000000002"), ids(activity, 0));
        assertEquals(List.of("0000", "1000000000011", "1000000000012"), ids(activity, 1));

        // Once the queue runs, the server answer replaces both lists. idleUntil keeps idling until
        // each tab's ids match, and fails if they never do.
        requests.start();
        idleUntil(() -> ids(activity, 0).equals(SERVER_P));
        idleUntil(() -> ids(activity, 1).equals(List.of("0000", "1735700000111", "1735700000112")));
        GridView grid = grid(activity, 0);
        // Position 1 is the first served card. A null convertView makes the adapter inflate a
        // fresh cell rather than reuse one.
        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals(List.of("Happy Birthday!"), texts(cell.findViewById(R.id.fancy_text)));
        ViewGroup layers = cell.findViewById(R.id.layers_container);
        // The cell's first layer child is a ClipartView, which shows that the served card's
        // clipart layer is rendered in the thumbnail.
        assertTrue(layers.getChildAt(0) instanceof ClipartView);
        assertFalse(grid.isLongClickable()); // no card context menu for a user who is no admin
    }

    @Test
    public void searchNarrowsTheGridAndCountsRareKeywordsOnBack() throws Exception {
        CardsGalleryActivity activity = startWithServerCards();
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();

        // "returns" leaves only the sample and the one card whose data contains it.
        search.setQuery("returns", false);
        assertEquals(List.of("0000", "1735700000102"), ids(activity, 0));
        search.setQuery("use", false); // the sample's own text: it stays shown once
        assertEquals(List.of("0000"), ids(activity, 0));
        search.setQuery("birthday", false); // matches one card, counted too
        search.setQuery("many", false);
        // An empty query brings back the full served list.
        search.setQuery("", false);
        assertEquals(SERVER_P, ids(activity, 0));
        search.setQuery("happy", false); // two cards (the sample aside): fewer than three, counted
        assertEquals(SERVER_P, ids(activity, 0));

        // Back writes the counts as JSON under pref_keyword_sroew_crd, keyed by theme and then by
        // keyword. Only "returns" and "happy" are checked here, each counted once.
        activity.onBackPressed();
        JSONObject counts = new JSONObject(AppTests.prefsFile().getString("pref_keyword_sroew_crd", "")).getJSONObject("birthday");
        assertEquals(1, counts.getInt("returns"));
        assertEquals(1, counts.getInt("happy"));
    }

    @Test
    public void tapsAndMenuStartTheirScreens() throws Exception {
        CardsGalleryActivity activity = startWithServerCards();
        GridView grid = grid(activity, 0);

        // Tapping position 2 opens the card viewer with the whole id list as a JSON string, the
        // tapped index and the theme. The viewer also expects TheApp.cardsData to hold the listed
        // cards when cards_data is true.
        grid.performItemClick(null, 2, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(BradeTraSliderActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(4, viewer.getIntExtra("opened_from", 0));
        assertEquals("birthday", viewer.getStringExtra("card_theme_id"));
        assertEquals(1, viewer.getIntExtra("card_orientation", 0));
        assertEquals(new JSONArray(SERVER_P).toString(), viewer.getStringExtra("cards_ids"));
        assertEquals(2, viewer.getIntExtra("card_index", 0));
        assertTrue(viewer.getBooleanExtra("cards_data", false));
        assertTrue(TheApp.cardsData.has("0000") && TheApp.cardsData.has("1735700000102"));

        // Position 0, the "0000" entry, starts AI generation with orientation "p" for the portrait
        // tab.
        grid.performItemClick(null, 0, 0);
        Intent ai = shadowOf(activity).getNextStartedActivity();
        assertEquals(AIGenerateActivity.class.getName(), ai.getComponent().getClassName());
        assertEquals("birthday", ai.getStringExtra("extra_image_category"));
        assertEquals("p", ai.getStringExtra("extra_image_orientation"));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_saved).isVisible()); // no saved cards yet
        assertFalse(toolbar.getMenu().findItem(R.id.action_drafts).isVisible());
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(activity).clickMenuItem(R.id.action_ai_generate);
        assertEquals("l", shadowOf(activity).getNextStartedActivity().getStringExtra("extra_image_orientation"));
        shadowOf(activity).clickMenuItem(R.id.action_public_gallery);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardsGalleryActivityPublic.class.getName(), gallery.getComponent().getClassName());
        assertEquals("birthday", gallery.getStringExtra("extra_card_theme_id"));
    }

    @Test
    public void bannerIsAskedForOnlyWithAdsOn() {
        View banner = startGallery().findViewById(R.id.ad_view);
        assertNotNull(ReflectionHelpers.getField(banner, "listener"));
        assertEquals(View.GONE, banner.getVisibility()); // the stand-in has no ad to show

        TheApp.getPrefs().putBoolean("pref_show_ads", false);
        banner = startGallery().findViewById(R.id.ad_view);
        assertNull(ReflectionHelpers.getField(banner, "listener"));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void adminRemovesACardFromTheCategoryIndexAndOpensTheServerPages() throws Exception {
        // The admin level loads asynchronously. The test waits for level 2 before starting the
        // gallery so that the grid is built long-clickable.
        TheApp.getDataStore().loadAdminLevel("admin@example.com");
        idleUntil(() -> TheApp.getDataStore().getAdminLevel() == 2);
        CardsGalleryActivity activity = startWithServerCards();
        assertTrue(grid(activity, 0).isLongClickable());
        Fragment fragment = fragment(activity, 0);

        // The second argument of contextItem is the grid position acted on. Position 1 is the
        // first served card, which is the id removed below.
        fragment.onContextItemSelected(contextItem(R.id.menu_remove_card, 1));
        confirm();
        // Removing a card rewrites the portrait category index. The id must leave both its "ids"
        // array and its "data" object.
        File index = new File(StandIns.dir(), "storage/your-project-id.appspot.com/CardInfo/birthday_p.json");
        idleUntil(() -> !read(index).contains("1735700000101"));
        JSONObject rewritten = new JSONObject(read(index));
        assertEquals("[\"1735700000102\"]", rewritten.getJSONArray("ids").toString());
        assertFalse(rewritten.getJSONObject("data").has("1735700000101"));
        File feed = new File(StandIns.dir(), "web/cards/cards_p_birthday.json");
        idleUntil(() -> !read(feed).contains("1735700000101")); // the reload call took the new index
        assertEquals("Card removed", ShadowToast.getTextOfLatestToast());

        // Position 2 is the second served card. The add page's URL carries category, orientation
        // and card id as query parameters.
        fragment.onContextItemSelected(contextItem(R.id.menu_add_card, 2));
        confirm();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals("Adding Card", add.getStringExtra("web_title"));
        assertTrue(add.getStringExtra("web_url").endsWith("?category=birthday&orientation=p&cardid=1735700000102"));

        // The delete page intent is then opened for real: HtmlInfoActivity takes its title from
        // the intent and loads web_url into its WebView.
        fragment.onContextItemSelected(contextItem(R.id.menu_delete_card, 2));
        confirm();
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://127.0.0.1:8931/delete_card.php?cardid=1735700000102", delete.getStringExtra("web_url"));
        HtmlInfoActivity page = Robolectric.buildActivity(HtmlInfoActivity.class, delete).setup().get();
        assertEquals("Deleting Card", page.getTitle().toString());
        assertEquals(delete.getStringExtra("web_url"), shadowOf(webView(page)).getLastLoadedUrl());

        // The user leaves the gallery before the removal is written.
        fragment.onContextItemSelected(contextItem(R.id.menu_remove_card, 2));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The fragment is removed right after the click, with no idling in between, yet the index
        // must still lose the id. The write therefore cannot depend on the fragment staying
        // attached.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        idleUntil(() -> !read(index).contains("1735700000102"));
    }

    /**
     * Waits only for the portrait tab to show the served ids before returning the activity.
     */
    private static CardsGalleryActivity startWithServerCards() {
        CardsGalleryActivity activity = startGallery();
        idleUntil(() -> ids(activity, 0).equals(SERVER_P));
        return activity;
    }

    /**
     * The tab's grid is then read from this fragment's view, which is null until the pager has
     * created that view.
     */
    private static Fragment fragment(CardsGalleryActivity activity, int tab) {
        return ((ThemeTabsAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getItem(tab);
    }

    private static GridView grid(CardsGalleryActivity activity, int tab) {
        return fragment(activity, tab).getView().findViewById(R.id.cards_grid);
    }

    private static List<String> ids(CardsGalleryActivity activity, int tab) {
        return AppTests.ids(grid(activity, tab));
    }

    /**
     * Collects the text of every TextView under the view, depth-first in child order. Views that
     * are neither TextView nor ViewGroup add nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Presses the positive button of the most recently shown dialog, then calls AppTests.idle(1)
     * so the confirmed action can run.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
    }

    /**
     * Relies on the WebView being the first child of the activity's content view; the cast fails
     * otherwise.
     */
    private static WebView webView(HtmlInfoActivity page) {
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }
}
