// Stand-in for the image picker and cropper library (com.github.dhaval2404:imagepicker, which no
// registry here serves): builds the request and opens standin.CropActivity for a result under
// request code 2404. The activity lists the pictures of the app's pictures folder (camera and
// gallery both read it here), or takes the picture of the intent's data Uri, crops it to the
// aspect ratio, scales it within the output size, writes a JPEG within the size limit and returns
// RESULT_OK with Uri.fromFile(jpeg) as the result data.
package crop;

import android.app.Activity;
import android.content.Intent;

import standin.CropActivity;

public class CropBuilder {
    private final Activity activity;
    private final Intent intent;

    private CropBuilder(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, CropActivity.class);
    }

    public static CropBuilder create(Activity activity) {
        return new CropBuilder(activity);
    }

    public CropBuilder cameraOnly() {
        intent.putExtra(CropActivity.EXTRA_SOURCE, CropActivity.CAMERA);
        return this;
    }

    public CropBuilder galleryOnly() {
        intent.putExtra(CropActivity.EXTRA_SOURCE, CropActivity.GALLERY);
        return this;
    }

    /** The width to height ratio of the crop, e.g. 460:728. */
    public CropBuilder setAspectRatio(float x, float y) {
        // The library lets the user drag the crop frame; here the cut is always centred.
        intent.putExtra(CropActivity.EXTRA_RATIO_X, x).putExtra(CropActivity.EXTRA_RATIO_Y, y);
        return this;
    }

    /** Despite its name, the largest size of the written JPEG in KB. */
    public CropBuilder setMinSize(int kb) {
        intent.putExtra(CropActivity.EXTRA_MAX_KB, kb);
        return this;
    }

    /** The largest width and height of the result; a larger crop is scaled down to fit. */
    public CropBuilder setOutputSize(int width, int height) {
        intent.putExtra(CropActivity.EXTRA_MAX_WIDTH, width).putExtra(CropActivity.EXTRA_MAX_HEIGHT, height);
        return this;
    }

    public Intent createIntent() {
        return new Intent(intent);
    }

    public void start() {
        activity.startActivityForResult(createIntent(), 2404);
    }
}
