package bys.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import bys.customviews.imageclipperview.ImageClipperView;

import listeners.MaskEventListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import app.cards.StorageUtils;

/**
 * Lets the user pick one of seven masks over the image named by "start_image_file". The clipped
 * result is saved as a PNG, and its path is returned in "image_file".
 */
@SuppressWarnings("deprecation")
public class ClipartMakerActivity extends Activity  {
    private static final int PERMISSION_REQUEST_CODE = 100;
    ImageClipperView clipperView = null;
    Bitmap maskBitmap = null;
    Bitmap clippedBitmap = null;
    Bitmap resultBitmap = null;
    private float density = 1;

    private void saveCroppedImage() {
        resultBitmap = clipperView.getClippedBitmap();
        // The height is 50dp and the width keeps the aspect ratio. For example, at density 2 a
        // 300x200 clip gives 100px high and 300 * 100 / 200 = 150px wide, using integer division.
        int height = Math.round(50 * density);
        int width = resultBitmap.getWidth() * height / resultBitmap.getHeight();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(resultBitmap, width, height, true);

        new BitmapDrawable(getResources(), scaledBitmap);
        FileOutputStream out = null;
        boolean written = false;

        File targetFile = StorageUtils.getStorageDir("/" + getString(StringIds.app_name) + "Cache/.temp/", (new Date()).getTime() + ".png");

        Intent resultIntent = new Intent();
        // If the file could not be created, or was not written, no result is set, so the caller
        // receives RESULT_CANCELED.
        if(targetFile != null) {
            try {
                out = new FileOutputStream(targetFile);
                // PNG is lossless, so the quality value 90 has no effect.
                written = resultBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if(written) {
                resultIntent.putExtra("image_file", targetFile.getAbsolutePath());
                targetFile.deleteOnExit();
                setResult(RESULT_OK, resultIntent);
            }
        }
        finish();
    }

    /**
     * Always true below API 23, and also true when context or permissions is null.
     */
    private static boolean hasPermissions(Context context, String ... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_clipart_maker);

        final LinearLayout maskControls = (LinearLayout) findViewById(ViewIds.mask_controls);
        Button mask1BtnView = (Button) findViewById(ViewIds.mask_button_1);
        Button mask2BtnView = (Button) findViewById(ViewIds.mask_button_2);
        Button mask3BtnView = (Button) findViewById(ViewIds.mask_button_3);
        Button mask4BtnView = (Button) findViewById(ViewIds.mask_button_4);
        Button mask5BtnView = (Button) findViewById(ViewIds.mask_button_5);
        Button mask6BtnView = (Button) findViewById(ViewIds.mask_button_6);
        Button mask7BtnView = (Button) findViewById(ViewIds.mask_button_7);
        Button maskSaveBtnView = (Button) findViewById(ViewIds.save_button);

        density = getResources().getDisplayMetrics().density;
        clipperView = (ImageClipperView)  findViewById(ViewIds.image_clipper);

        // Mask 1 is the default, so the start image is masked before any button is pressed.
        maskBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.mask_1);
        clipperView.setMaskListener(new MaskEventListener() {
            @Override
            public void onMaskPressed() {
                maskControls.setVisibility(View.GONE);
            }
            @Override
            public void onMaskReleased() {
                maskControls.setVisibility(View.VISIBLE);
            }
        });
        mask1BtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maskBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.mask_1);
                clipperView.setMask(maskBitmap);
            }
        });
        mask2BtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maskBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.mask_2);
                clipperView.setMask(maskBitmap);
            }
        });
        mask3BtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maskBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.mask_3);
                clipperView.setMask(maskBitmap);
            }
        });
        mask4BtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maskBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.mask_4);
                clipperView.setMask(maskBitmap);
            }
        });
        mask5BtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maskBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.mask_5);
                clipperView.setMask(maskBitmap);
            }
        });
        mask6BtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maskBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.mask_6);
                clipperView.setMask(maskBitmap);
            }
        });
        mask7BtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maskBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.mask_7);
                clipperView.setMask(maskBitmap);
            }
        });
        maskSaveBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getApplicationContext();

                // From API 23 to 28, the save waits for the runtime grant and then continues in
                // onRequestPermissionsResult; from API 29 on it writes to the app's own folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if(!hasPermissions(context, perms)) {
                        ClipartMakerActivity.this.requestPermissions(perms, PERMISSION_REQUEST_CODE);
                    }
                    else {
                        saveCroppedImage();
                    }
                }
                else {
                    saveCroppedImage();
                }
            }
        });
        final Intent intent = getIntent();
        // A path that does not exist ends the activity at once. Without the extra, the clipper has
        // no base image.
        if(intent.hasExtra("start_image_file")) {
            String path = intent.getStringExtra("start_image_file");
            File sdfile = new File(path);
            if(sdfile.exists()  ) {
                clipperView.setMask(maskBitmap);
                clipperView.setBaseImage(path);
            }
            else {
                finish();
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result is checked, because only one permission is requested.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveCroppedImage();
            } else {
                Toast.makeText(getApplicationContext(), "Image cliping failed.. ", Toast.LENGTH_LONG).show();
            }
        }
    }

}
