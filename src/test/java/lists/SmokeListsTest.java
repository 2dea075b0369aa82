package lists;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import app.cards2.CardDataStore;
import bys.R;
import bys.activities.BackgroundChooserActivity;
import bys.activities.CannedTextChooserActivity;
import bys.activities.ClipartChooserActivity;
import bys.app.TheApp;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIns;
import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class SmokeListsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void fresh() throws Exception {
        StandIns.reset(tmp.newFolder("standins"));
        WebServer.start();
        ReflectionHelpers.setStaticField(CardDataStore.class, "instance", null);
        ReflectionHelpers.setStaticField(TheApp.class, "cardDataSource", null);
    }

    @Test
    public void choosers() {
        BackgroundChooserActivity b = Robolectric.buildActivity(BackgroundChooserActivity.class,
                new Intent().putExtra("card_orientation_type", 1).putExtra("card_theme_id", "birthday")).setup().get();
        GridView g = b.findViewById(R.id.background_grid);
        idleUntil(() -> g.getAdapter().getCount() > 0);
        System.out.println("BCA count " + g.getAdapter().getCount());
        ClipartChooserActivity c = Robolectric.buildActivity(ClipartChooserActivity.class,
                new Intent().putExtra("card_orientation_type", 1).putExtra("clp_theme_id", "birthday")).setup().get();
        GridView g2 = c.findViewById(R.id.clipart_grid);
        idleUntil(() -> g2.getAdapter().getCount() > 0);
        System.out.println("CCA count " + g2.getAdapter().getCount());
        CannedTextChooserActivity t = Robolectric.buildActivity(CannedTextChooserActivity.class,
                new Intent().putExtra("card_theme_id", "birthday")).setup().get();
        GridView g3 = t.findViewById(R.id.grid_view);
        idleUntil(() -> g3.getAdapter().getCount() > 0);
        System.out.println("CTA count " + g3.getAdapter().getCount());
    }

    static void idle(int times) {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            idle(1);
        }
    }
}
