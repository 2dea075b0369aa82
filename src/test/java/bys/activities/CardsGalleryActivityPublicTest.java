/*
 * Checks the public cards gallery for one theme. Once the server settings are loaded,
 * CardsGalleryActivityPublic groups the theme's cards by background into style tabs of grids. Each
 * cell shows its group's size and a thumbnail, and a tap starts BradeTraSliderActivity with every
 * card of that group. The test also covers tapping after a search, and leaving before the group's
 * cards arrive, which must start nothing. The helpers at the end reach each tab's grid through the
 * ViewPager's StyleTabsAdapter.
 */
package bys.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.AppTests.ids;
import static testing.AppTests.idle;
import static testing.AppTests.idleUntil;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.cards2.CardDataStore;
import app.themes.StyleTabsAdapter;

import bys.R;
import bys.app.TheApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.AppTests;

@RunWith(RobolectricTestRunner.class)
public class CardsGalleryActivityPublicTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshStandIns() throws Exception {
        AppTests.freshStandIns(tmp);
    }

    @Test
    public void listsTheThemesGroupsAndATapOpensEveryCardOfTheGroup() throws Exception {
        // The server settings are in, as after the theme gallery that leads here.
        CardDataStore store = CardDataStore.getInstance(RuntimeEnvironment.getApplication());
        // A no-op listener is set before load(). Card part 5 turning non-empty is the sign that
        // the settings the gallery needs have arrived.
        store.setListener(() -> { });
        store.load();
        idleUntil(() -> !store.getCardPart(5).isEmpty());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardsGalleryActivityPublic.class)
                .putExtra("extra_card_theme_id", "birthday");
        CardsGalleryActivityPublic activity = Robolectric.buildActivity(CardsGalleryActivityPublic.class, intent).setup().get();

        // Tab 0 lists the background groups with the most cards first, which is why bday_bg1, with
        // two cards, comes before bday_bg2. Tab 1 holds bday_bg3 alone.
        GridView grid = grid(activity, 0);
        idleUntil(() -> grid.getAdapter() != null);
        assertEquals(List.of("bday_bg1", "bday_bg2"), ids(grid)); // the bigger group first
        idleUntil(() -> grid(activity, 1).getAdapter() != null);
        assertEquals(List.of("bday_bg3"), ids(grid(activity, 1)));
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("2", AppTests.find(cell.findViewById(R.id.fancy_text), TextView.class).getText().toString()); // the group's count
        ImageView thumbnail = cell.findViewById(R.id.background_image);
        // The cell's scale type changes to FIT_XY only once its thumbnail has loaded, so the wait
        // ends on that switch.
        idleUntil(() -> thumbnail.getScaleType() == ImageView.ScaleType.FIT_XY); // loaded from bckthumb

        assertEquals(List.of("1575158400001", "1575158400002"), openedCards(activity, grid, 0));

        // After a search, a tap opens the group of the cell that was tapped.
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Query "2" narrows the grid to "0000" and bday_bg1, so the tap at position 1 must still
        // open bday_bg1's two cards.
        search.setQuery("2", false);
        assertEquals(List.of("0000", "bday_bg1"), ids(grid));
        assertEquals(List.of("1575158400001", "1575158400002"), openedCards(activity, grid, 1));

        // The user leaves the gallery before the group's cards arrive: no viewer, no crash.
        grid.performItemClick(null, 1, 0);
        // Removing tab 0's fragment right after the tap simulates leaving. Twenty idle rounds then
        // give any late load the chance to start the viewer.
        activity.getSupportFragmentManager().beginTransaction().remove(tabs(activity).getItem(0)).commitNow();
        idle(20);
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    /** Taps the cell at position and returns the ids of the cards the viewer is started with, all of them with the cell's background. */
    private static List<String> openedCards(CardsGalleryActivityPublic activity, GridView grid, int position) throws Exception {
        // The group id is read before the tap. After waiting for the viewer intent, every id after
        // the leading "0000" must name a card whose bckimageid is that group. The ids are sorted
        // because their order is not asserted.
        String group = ids(grid).get(position);
        grid.performItemClick(null, position, 0);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(BradeTraSliderActivity.class.getName(), viewer.getComponent().getClassName());
        // opened_from 5 is the value the viewer receives when it is started from this gallery.
        assertEquals(5, viewer.getIntExtra("opened_from", 0));
        JSONArray ids = new JSONArray(viewer.getStringExtra("cards_ids"));
        assertEquals("0000", ids.getString(0)); // dropped by the viewer, with the index lowered to 0
        assertEquals(1, viewer.getIntExtra("card_index", 0));
        List<String> cards = new ArrayList<>();
        for (int i = 1; i < ids.length(); i++) {
            cards.add(ids.getString(i));
            assertEquals(group, TheApp.cardsData.getJSONObject(ids.getString(i)).getString("bckimageid"));
        }
        cards.sort(null);
        return cards;
    }

    private static GridView grid(CardsGalleryActivityPublic activity, int tab) {
        // A tab's grid is found inside the view of the fragment that the adapter returns for that
        // position.
        return tabs(activity).getItem(tab).getView().findViewById(R.id.cards_grid);
    }

    private static StyleTabsAdapter tabs(CardsGalleryActivityPublic activity) {
        // The ViewPager's adapter is a StyleTabsAdapter, which hands out the tab fragments that
        // grid() and the leave-before-load step use.
        return (StyleTabsAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter();
    }
}
