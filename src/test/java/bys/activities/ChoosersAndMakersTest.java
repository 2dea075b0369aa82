/*
 * Robolectric tests for the choosers and makers a card page opens: backgrounds, cliparts, canned
 * texts, the clipart and background makers, admin delete pages, and cropping a picture found by
 * web search. Most tests open a card from the gallery in BradeTraSliderActivity and pick an entry
 * from the page's popup menu. They then build, with `started`, the activity the slider started for
 * a result, and deliver its result back with returnTo. `started` keeps the started intent in a
 * static field that returnTo reuses, so each returnTo must follow the `started` call for the same
 * activity. The effect is checked in the card JSON that the page's buildCardData produces.
 */
package bys.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.AppTests.adminLevel;
import static testing.AppTests.contextItem;
import static testing.AppTests.find;
import static testing.AppTests.idle;
import static testing.AppTests.idleUntil;
import static testing.AppTests.shownPage;
import static testing.AppTests.texts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.bradetra.BradeTraFragment;
import bys.R;
import bys.app.TheApp;
import bys.customviews.imageclipperview.ImageClipperView;
import standin.CropActivity;
import standin.StandIns;

import testing.AppTests;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Native graphics give bitmaps real pixels, which the colour and mask checks below read. The fixed
 * qualifiers keep screen size and density the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class ChoosersAndMakersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshStandIns() throws Exception {
        AppTests.freshStandIns(tmp);
        // Reports external storage as mounted before each test. pickPhoto writes its photo into
        // the activity's external pictures folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void pickingABackgroundAClipartAndACannedTextPutsEachOnTheCard() throws Exception {
        BradeTraSliderActivity slider = openFromGallery();
        BradeTraFragment page = shownPage(slider);

        // Request codes used: background chooser 0, clipart chooser 1, canned texts 2, photo
        // picker 2404. A picked background returns its image_id, which the card then stores under
        // bckimageid.
        Activity backgrounds = startChooser(slider, page, R.id.menu_background, 0);
        GridView grid = backgrounds.findViewById(R.id.background_grid);
        idleUntil(() -> grid.getAdapter().getCount() > 0);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        String background = shadowOf(backgrounds).getResultIntent().getStringExtra("image_id");
        returnTo(slider, backgrounds);
        assertEquals(background, card(page).getString("bckimageid"));

        Activity cliparts = startChooser(slider, page, R.id.menu_clipart, 1);
        GridView clips = cliparts.findViewById(R.id.clipart_grid);
        idleUntil(() -> clips.getAdapter().getCount() > 0);
        clips.performItemClick(clips.getAdapter().getView(1, null, clips), 1, 0);
        String clipart = shadowOf(cliparts).getResultIntent().getStringExtra("image_id");
        returnTo(slider, cliparts);
        // A picked clipart is appended, so it is the last id in the page's clipart list.
        List<?> clipartIds = page.getClipartIds();
        assertEquals(clipart, clipartIds.get(clipartIds.size() - 1));

        Activity texts = startChooser(slider, page, R.id.menu_canned_text_sub, 2);
        // btn_closing switches the list to closings. Row 3 then returns text type 2, and its text
        // appears on the page.
        texts.findViewById(R.id.btn_closing).performClick();
        GridView rows = texts.findViewById(R.id.grid_view);
        rows.performItemClick(null, 3, 0);
        assertEquals(2, shadowOf(texts).getResultIntent().getIntExtra("ExtraTextType", -1));
        returnTo(slider, texts);
        assertTrue(texts(page).contains("Cheers!"));
    }

    @Test
    public void aThemeSearchInTheDrawerNarrowsTheListAndCountsARareKeywordOnClose() throws Exception {
        // The chooser opens on theme "birthday", but the count is stored under the theme tapped
        // after searching. Searching "christ" leaves one theme, whose three cliparts fill the
        // grid. Destroying the activity writes a count of 1 for "christ" under "christmas".
        ActivityController<ClipartChooserActivity> controller = Robolectric.buildActivity(
                ClipartChooserActivity.class, new Intent().putExtra("clp_theme_id", "birthday")).setup();
        ClipartChooserActivity chooser = controller.get();
        GridView themes = chooser.findViewById(R.id.theme_grid);
        idleUntil(() -> themes.getAdapter().getCount() > 1);
        SearchView search = chooser.findViewById(R.id.search_view);
        search.setQuery("christ", false);
        assertEquals(1, themes.getAdapter().getCount());
        themes.performItemClick(null, 0, 0);
        GridView clips = chooser.findViewById(R.id.clipart_grid);
        assertEquals(3, clips.getAdapter().getCount());
        controller.pause().stop().destroy();
        String counts = AppTests.prefsFile().getString("pref_keyword_sroew_clp", "");
        assertEquals(1, new JSONObject(counts).getJSONObject("christmas").getInt("christ"));
    }

    @Test
    public void cannedTextsReturnTheirTypeAndTheServersTenPlusMessagesGetASearch() throws Exception {
        // Type 2 opens the closing texts. Searching "warm" leaves two rows, and row 1 returns
        // "Warmest Regards" together with type 2.
        Activity closings = Robolectric.buildActivity(CannedTextChooserActivity.class,
                new Intent().putExtra("card_theme_id", "birthday").putExtra("ExtraTextType", 2)).setup().get();
        GridView closingRows = closings.findViewById(R.id.grid_view);
        ((SearchView) ((Toolbar) closings.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView())
                .setQuery("warm", false);
        assertEquals(2, closingRows.getAdapter().getCount());
        closingRows.performItemClick(null, 1, 0);
        assertEquals("Warmest Regards", shadowOf(closings).getResultIntent().getStringExtra("message_string"));
        assertEquals(2, shadowOf(closings).getResultIntent().getIntExtra("ExtraTextType", -1));

        // Writes a server messages file with twelve texts for "halloween": ten numbered ones and
        // two containing "pumpkin". The test expects the search view to be visible for this list,
        // and "pumpkin" narrows it to those two.
        JSONArray spooky = new JSONArray();
        for (int i = 0; i < 10; i++) {
            spooky.put("Boo number " + i);
        }
        spooky.put("Pumpkin wishes").put("A pumpkin for you");
        File messages = new File(StandIns.dir(), "web/msg.json");
        Files.write(messages.toPath(), new JSONObject().put("timestamp", "1900000000000")
                .put("data", new JSONObject().put("halloween", spooky)).toString().getBytes("UTF-8"));
        Activity texts = Robolectric.buildActivity(CannedTextChooserActivity.class,
                new Intent().putExtra("card_theme_id", "halloween")).setup().get();
        GridView rows = texts.findViewById(R.id.grid_view);
        idleUntil(() -> rows.getAdapter().getCount() == 12);
        Toolbar toolbar = texts.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setQuery("pumpkin", false);
        assertEquals(2, rows.getAdapter().getCount());
    }

    @Test
    public void anAdminsLongPressInBothImageChoosersOpensTheDeletePage() throws Exception {
        // Admin level 1 is enough for the grids to be long-clickable. Each delete page URL carries
        // the image key of the grid position chosen: 0 for backgrounds, 1 for cliparts.
        adminLevel("dev@example.com", 1);

        Activity backgrounds = Robolectric.buildActivity(BackgroundChooserActivity.class,
                new Intent().putExtra("card_theme_id", "christmas")).setup().get();
        GridView grid = backgrounds.findViewById(R.id.background_grid);
        idleUntil(() -> grid.getAdapter().getCount() > 0);
        assertTrue(grid.isLongClickable());
        backgrounds.onContextItemSelected(contextItem(0, 0));
        Intent page = shadowOf(backgrounds).getNextStartedActivity();
        assertEquals(HtmlInfoActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8931/delete_background.php?imgkey=bck3", page.getStringExtra("web_url"));
        assertEquals("Deleting Background", page.getStringExtra("web_title"));

        Activity cliparts = Robolectric.buildActivity(ClipartChooserActivity.class,
                new Intent().putExtra("clp_theme_id", "christmas")).setup().get();
        GridView clips = cliparts.findViewById(R.id.clipart_grid);
        idleUntil(() -> clips.getAdapter().getCount() > 0);
        cliparts.onContextItemSelected(contextItem(0, 1));
        page = shadowOf(cliparts).getNextStartedActivity();
        assertEquals("http://127.0.0.1:8931/delete_clipart.php?imgkey=clp4", page.getStringExtra("web_url"));
        assertEquals("Deleting Clipart", page.getStringExtra("web_title"));
    }

    @Test
    public void aPictureTappedInTheWebSearchIsCroppedAndReturnedAsTheBackground() throws Exception {
        // A submitted search shows the WebView. The test then calls the view's own WebViewClient
        // with a request for a picture URL, as a tap on a link would.
        BackgroundChooserActivity chooser = Robolectric.buildActivity(BackgroundChooserActivity.class,
                new Intent().putExtra("card_orientation_type", 1)).setup().get();
        ((SearchView) chooser.findViewById(R.id.search_view)).setQuery("bells", true);
        WebView web = chooser.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, web.getVisibility());
        final Uri picture = Uri.parse("http://127.0.0.1:8931/bckfull/bck3.jpg");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return picture; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        // The chooser hands the picture URL to a cropper under request code 2404. That cropper
        // finishes on its own, and its result is delivered back.
        ShadowActivity.IntentForResult crop = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(2404, crop.requestCode);
        assertEquals(picture, crop.intent.getData());
        Activity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        idleUntil(cropper::isFinishing);
        shadowOf(chooser).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Intent result = shadowOf(chooser).getResultIntent();
        // The chooser answers with action_done 4 and a file URI. The cropped bitmap must have the
        // width-to-height ratio asserted here, to within 0.01.
        assertEquals(4, result.getIntExtra("action_done", 0));
        Bitmap cropped = BitmapFactory.decodeFile(result.getData().getPath());
        assertEquals(460f / 728f, (float) cropped.getWidth() / cropped.getHeight(), 0.01f);
    }

    @Test
    public void theClipartMakerClipsThePhotoToTheChosenMaskAndItsPictureLandsInTheCard() throws Exception {
        BradeTraSliderActivity slider = openFromGallery();
        BradeTraFragment page = shownPage(slider);
        Activity cliparts = startChooser(slider, page, R.id.menu_clipart, 1);
        // Making a clipart ends the chooser. The slider then starts the photo picker and, after
        // the pick, the clipart maker under request code 8.
        shadowOf(cliparts).clickMenuItem(R.id.menu_make_clipart);
        returnTo(slider, cliparts);
        Activity maker = pickPhoto(slider, Color.RED, 8);

        ImageClipperView clipper = maker.findViewById(R.id.image_clipper);
        idleUntil(() -> clipper.getClippedBitmap() != null);
        maker.findViewById(R.id.mask_button_2).performClick();
        maker.findViewById(R.id.save_button).performClick();
        Bitmap clip = BitmapFactory.decodeFile(shadowOf(maker).getResultIntent().getStringExtra("image_file"));
        // The mask is scaled to the clip's size without filtering so its transparent pixels line
        // up one-to-one with the clip's.
        Bitmap mask = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(maker.getResources(), R.drawable.mask_2),
                clip.getWidth(), clip.getHeight(), false);
        int outside = 0;
        // Row 0 and column 0 are not checked. Every other pixel must be transparent exactly where
        // the mask is, and red within assertColor's tolerance elsewhere. outside > 0 shows that
        // the mask cut something away.
        for (int x = 1; x < clip.getWidth(); x++) {
            for (int y = 1; y < clip.getHeight(); y++) {
                int pixel = clip.getPixel(x, y);
                assertEquals(Color.alpha(mask.getPixel(x, y)) == 0, Color.alpha(pixel) == 0);
                if (Color.alpha(pixel) == 0) {
                    outside++;
                } else {
                    assertColor(Color.RED, pixel);
                }
            }
        }
        assertTrue(outside > 0);
        returnTo(slider, maker);
        JSONArray layers = card(page).getJSONArray("Cliparts");
        // The new clipart is the last Cliparts entry, stored as base64. Its width must match the
        // saved file and its centre must still be red.
        Bitmap made = picture(layers.getJSONObject(layers.length() - 1).getString("imagebase64"));
        assertEquals(clip.getWidth(), made.getWidth());
        assertColor(Color.RED, made.getPixel(made.getWidth() / 2, made.getHeight() / 2));
    }

    @Test
    public void theClipartChoosersPhotoAndNewClipartGoBackToTheCallerAndARotationStartsNoSecondCamera() throws Exception {
        // choose_method 1 starts the camera during setup. After recreate, no second capture may be
        // started.
        ActivityController<ClipartChooserActivity> controller = Robolectric.buildActivity(ClipartChooserActivity.class,
                new Intent().putExtra("choose_method", 1)).setup();
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        controller.recreate();
        ClipartChooserActivity chooser = controller.get();
        assertNull(shadowOf(chooser).getNextStartedActivityForResult());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes one byte to the EXTRA_OUTPUT path so the photo file exists. RESULT_OK then
        // arrives with a null data intent, as a capture that writes to EXTRA_OUTPUT may return.
        Files.write(new File(photo.getPath()).toPath(), new byte[]{1});
        shadowOf(chooser).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(chooser.isFinishing());
        assertEquals(photo.getPath(), shadowOf(chooser).getResultIntent().getStringExtra("image_file"));

        // choose_method 2 starts ClipartMakerActivity directly, and the chooser passes the maker's
        // image_file back unchanged.
        ClipartChooserActivity forClipart = Robolectric.buildActivity(ClipartChooserActivity.class,
                new Intent().putExtra("choose_method", 2)).setup().get();
        ShadowActivity.IntentForResult maker = shadowOf(forClipart).getNextStartedActivityForResult();
        assertEquals(ClipartMakerActivity.class.getName(), maker.intent.getComponent().getClassName());
        shadowOf(forClipart).receiveResult(maker.intent, Activity.RESULT_OK, new Intent().putExtra("image_file", "/made.png"));
        assertEquals("/made.png", shadowOf(forClipart).getResultIntent().getStringExtra("image_file"));
    }

    @Test
    public void theBackgroundMakersPictureBecomesTheCardsBackground() throws Exception {
        BradeTraSliderActivity slider = openFromGallery();
        BradeTraFragment page = shownPage(slider);
        Activity backgrounds = startChooser(slider, page, R.id.menu_background, 0);
        // action_done_two ends the background chooser. The slider then starts the picker and the
        // background maker under request code 7.
        shadowOf(backgrounds).clickMenuItem(R.id.action_done_two);
        returnTo(slider, backgrounds);
        Activity maker = pickPhoto(slider, Color.BLUE, 7);

        ImageView base = maker.findViewById(R.id.baseImage);
        // Saving is only tried once the maker shows the loaded photo in baseImage.
        idleUntil(() -> base.getDrawable() != null);
        maker.findViewById(R.id.save_button).performClick();
        returnTo(slider, maker);
        Bitmap background = picture(card(page).getString("bckimagebase64"));
        assertColor(Color.BLUE, background.getPixel(background.getWidth() / 2, background.getHeight() / 2));
        assertColor(Color.BLUE, background.getPixel(background.getWidth() - 1, background.getHeight() - 1)); // no field around it
    }

    // ---- helpers ----

    /** Puts a photo of one colour in the picker's folder, picks it there and opens the maker the card starts then. */
    private static Activity pickPhoto(BradeTraSliderActivity slider, int color, int makerRequest) throws Exception {
        // One 600x900 single-colour PNG in the external pictures folder, so the picker's first
        // entry is this photo.
        Bitmap picture = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(slider.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity picker = started(slider, 2404);
        ((LinearLayout) find(picker.getWindow().getDecorView(), ScrollView.class).getChildAt(0)).getChildAt(0).performClick();
        returnTo(slider, picker);
        return started(slider, makerRequest);
    }

    /** Opens the card page's menu in edit mode, picks an item and builds the chooser it starts. */
    private static Activity startChooser(BradeTraSliderActivity slider, BradeTraFragment page, int menuItem, int requestCode) throws Exception {
        // Edit mode must be on and settled before the page's add button opens the popup menu.
        slider.findViewById(R.id.edit_button_layout).performClick();
        idle(5);
        page.getView().findViewById(R.id.ivAddClipart).performClick();
        PopupWindow popup = shadowOf(TheApp.getInstance()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        // Clicks every item whose id matches the requested one. If none matches, nothing is
        // started and `started` fails on its request code.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == menuItem) {
                items.performItemClick(null, i, 0);
            }
        }
        return started(slider, requestCode);
    }

    /** Builds the activity the card started last for a result under this request code. */
    private static Activity started(BradeTraSliderActivity slider, int requestCode) throws Exception {
        // Consumes the slider's next started-for-result intent, so calls must come in the order
        // the slider started its activities.
        ShadowActivity.IntentForResult started = shadowOf(slider).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        lastStarted = started.intent;
        // Builds whatever activity class the intent's component names, so one helper serves every
        // chooser, picker and maker.
        Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /**
     * Written by `started` and read by returnTo. It holds only the latest intent, so nested starts
     * must each be answered before the next `started` call.
     */
    private static Intent lastStarted;

    /**
     * Delivers the finished activity's result code and intent to the slider as the answer to
     * lastStarted, then idles so the card applies it.
     */
    private static void returnTo(BradeTraSliderActivity slider, Activity chooser) {
        assertTrue(chooser.isFinishing());
        shadowOf(slider).receiveResult(lastStarted, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle(30);
    }

    private static Bitmap picture(String base64) {
        // Flag 0 is Base64.DEFAULT.
        byte[] bytes = Base64.decode(base64, 0);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The photo went through JPEG, so its colour may be off by a few steps per channel. */
    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    private static BradeTraSliderActivity openFromGallery() {
        // Hands AppTests.openFromGallery a predicate that accepts a layer count above zero.
        return AppTests.openFromGallery(layers -> layers > 0);
    }

    private static JSONObject card(BradeTraFragment page) throws Exception {
        // Rebuilds the card data on every call, so each check sees the page's current state.
        return new JSONObject(page.buildCardData().data);
    }
}
