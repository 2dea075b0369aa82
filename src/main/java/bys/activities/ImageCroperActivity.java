/*
 * Picks a photo and lets the user choose an optional clip shape. onCreate builds a "no shape"
 * button followed by one button per shape and, on a first start, launches CropBuilder for a square
 * 1080 x 1080 image. onActivityResult stores the file path, loadImage decodes a small copy, and
 * showPreview redraws it clipped with the chosen mask. imagePath and cropType are the state shared
 * by the buttons, the preview and the result, and they are saved across recreation.
 */
package bys.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import bitmaps.BitmapUtils;

import crop.CropBuilder;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

/**
 * Gets a photo through the image picker, lets the user pick a clip shape or none, and returns
 * RESULT_OK with "image_path" (the unclipped file) and "crop_type" (0 none, k = clipShapes[k-1]).
 * "extra_capture_source": 1 camera, 2 gallery, absent = the picker asks.
 */
public class ImageCroperActivity extends AppCompatActivity {

    /**
     * Order matters: crop_type k refers to clipShapes[k-1], so reordering or inserting a mask
     * changes what each returned type means.
     */
    public static int[] clipShapes = {DrawableIds.mask_1, DrawableIds.mask_2, DrawableIds.mask_3,
            DrawableIds.mask_4, DrawableIds.mask_5, DrawableIds.mask_6, DrawableIds.mask_7};

    private String imagePath;
    private int cropType = 0;
    private Bitmap bitmap;
    private ImageView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_image_croper);
        setTitle(StringIds.views_crop_title);
        preview = (ImageView) findViewById(ViewIds.crop_preview);
        LinearLayout shapes = (LinearLayout) findViewById(ViewIds.crop_shapes);
        // The bound is <=, so the loop makes length+1 buttons: k = 0 is "no shape" and k = 1..7
        // show mask_1..mask_7. Tapping the third button sets cropType 2 and previews with
        // clipShapes[1].
        for (int k = 0; k <= clipShapes.length; k++) {
            // The listener needs a final copy of k, since the loop variable itself changes.
            final int shape = k;
            ImageView choice = new ImageView(this);
            choice.setImageResource(k == 0 ? android.R.drawable.ic_menu_close_clear_cancel : clipShapes[k - 1]);
            choice.setContentDescription(k == 0 ? getString(StringIds.views_no_shape) : null);
            choice.setPadding(8, 8, 8, 8);
            choice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cropType = shape;
                    showPreview();
                }
            });
            shapes.addView(choice, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        findViewById(ViewIds.crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("image_path", imagePath).putExtra("crop_type", cropType));
                finish();
            }
        });

        // After recreation the saved path and shape are reused and the picker is not launched
        // again, so a rotation does not restart picking.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("image_path");
            cropType = savedInstanceState.getInt("crop_type");
            loadImage();
            return;
        }
        int source = getIntent().getIntExtra("extra_capture_source", 0);
        // The picker is asked for a 1:1 image at 1080 x 1080; any source other than 1 or 2 leaves
        // the choice of camera or gallery to the picker.
        CropBuilder builder = CropBuilder.create(this).setAspectRatio(1, 1).setOutputSize(1080, 1080);
        if (source == 1) {
            builder.cameraOnly();
        } else if (source == 2) {
            builder.galleryOnly();
        }
        builder.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("image_path", imagePath);
        outState.putInt("crop_type", cropType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored.
        if (requestCode != 2404) {
            return;
        }
        // A cancelled or empty pick also closes this screen, with RESULT_CANCELED for the caller.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        imagePath = data.getData().getPath();
        loadImage();
    }

    private void loadImage() {
        // The preview decodes at least 540 x 540 rather than the full file, through the
        // power-of-two subsampling in decodeScaled.
        bitmap = BitmapUtils.decodeScaled(imagePath, 540, 540);
        showPreview();
    }

    private void showPreview() {
        if (bitmap != null) {
            // Each call clips a new copy of the unclipped bitmap, so switching shapes never stacks
            // masks; a null bitmap, as when decoding failed, leaves the preview unchanged.
            preview.setImageBitmap(cropType > 0 ? BitmapUtils.applyShape(this, bitmap, clipShapes[cropType - 1]) : bitmap);
        }
    }
}
