/*
 * Helpers the app's Robolectric tests call to reset shared state, drive the main looper and read
 * what the app wrote. Resetting comes first: freshStandIns does everything freshFolder does, then
 * starts the web server and clears two statics. Screens are built next (startGallery,
 * openFromGallery), and waits go through idleUntil, whose rounds run posted main-thread work and
 * then pause briefly for other threads. File and preference reads hit storage each time, so they
 * see the app's latest writes, and the view helpers walk the card page's canvas children in child
 * order.
 */
package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.bradetra.BradeTraFragment;
import app.cards2.CardDataStore;
import app.themes.TemplateGridAdapter;

import bys.R;
import bys.activities.BradeTraSliderActivity;
import bys.activities.CardsGalleryActivity;
import bys.app.TheApp;
import bys.customviews.ftextview.FEditText;

import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntPredicate;

import org.json.JSONObject;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIns;
import standin.WebServer;

/** What the app's tests share: fresh stand-ins, waits on the main looper, stand-in files and the screens a card is opened through. */
public final class AppTests {
    private AppTests() {
    }

    /** Starts the stand-ins from a fresh copy of their seed in a folder of tmp. */
    public static void freshFolder(TemporaryFolder tmp) throws IOException {
        // TemporaryFolder.newFolder throws IOException if "standins" already exists, so this works
        // once per TemporaryFolder.
        StandIns.reset(tmp.newFolder("standins"));
    }

    /** A fresh stand-in folder, the web server up, and no singleton left holding the last test's server settings or database. */
    public static void freshStandIns(TemporaryFolder tmp) throws IOException {
        freshFolder(tmp);
        WebServer.start();
        // Statics are set by name through reflection, so renaming instance or cardDataSource
        // breaks these lines only when they run, not at compile time.
        ReflectionHelpers.setStaticField(CardDataStore.class, "instance", null);
        dropCardDataSource();
    }

    public static void dropCardDataSource() {
        // Clears only TheApp's cardDataSource; CardDataStore's instance is left as it is.
        ReflectionHelpers.setStaticField(TheApp.class, "cardDataSource", null);
    }

    /**
     * Each round runs the main looper's due messages, then sleeps 10 ms of real time so work on
     * other threads can finish and post back; zero or fewer times does nothing. An interrupt is
     * rethrown unchecked.
     */
    public static void idle(int times) {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void idleUntil(BooleanSupplier done) {
        // The condition is tested before each round, so one already true returns with no idling;
        // after 1000 rounds i reaches 1000 and the assert fails with "timed out", after about 10 s
        // of sleeps.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            idle(1);
        }
    }

