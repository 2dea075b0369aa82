/*
 * Drives AIGenerateActivity against AiServer: choose a colour and keywords, generate a picture,
 * and save it as a card background opened in BradeTraSliderActivity. Pictures land in the StandIns
 * folder under ai/ plus the stored email, so the tests read that folder to see what the server
 * kept. Without an email preference the generate button first starts SignInActivity for a result,
 * and without Play Services it shows the sign-in failure toast instead.
 */
package bys.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.AppTests.idleUntil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import bys.R;
import bys.app.TheApp;

import com.google.android.gms.common.ConnectionResult;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AiServer;
import standin.ShadowGoogleApiAvailability;
import standin.SignInActivity;
import standin.StandIns;

import testing.AppTests;

@RunWith(RobolectricTestRunner.class)
public class AIGenerateActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshStandIns() throws Exception {
        // Each test gets a fresh folder and a running AiServer before the activity starts.
        AppTests.freshFolder(tmp);
        AiServer.start();
    }

    @Test
    public void generatesThePictureOfTheColourAndSavesItAsTheCardBackground() throws Exception {
        // With an email set, generating needs no sign-in and pictures go to the folder named by
        // it.
        TheApp.getPrefs().putString("pref_user_email", "ann");
        AIGenerateActivity activity = start();

        generate(activity, "Red");
        assertEquals(Color.RED, shownPixel(activity));
        // The first picture is remembered so that its later deletion can be checked.
        File red = new File(StandIns.dir(), "ai/ann").listFiles()[0];
        generate(activity, "Blue");
        assertEquals(Color.BLUE, shownPixel(activity));

        // Saving keeps the last picture, blue here, and opens the viewer with the one card 0000
        // stored in TheApp.cardsData; orientation p arrives as 1.
        activity.findViewById(R.id.save_button).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(BradeTraSliderActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(6, viewer.getIntExtra("opened_from", 0));
        assertEquals("birthday", viewer.getStringExtra("card_theme_id"));
        assertEquals(1, viewer.getIntExtra("card_orientation", 0));
        String blue = viewer.getStringExtra("card_bck_url");
        // The background URL is a file Uri of the picture kept on the device.
        assertTrue(new File(Uri.parse(blue).getPath()).exists());
        assertEquals("[\"0000\"]", viewer.getStringExtra("cards_ids"));
        JSONObject card = TheApp.cardsData.getJSONObject("0000");
        assertEquals(blue, card.getString("bckimageurl"));
        // The first fancy text is drawn in the chosen colour.
        assertEquals(Color.BLUE, card.getJSONArray("FancyTexts").getJSONObject(0).getInt("intFontColor"));

        // the picture not kept goes back to the server, which deletes it
        idleUntil(() -> !red.exists());
        // Only the kept picture is left in the folder.
        assertEquals(1, new File(StandIns.dir(), "ai/ann").list().length);
    }

    @Test
    public void signsInFirstWhenThereIsNoEmailThenGenerates() throws Exception {
        AIGenerateActivity activity = start();
        activity.findViewById(R.id.generate_button).performClick();
        // With no email preference, tapping generate starts SignInActivity for a result instead of
        // generating.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());

        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(SignInActivity.EXTRA_NAME, "Ann").putExtra(SignInActivity.EXTRA_EMAIL, "ann@example.org"));
        // The stored email drops the dot of the returned one, and the picture folder is named by
        // that stored form.
        assertEquals("ann@exampleorg", TheApp.getPrefs().getString("pref_user_email", ""));
        assertEquals("Ann", TheApp.getPrefs().getString("pref_user_name", ""));
        // Generation resumes by itself after sign-in; an enabled save button marks the picture as
        // arrived.
        idleUntil(() -> activity.findViewById(R.id.save_button).isEnabled());
        assertEquals(1, new File(StandIns.dir(), "ai/ann@exampleorg").list().length);
    }

    @Test
    public void withoutPlayServicesATapOnGenerateSaysSignInFailed() {
        // The availability is a static field, so the finally block restores SUCCESS for later
        // tests.
        ShadowGoogleApiAvailability.availability = ConnectionResult.SERVICE_MISSING;
        try {
            AIGenerateActivity activity = start();
            tap(activity.findViewById(R.id.generate_button));
            assertEquals(activity.getString(R.string.signInFailed), ShadowToast.getTextOfLatestToast());
            // No sign-in activity is started after the failure.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        } finally {
            ShadowGoogleApiAvailability.availability = ConnectionResult.SUCCESS;
        }
    }

    /** A finger's tap at the centre of the view, sent to the window. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates of the view's top-left corner, moved to its centre.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down 50 ms later at the same point, then five idle steps let
        // the click run.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppTests.idle(5);
    }

    private static AIGenerateActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AIGenerateActivity.class)
                .putExtra("extra_image_category", "birthday")
                .putExtra("extra_image_orientation", "p");
        return Robolectric.buildActivity(AIGenerateActivity.class, intent).setup().get();
    }

    /** Picks the colour in the grid, types keywords, generates and waits for the picture. */
    private static void generate(AIGenerateActivity activity, String colour) {
        GridView colours = activity.findViewById(R.id.color_grid);
        activity.findViewById(R.id.color_button).performClick();
        assertEquals(View.VISIBLE, colours.getVisibility());
        int position = 0;
        // Scans the adapter for the colour's hex string, since its items are strings such as
        // #FF0000.
        while (!((String) colours.getAdapter().getItem(position)).equals(hex(colour))) {
            position++;
        }
        colours.performItemClick(null, position, position);
        assertEquals(View.GONE, colours.getVisibility());
        ((EditText) activity.findViewById(R.id.keywords_field)).setText("roses");
        View save = activity.findViewById(R.id.save_button);
        // Disabling save first lets its re-enabling signal that the new picture has arrived.
        save.setEnabled(false);
        activity.findViewById(R.id.generate_button).performClick();
        idleUntil(save::isEnabled);
    }

    private static String hex(String colour) {
        // Any colour other than Red maps to the blue hex.
        return colour.equals("Red") ? "#FF0000" : "#0000FF";
    }

    private static int shownPixel(AIGenerateActivity activity) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_view)).getDrawable()).getBitmap();
        // Samples the centre pixel of the shown bitmap, which the tests compare with the chosen
        // colour.
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }
}
