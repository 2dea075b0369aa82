/*
 * Drives ImageCroperActivity end to end, together with the picker it launches for a result. The
 * first test writes a green PNG and builds the picker (CropActivity) from the croper's own intent.
 * It clicks the photo's row, hands the picker's result back, then picks a shape and presses done.
 * It expects RESULT_OK with the picked path and the shape index. The second test expects a
 * cancelled pick to cancel the croper too.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import bys.R;
import bys.activities.ImageCroperActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import standin.CropActivity;

/**
 * NATIVE graphics give the Bitmap real pixels and real PNG encoding, so the written file is a true
 * image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCroperActivityTest {

    /**
     * setup() runs create through resume, so the pick the croper launches there is recorded by its
     * shadow before start returns.
     */
    private static ImageCroperActivity start(int source) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCroperActivity.class).putExtra("extra_capture_source", source);
        return Robolectric.buildActivity(ImageCroperActivity.class, intent).setup().get();
    }

    @Test
    public void returnsThePickedPicturesPathAndTheChosenShape() throws Exception {
        File pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(new File(pictures, "photo.png").toPath(), png.toByteArray());
        ImageCroperActivity croper = start(2);

        // Each call takes the next recorded launch, so this is the croper's first
        // startActivityForResult.
        ShadowActivity.IntentForResult pick = shadowOf(croper).getNextStartedActivityForResult();
        assertEquals(2404, pick.requestCode);
        CropActivity picker = Robolectric.buildActivity(CropActivity.class, pick.intent).setup().get();
        ArrayList<View> rows = new ArrayList<>();
        // Finds the views showing photo.png and clicks the parent of the first; rows.get(0) throws
        // if the file was not listed.
        picker.getWindow().getDecorView().findViewsWithText(rows, "photo.png", View.FIND_VIEWS_WITH_TEXT);
        ((View) rows.get(0).getParent()).performClick();
        ShadowActivity pickerResult = shadowOf(picker);
        // receiveResult matches the launch by its intent and passes the picker's result code and
        // intent to the croper.
        shadowOf(croper).receiveResult(pick.intent, pickerResult.getResultCode(), pickerResult.getResultIntent());
        ((ViewGroup) croper.findViewById(R.id.crop_shapes)).getChildAt(2).performClick();
        croper.findViewById(R.id.crop_done).performClick();

        assertTrue(croper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(croper).getResultCode());
        Intent result = shadowOf(croper).getResultIntent();
        File cropped = new File(result.getStringExtra("image_path"));
        // The returned path must equal the path of the Uri the picker returned, and a file must
        // exist there.
        assertEquals(pickerResult.getResultIntent().getData().getPath(), cropped.getPath());
        assertTrue(cropped.isFile());
        assertEquals(2, result.getIntExtra("crop_type", 0));
    }

    @Test
    public void aCancelledPickCancelsToo() {
        ImageCroperActivity croper = start(1);
        ShadowActivity.IntentForResult pick = shadowOf(croper).getNextStartedActivityForResult();
        // The cancel comes with an empty intent, as from a picker that returns no data.
        shadowOf(croper).receiveResult(pick.intent, Activity.RESULT_CANCELED, new Intent());

        assertTrue(croper.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(croper).getResultCode());
    }
}