    public static String read(File file) {
        try {
            // IOException is rethrown unchecked, so callers, including lambdas passed to
            // idleUntil, need no throws clause.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static JSONObject json(File file) {
        try {
            // The file must hold one JSON object; a parse error, or a top-level array, is rethrown
            // as RuntimeException.
            return new JSONObject(read(file));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The database stand-in's file. */
    public static JSONObject database() {
        // Read anew from disk on every call, so it shows writes made since the last read.
        return json(new File(StandIns.dir(), "database.json"));
    }

    /** The app's own preferences file. */
    public static SharedPreferences prefsFile() {
        Context app = RuntimeEnvironment.getApplication();
        // The same Context and file-name resource on every call, so every call opens the same
        // preferences file.
        return app.getSharedPreferences(app.getString(R.string.preferencesFileName), Context.MODE_PRIVATE);
    }

    /** Gives user this admin level in the database and waits until the app has loaded it. */
    public static void adminLevel(String user, long level) {
        // The value is written as a map with the single key "level". If user already had this
        // level, the wait below can end at once, before loadAdminLevel has finished; if the level
        // never arrives, idleUntil fails with "timed out".
        FirebaseDatabase.getInstance().getReference().child("Admins").child(user)
                .setValue(Collections.singletonMap("level", level));
        TheApp.getAdminTool().loadAdminLevel(user);
        idleUntil(() -> TheApp.getAdminTool().getAdminLevel() == level);
    }

    /** The first view of this type under root, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Pre-order: root itself is checked first, then each child's whole subtree before the next
        // sibling; null when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A context-menu item for the row at position of an adapter view. */
    public static RoboMenuItem contextItem(int id, int position) {
        // The info has a null target view and id 0, so code that reads only the position gets the
        // row, while code using targetView gets null.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** The card ids a template grid lists, in order. */
    public static List<String> ids(GridView grid) {
        // Throws ClassCastException if the grid's adapter is not a TemplateGridAdapter; an empty
        // adapter gives an empty list.
        TemplateGridAdapter adapter = (TemplateGridAdapter) grid.getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getIdAt(i));
        }
        return ids;
    }

    /** The birthday theme's card gallery, as the theme list starts it. */
    public static CardsGalleryActivity startGallery() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardsGalleryActivity.class)
                .putExtra("extra_card_theme_id", "birthday")
                .putExtra("extra_card_theme_title", "Birthday");
        // setup() takes the activity through create, start, post-create, resume and visible before
        // returning it.
        return Robolectric.buildActivity(CardsGalleryActivity.class, intent).setup().get();
    }

    /** Taps the second of the gallery's three portrait cards and opens the viewer it starts, once its page has layers as wanted. */
    public static BradeTraSliderActivity openFromGallery(IntPredicate layers) {
        Activity gallery = startGallery();
        // Guards the grid and its adapter being null, then waits for exactly three items, so a
        // gallery listing more or fewer cards times out here.
        idleUntil(() -> {
            GridView grid = gallery.findViewById(R.id.cards_grid);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == 3;
        });
        ((GridView) gallery.findViewById(R.id.cards_grid)).performItemClick(null, 1, 0);
        // Robolectric does not start the viewer on the click; it records the intent, and this
        // takes it so the viewer can be built from it.
        Intent open = shadowOf(gallery).getNextStartedActivity();
        BradeTraSliderActivity slider = Robolectric.buildActivity(BradeTraSliderActivity.class, open).setup().get();
        // Both a shown page and the layer test must hold; the layer test gets the canvas's direct
        // child count.
        idleUntil(() -> shownPage(slider) != null && layers.test(canvas(shownPage(slider)).getChildCount()));
        return slider;
    }

    public static BradeTraFragment shownPage(BradeTraSliderActivity slider) {
        for (Fragment f : slider.getSupportFragmentManager().getFragments()) {
            // A page counts only when its user-visible hint is set and its view exists; until then
            // null is returned, which the wait in openFromGallery relies on.
            if (f instanceof BradeTraFragment && f.getUserVisibleHint() && f.getView() != null) {
                return (BradeTraFragment) f;
            }
        }
        return null;
    }

    public static RelativeLayout canvas(BradeTraFragment page) {
        // page.getView() must be non-null, as shownPage ensures; otherwise this throws
        // NullPointerException.
        return page.getView().findViewById(R.id.rlClipartCanvas);
    }

    /** The value of each layer of this type on the card page, in layer order. */
    public static <T extends View> List<String> layers(BradeTraFragment page, Class<T> type, Function<T, String> value) {
        // Only direct children of the canvas are visited, so a matching view nested deeper is not
        // listed.
        List<String> values = new ArrayList<>();
        RelativeLayout canvas = canvas(page);
        for (int i = 0; i < canvas.getChildCount(); i++) {
            if (type.isInstance(canvas.getChildAt(i))) {
                values.add(value.apply(type.cast(canvas.getChildAt(i))));
            }
        }
        return values;
    }

    public static List<String> texts(BradeTraFragment page) {
        // Each FEditText's text via getText, in canvas child order.
        return layers(page, FEditText.class, FEditText::getText);
    }
}
