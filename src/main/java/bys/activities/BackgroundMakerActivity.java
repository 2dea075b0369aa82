package bys.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import bys.customviews.backgroundmakerview.BackgroundMakerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import listeners.MaskEventListener;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import app.cards.StorageUtils;

/**
 * Lets the user mask a base image and returns the clipped result as a path to a JPEG file.
 */
public class BackgroundMakerActivity extends Activity {

	BackgroundMakerView maskView = null;

	/**
	 * Saves the captured bitmap as a JPEG at quality 90 under the app's cache .temp folder, named
	 * by the current time in milliseconds. RESULT_OK and the path are set only if the file exists.
	 * Otherwise the activity finishes with the default cancelled result.
	 */
	private void saveMaskedImage() {
		Bitmap clipped = maskView.captureBitmap();
		File imageFile = StorageUtils.getStorageDir("/" + getString(StringIds.appName) + "Cache/.temp/", new Date().getTime() + ".jpg");
		Intent result = new Intent();
		if (imageFile != null) {
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(imageFile);
				clipped.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if (imageFile.exists()) {
				result.putExtra("image_file", imageFile.getAbsolutePath());
				setResult(Activity.RESULT_OK, result);
			}
		}

		finish();

	}

	/**
	 * Before API 23 permissions are granted at install, so this reports true. It also returns true
	 * for a null context or null permissions.
	 */
	private static boolean hasPermissions(Context context, String... permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Any non-OK result closes the activity. Request code 12 resolves the picked image to a file
	 * path through the MediaStore DATA column, and a missing file finishes the activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
					case 12:
						if (imageReturnedIntent == null) {
							return;
						}
						Uri selectedImage = imageReturnedIntent.getData();
						String[] filePathColumn = {MediaStore.Images.Media.DATA};
						Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						String picturePath = cursor.getString(columnIndex);
						cursor.close();
						Log.v("ImageMaskingActivity", "Setting Base Image " + picturePath);
						File checkFile = new File(picturePath);
						if (checkFile.exists()) {
							maskView.setBaseImage(picturePath);
							maskView.reset();
						} else {
							finish();
						}
						Log.v("ImageMaskingActivity", "Rendering BaseImageAndMask Image ");
				}
				break;
			default:
				finish();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.backgroundMakerActivity);
		final ImageView saveButton = (ImageView) findViewById(ViewIds.saveButton);
		maskView = (BackgroundMakerView) findViewById(ViewIds.backgroundMakerView);

		Intent i = getIntent();
		if (i.hasExtra("card_orientation_type")) {
			int orientationType = i.getIntExtra("card_orientation_type", 1);
			if (orientationType == 1) {
				if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			} else if (orientationType == 2) {
				if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		}

		maskView.setMaskListener(new MaskEventListener() {

			@Override
			public void onMaskReleased() {
				saveButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onMaskPressed() {
				saveButton.setVisibility(View.GONE);
			}

		});

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Context context = getApplicationContext();
				// Request code 100 must match the case in onRequestPermissionsResult, which saves
				// once the permission is granted. From API 29 on the app's own folder needs none.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
					if (!hasPermissions(context, PERMISSIONS)) {
						requestPermissions(PERMISSIONS, 100);
					} else {
						saveMaskedImage();
					}
				} else {
					saveMaskedImage();
				}

			}
		});

		// A start file that does not exist ends the activity at once, before anything is drawn.
		Intent intent = getIntent();
		if (intent.hasExtra("start_image_file")) {
			String filePath = intent.getStringExtra("start_image_file");
			File checkFile = new File(filePath);
			if (checkFile.exists()) {
				maskView.setBaseImage(filePath);
				maskView.reset();
			} else {
				finish();
			}

		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 100:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveMaskedImage();
				} else {
					Toast.makeText(getApplicationContext(), "Image cliping failed.. ", Toast.LENGTH_LONG).show();
				}

				break;
		}
	}

}
