/*
 * Robolectric tests for MainActivity's theme grid. The grid first shows assets/themes.js and then
 * the server's themes.json, both in the order inDateOrder computes. The tests also cover search
 * narrowing with bold highlights, the gallery intent a tap starts, and the posting of stored
 * keyword counts. inDateOrder recomputes the expected order from today's date, so expectations
 * follow the clock rather than a fixed list.
 */
package bys.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.AppTests.idle;
import static testing.AppTests.idleUntil;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.cards2.KeywordStore;

import bys.R;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandIns;

import testing.AppTests;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshStandIns() throws Exception {
        AppTests.freshStandIns(tmp);
    }

    @Test
    public void startShowsTheAssetThemesThenTheServersInDateOrder() throws Exception {
        // Only create has run, yet the grid already lists the asset themes. The server list
        // arrives only after start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        GridView grid = grid(controller.get());
        assertEquals(inDateOrder(themes(asset("themes.js"))), titles(grid));

        controller.start().resume().visible();
        JSONArray served = themes(new File(StandIns.dir(), "web/themes.json"));
        idleUntil(() -> grid.getAdapter().getCount() == served.length());
        assertEquals(inDateOrder(served), titles(grid));
    }

    @Test
    public void earlyJanuaryThemesSeenLateInTheYearComeAfterDecembersOnes() throws Exception {
        File file = new File(StandIns.dir(), "web/themes.json");
        // Replaces the server list with three copies of entry 2 that differ only in title and
        // date. Two dates fall late in December and one early in January, so the order depends on
        // the year-wrap rule in inDateOrder.
        JSONObject index = AppTests.json(file);
        JSONArray served = new JSONArray();
        for (String[] theme : new String[][] {{"Epiphany", "2025-01-06"}, {"Year's End", "2025-12-31"}, {"Midwinter", "2025-12-21"}}) {
            served.put(new JSONObject(index.getJSONArray("data").getJSONObject(2).toString()).put("title", theme[0]).put("date", theme[1]));
        }
        Files.writeString(file.toPath(), index.put("data", served).toString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = grid(activity);
        idleUntil(() -> grid.getAdapter().getCount() == served.length());
        assertEquals(inDateOrder(served), titles(grid));
    }

    @Test
    public void searchNarrowsTheListAndHighlightsTheMatches() {
        MainActivity activity = startWithServerThemes();
        GridView grid = grid(activity);
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();

        // "year" leaves one theme. Title and tags each carry exactly one bold span over the
        // matched text, and that span keeps the text's own case ("Year" versus "year").
        search.setQuery("year", false);
        assertEquals(List.of("New Year"), titles(grid));
        View item = grid.getAdapter().getView(0, null, grid);
        assertBold(item.findViewById(R.id.theme_title), "Year");
        TextView tags = item.findViewById(R.id.theme_tags);
        assertEquals(View.VISIBLE, tags.getVisibility());
        assertBold(tags, "year");

        search.setQuery("", false);
        assertEquals(8, grid.getAdapter().getCount());
    }

    @Test
    public void tapStartsTheGalleryWithTheThemeIdAndTitle() {
        MainActivity activity = startWithServerThemes();
        GridView grid = grid(activity);
        // The position is looked up by title because the order changes with today's date.
        int position = titles(grid).indexOf("Halloween");

        grid.performItemClick(null, position, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardsGalleryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("halloween", started.getStringExtra("extra_card_theme_id"));
        assertEquals("Halloween", started.getStringExtra("extra_card_theme_title"));
    }

    @Test
    public void tapPostsTheKeywordCountsFromTenEntriesAndResetsThemOnTheAnswer() throws Exception {
        MainActivity activity = startWithServerThemes();
        GridView grid = grid(activity);
        KeywordStore store = new KeywordStore(activity);
        // Nine "bck" entries with "sea" counts from 1 to 9. A tap with only these stored posts
        // nothing and keeps them.
        for (int i = 0; i < 9; i++) {
            store.mergeKeywordCounts("bck", "theme" + i, new JSONObject().put("sea", i + 1));
        }
        SharedPreferences prefs = AppTests.prefsFile();
        File posts = new File(StandIns.dir(), "web/keywords");

        grid.performItemClick(null, 0, 0);
        idle(20);
        assertFalse(posts.exists());
        assertEquals(9, new JSONObject(prefs.getString("pref_keyword_sroew_bck", "")).length());

        // One "clp" entry brings the stored entries to ten. The next tap posts one file whose
        // single body object holds both kinds plus keys "t", "l" and "c". After the answer, both
        // preferences are reset to "{}".
        store.mergeKeywordCounts("clp", "birthday", new JSONObject().put("cake", 2));
        grid.performItemClick(null, 0, 0);
        idleUntil(() -> "{}".equals(prefs.getString("pref_keyword_sroew_bck", "")));
        File[] files = posts.listFiles();
        assertEquals(1, files.length);
        JSONObject body = new JSONArray(AppTests.read(files[0])).getJSONObject(0);
        assertEquals(9, body.getJSONObject("bck").length());
        assertEquals(9, body.getJSONObject("bck").getJSONObject("theme8").getInt("sea"));
        assertEquals(2, body.getJSONObject("clp").getJSONObject("birthday").getInt("cake"));
        assertTrue(body.has("t") && body.has("l") && body.has("c"));
        assertEquals("{}", prefs.getString("pref_keyword_sroew_clp", ""));
    }

    private MainActivity startWithServerThemes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = grid(activity);
        // 8 is the number of themes in the server list.
        idleUntil(() -> grid.getAdapter().getCount() == 8);
        return activity;
    }

    /** Themes due within the next days first, then the undated ones, then the rest, each by its next date. */
    private static List<String> inDateOrder(JSONArray themes) throws Exception {
        LocalDate today = LocalDate.now();
        List<JSONObject> soon = new ArrayList<>();
        List<JSONObject> undated = new ArrayList<>();
        List<JSONObject> later = new ArrayList<>();
        for (int i = 0; i < themes.length(); i++) {
            JSONObject theme = themes.getJSONObject(i);
            LocalDate date = LocalDate.parse(theme.getString("date"));
            // Year 1970 marks an undated theme. These form the middle group in input order and get
            // no "next" date.
            if (date.getYear() == 1970) {
                undated.add(theme);
                continue;
            }
            // days counts from today to this year's date and is negative once the date has passed.
            LocalDate thisYear = date.withYear(today.getYear());
            long days = ChronoUnit.DAYS.between(today, thisYear);
            // A date in the first nine days of the year, seen after day 256, counts toward next
            // year. For example, today on day 360 and a theme on day 3 of a 365-day year: days
            // goes from -357 to 8, so the theme is soon.
            if (date.getDayOfYear() < 10 && today.getDayOfYear() > 256) {
                days += today.lengthOfYear();
                thisYear = thisYear.plusYears(1);
            }
            // dur defaults to 0. A theme is soon from dur - 1 days past its date up to 11 days
            // ahead; with dur 3, days from -2 to 11. Anything earlier moves its next date to the
            // following year.
            int dur = theme.optInt("dur");
            theme.put("next", (days < 1 - dur ? thisYear.plusYears(1) : thisYear).toString());
            if (days >= 1 - dur && days <= 11) {
                soon.add(theme);
            } else {
                later.add(theme);
            }
        }
        // ISO date strings sort in date order. The sort is stable, so ties keep input order.
        soon.sort(Comparator.comparing(t -> t.optString("next")));
        later.sort(Comparator.comparing(t -> t.optString("next")));
        List<String> titles = new ArrayList<>();
        for (List<JSONObject> group : List.of(soon, undated, later)) {
            for (JSONObject theme : group) {
                titles.add(theme.getString("title"));
            }
        }
        return titles;
    }

    private static GridView grid(MainActivity activity) {
        // The fragment's root view is the GridView itself. It is found through the platform
        // fragment manager, not the support one.
        return (GridView) activity.getFragmentManager().findFragmentById(R.id.theme_list_fragment).getView();
    }

    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Builds each cell fresh from the adapter, so titles match what the adapter would show
            // at that position.
            TextView title = grid.getAdapter().getView(i, null, grid).findViewById(R.id.theme_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /**
     * Requires exactly one StyleSpan, set to bold, covering exactly the given text.
     */
    private static void assertBold(TextView view, String part) {
        Spanned text = (Spanned) view.getText();
        StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals(part, text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
    }

    private static JSONArray themes(File file) throws Exception {
        return AppTests.json(file).getJSONArray("data");
    }

    private static File asset(String name) {
        // A path relative to the working directory, so tests must run from the module's root
        // folder.
        return new File("src/main/assets", name);
    }
}
