// Stand-in for the image picker library's picker and crop screens (com.github.dhaval2404:imagepicker,
// not served here), opened by crop.CropBuilder: lists the pictures in the app's pictures folder
// (getExternalFilesDir(DIRECTORY_PICTURES); camera and gallery both read it here) or takes the
// picture of the intent's data Uri (file, content or http), crops it about its centre to the
// asked aspect ratio, scales it within the output size, writes a JPEG within the size limit into
// the cache folder and returns RESULT_OK with Uri.fromFile(jpeg). Back gives RESULT_CANCELED and a
// picture that cannot be read gives 64 (the library's error code), both with an empty Intent.
package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

public class CropActivity extends Activity {
    public static final String EXTRA_SOURCE = "standin.crop.source";
    public static final String EXTRA_RATIO_X = "standin.crop.ratio_x";
    public static final String EXTRA_RATIO_Y = "standin.crop.ratio_y";
    public static final String EXTRA_MAX_KB = "standin.crop.max_kb";
    public static final String EXTRA_MAX_WIDTH = "standin.crop.max_width";
    public static final String EXTRA_MAX_HEIGHT = "standin.crop.max_height";
    public static final int CAMERA = 1;
    public static final int GALLERY = 2;
    private static final int RESULT_ERROR = 64;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent());
        final Uri source = getIntent().getData();
        if (source != null) {
            setTitle("Crop");
            new Thread(() -> {
                Bitmap picture = null;
                try (InputStream in = "http".equals(source.getScheme()) || "https".equals(source.getScheme())
                        ? new URL(source.toString()).openStream() : getContentResolver().openInputStream(source)) {
                    // BitmapFactory ignores EXIF orientation, so a turned photo stays turned here;
                    // the library's crop screen rotates it upright.
                    picture = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final Bitmap p = picture;
                new Handler(Looper.getMainLooper()).post(() -> finishWith(p));
            }).start();
            return;
        }
        int mode = getIntent().getIntExtra(EXTRA_SOURCE, 0);
        setTitle(mode == CAMERA ? "Camera" : mode == GALLERY ? "Gallery" : "Camera or gallery");
        File folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File[] pictures = folder == null ? null : folder.listFiles((d, n) -> n.toLowerCase().matches(".*\\.(jpe?g|png|webp|gif|bmp)"));
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        if (pictures == null || pictures.length == 0) {
            TextView empty = new TextView(this);
            empty.setText("No pictures in " + folder);
            list.addView(empty);
        } else {
            Arrays.sort(pictures, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (final File f : pictures) {
                LinearLayout row = new LinearLayout(this);
                row.setPadding(16, 16, 16, 16);
                ImageView thumb = new ImageView(this);
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = 8;
                thumb.setImageBitmap(BitmapFactory.decodeFile(f.getPath(), o));
                row.addView(thumb, new LinearLayout.LayoutParams(128, 128));
                TextView name = new TextView(this);
                name.setText(f.getName());
                name.setPadding(16, 0, 0, 0);
                row.addView(name);
                row.setOnClickListener(v -> finishWith(BitmapFactory.decodeFile(f.getPath())));
                list.addView(row);
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    private void finishWith(Bitmap picture) {
        if (picture == null) {
            setResult(RESULT_ERROR, new Intent());
            finish();
            return;
        }
        Intent in = getIntent();
        int w = picture.getWidth();
        int h = picture.getHeight();
        float rx = in.getFloatExtra(EXTRA_RATIO_X, 0);
        float ry = in.getFloatExtra(EXTRA_RATIO_Y, 0);
        if (rx > 0 && ry > 0) {
            if (w * ry > h * rx) {
                w = Math.max(1, Math.round(h * rx / ry));
            } else {
                h = Math.max(1, Math.round(w * ry / rx));
            }
        }
        Bitmap out = Bitmap.createBitmap(picture, (picture.getWidth() - w) / 2, (picture.getHeight() - h) / 2, w, h);
        int maxW = in.getIntExtra(EXTRA_MAX_WIDTH, 0);
        int maxH = in.getIntExtra(EXTRA_MAX_HEIGHT, 0);
        float scale = Math.min(maxW > 0 ? (float) maxW / w : 1f, maxH > 0 ? (float) maxH / h : 1f);
        if (scale < 1f) {
            out = Bitmap.createScaledBitmap(out, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
        }
        int maxBytes = in.getIntExtra(EXTRA_MAX_KB, 0) * 1024;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        for (int quality = 90; ; quality -= 10) {
            jpeg.reset();
            out.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
            if (maxBytes <= 0 || jpeg.size() <= maxBytes || quality <= 10) {
                break;
            }
        }
        File dir = new File(getCacheDir(), "crop");
        File file = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
        try {
            dir.mkdirs();
            try (FileOutputStream f = new FileOutputStream(file)) {
                jpeg.writeTo(f);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException e) {
            setResult(RESULT_ERROR, new Intent());
        }
        finish();
    }
}
