/*
 * Boots MainActivity with WebServer and AiServer already running, so its first load can reach
 * them, then waits in two phases for the theme grid to fill. The first wait ends as soon as the
 * adapter's count moves off its initial value; the second always idles 50 steps so server icons
 * can arrive before drawing. The decor view is then rendered to a PNG and each grid child's title
 * and date are printed.
 */
import static testing.AppTests.idle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import bys.R;
import bys.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.AiServer;
import standin.StandIns;
import standin.WebServer;

/**
 * Starts the app: the stand-ins, then MainActivity under Robolectric on a phone-sized screen.
 * Writes a screenshot to <build folder>/screenshots/main.png and prints the theme titles on screen.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("stand-in folder: " + StandIns.dir());
        WebServer.start();
        AiServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) activity.getFragmentManager().findFragmentById(R.id.theme_list_fragment).getView();
        // Count before the server's list arrives; any change in it marks the list as loaded.
        int first = grid.getAdapter().getCount();
        // Gives up after 300 one-step idles, so a server that never answers still lets the test
        // reach the screenshot.
        for (int i = 0; i < 300 && grid.getAdapter().getCount() == first; i++) {
            idle(1); // until the server's list is in
        }
        for (int i = 0; i < 50; i++) {
            idle(1); // the icons that come from the server
        }

        View root = activity.getWindow().getDecorView();
        // Sized from the decor view as laid out under the @Config screen qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The buildDir system property sets the root folder; without it the file goes under
        // target.
        File png = new File(System.getProperty("buildDir", "target"), "screenshots/main.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        System.out.println("themes on screen:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = grid.getChildAt(i).findViewById(R.id.theme_title);
            TextView date = grid.getChildAt(i).findViewById(R.id.theme_date);
            // The date is appended in parentheses only when its view is visible.
            System.out.println("  " + title.getText() + (date.getVisibility() == View.VISIBLE ? " (" + date.getText() + ")" : ""));
        }
    }
}
