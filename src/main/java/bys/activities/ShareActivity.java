/*
 * Shares one image: onCreate builds an ACTION_SEND intent from the image path and title in the
 * launching intent, shows the image, and opens an app chooser straight away. The same chooser is
 * kept so the Share button can open it again, and the Close button ends the activity.
 */
package bys.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

/*
 * Show an image and offer to share it.
 */

public class ShareActivity  extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_share);
        ImageView image = (ImageView)findViewById(ViewIds.share_image);
        Intent shareIntent = getIntent();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Read permission lets the receiving app open the content URI built below.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setTitle(StringIds.share_title);

        if (shareIntent.hasExtra("extra_image_path")) {
            String path = shareIntent.getStringExtra("extra_image_path");
            // From Android Q a content URI is built through a FileProvider whose authority is the
            // package name plus ".provider", and it is built only for a file that exists;
            // otherwise no stream is attached. Older releases get a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File f = new File(path);
                if (f.exists()) {
                    try {
                        Context context = getApplicationContext();
                        Uri uri = FileProvider.getUriForFile(
                                context,
                                context.getPackageName() + ".provider",
                                f);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    } catch (Exception e) {
                        Log.d("FileURI", e.getMessage());
                    }
                } else {
                    Log.d("FilePath", "File does not exist");
                }
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            }

            // The preview is shown whichever branch ran, even when no stream was attached.
            image.setImageURI(Uri.parse(path));
            intent.putExtra(Intent.EXTRA_TEXT, "");
            // Without the path extra the intent gets no type, so only the subject, if any, is
            // sent.
            intent.setType("image/*");
        }
        if (shareIntent.hasExtra("extra_share_title")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, shareIntent.getStringExtra("extra_share_title"));
        }

        // A single chooser is built here and reused by the Share button, so a second share sends
        // the same data.
        Intent chooser = Intent.createChooser(intent, "Choose Application");
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(chooser);

        Button closeButton = (Button)findViewById(ViewIds.close_button);
        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button shareButton = (Button)findViewById(ViewIds.share_button);
        shareButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startActivity(chooser);
            }
        });
    }
}
