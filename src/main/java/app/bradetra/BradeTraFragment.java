/*
 * Hosts a card editor: a background image with a stack of clipart and text layers in a
 * RelativeLayout above it, which can be saved as JSON, reloaded from JSON and rendered to JPEG.
 * Layer positions and sizes are stored as fractions of the background view's current size, so
 * every conversion between JSON and views depends on that view having been laid out. loadCardInfo
 * sets the background and keeps the layer arrays, then posts populateRunnable, which rebuilds the
 * views in z order; serializeCard goes the other way and uses each child's index as its z value.
 * renderCard draws the background, the visible layers, a nine-patch frame and an optional
 * watermark into one bitmap, which both the thumbnail and the export use. onCreateView must run
 * before anything else because it assigns the views, the activity and the URL templates that the
 * other methods read.
 */
package app.bradetra;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import bys.R;
import bys.activities.BradeTraSliderActivity;
import bys.app.TheApp;
import bys.customviews.ftextview.FEditText;

import app.cards.CardData;
import app.cards2.CardDataStore;
import app.cards2.CardUpdateListener;
import clipart.ClipartListener;
import clipart.ClipartView;
import textstyle.TextEffectListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import bitmaps.BitmapUtils;
import helpers.PopupMenuHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding one editable card; selectedView is where results from the host activity's
 * choosers are delivered.
 */
public class BradeTraFragment extends Fragment {

	private ImageView menuButton;
	private DisplayMetrics displayMetrics;
	private TextView watermark;

	/**
	 * Category passed to ClipartView.setImageFromUrl for layers restored from an "imageid" key; it
	 * is set by CardDataStore's onReady and by loadClipartImage.
	 */
	private String clipartCategory = null;
	private Context appContext;
    private ImageView backgroundImage;
	/**
	 * Catalogue id of the background; when it is non-null, serializeCard writes it in preference
	 * to a URL or base64 data, and loading a local file or base64 background clears it.
	 */
	private String chosenImageId = null;
    /**
     * Created with the fragment and used only to defer populateRunnable.
     */
    Handler handler = new Handler();


    /**
     * Converts a pixel offset into a fraction of the background view's height; for example, 240 px
     * on a 960 px view gives 0.25. Before layout the height is 0, and the double division then
     * gives Infinity or NaN instead of throwing.
     */
    private double toPercentTop(int pixelTop) {
		return (pixelTop * 1.0) / backgroundImage.getHeight();
	}

    /**
     * Same as toPercentTop but against the background view's width; for example, a 270 px wide
     * control on a 1080 px view is stored as 0.25.
     */
    private double toPercentWidth(int intWidth) {
		return (intWidth * 1.0) / backgroundImage.getWidth();
	}

	private String cardName = "";
	/**
	 * Decides the reference width used for font scaling, the thumbnail shape, the export header
	 * trimming and the decode limits for background files; it is overwritten from the
	 * "orientation_type" argument in onCreateView.
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Layer arrays held from the last loadCardInfo until rebuildCanvas turns them into views; if a
	 * later card lacks a key, the previous array is kept.
	 */
	private JSONArray jaCluparts = null;
	private JSONArray jaTexts = null;
    /**
     * Shared Universal Image Loader instance that loads the background into backgroundImage.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Decodes the drawable resource, wraps it in a NinePatchDrawable using its own chunk, and
	 * draws it stretched to width x height on a new ARGB bitmap; renderCard uses the result as the
	 * card frame.
	 */
	private Bitmap loadNinePatch(int drawableResourceId, int width, int height) {
        Resources res = getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, drawableResourceId);

        // Extract the nine-patch data structure from the chunk
        byte[] chunk = bitmap.getNinePatchChunk();

        // Create a drawable
        NinePatchDrawable np_drawable = new NinePatchDrawable(res, bitmap, chunk, new Rect(), null);
        // Set the bounds for the drawable.
        np_drawable.setBounds(0, 0, width, height);

        // Create a bitmap to do the drawing on
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawing through a Canvas that owns output is what produces the stretched frame pixels;
        // setBounds alone changes nothing in output.
        np_drawable.draw(new Canvas(output));

        return output;
    }

	/**
	 * Mirrors the last setEditMode call; a tap on the canvas reveals the menu and clears focus
	 * only while this is true.
	 */
	private boolean editable = false;
    /**
     * Last placeholder passed to loadClipartImage; it is used again when cliparts are rebuilt from
     * "imageid" entries.
     */
    private Drawable placeholder = null;

    /**
     * Set by setUserVisibleHint and reset to false by clearEditing.
     */
    private boolean userVisible = false;
	/**
	 * Records the visibility hint from the host and still passes it to Fragment through super, so
	 * the framework's own handling stays intact.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    userVisible = isVisibleToUser;
	}

    public boolean isEditable() {
        return editable;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; card
     * data arrives through getArguments and CardDataStore instead.
     */
    public BradeTraFragment() {
		
	}

	/**
	 * Applies one clipart JSON entry to a view. Geometry is read as fractions when "percHeight" is
	 * present, otherwise as raw pixels from the int keys. The optional transform, rotation, color,
	 * silhouette flag and image sources follow, and each image key that is present is applied in
	 * turn. For example, percHeight 0.2 on an 800 px tall background gives a control height of 160
	 * px.
	 */
	private void applyClipartJson(ClipartView clipartView, JSONObject joClip) {
		// A missing required key or a wrongly typed value throws JSONException, which is swallowed
		// below, so the view keeps whatever had been applied up to that point.
		try {
			int controlHeight;
			int controlWidth;
			int controlTop;
			int controlLeft;
			// Only "percHeight" selects the fraction branch; if it is present but "percWidth" is
			// absent, the exception stops everything, including the size.
			if (joClip.has("percHeight")) {
				controlHeight = percentToHeight(joClip.getDouble("percHeight"));
				controlWidth = this.percentToWidth(joClip.getDouble("percWidth"));
				controlTop = percentToTop(joClip.getDouble("percTop"));
				controlLeft = percentToLeft(joClip.getDouble("percLeft"));
			} else {
				controlHeight = joClip.getInt("intHeight");
				controlWidth = joClip.getInt("intWidth");
				controlTop = joClip.getInt("intTop");
				controlLeft = joClip.getInt("intLeft");
			}
			// Size is set before position, matching the order used by applyTextJson.
			clipartView.setControlSize(controlHeight, controlWidth);
			clipartView.setControlPosition(controlTop, controlLeft);

			if (joClip.has("transform")) {
				clipartView.setTransformation(joClip.getJSONArray("transform"));
			}

			if (joClip.has("rotation")) {
				clipartView.setImageRotation((float) joClip.getDouble("rotation"));
			}

			if (joClip.has("color")) {
				clipartView.setColor(joClip.getInt("color"));
			}

			if (joClip.has("isdark")) {
				clipartView.setAsSilhouette(joClip.getBoolean("isdark"));
			}

			if (joClip.has("imageid")) {
				String imageId = joClip.getString("imageid");
                // Depends on clipartCategory and placeholder being set already, by onReady or by
                // an earlier loadClipartImage.
                clipartView.setImageFromUrl(clipartCategory, imageId, placeholder);
			}
			
			if (joClip.has("imagebase64")) {
				String strBase64DataId = joClip.getString("imagebase64");
                if (strBase64DataId != null) {
                    // When no "cliptype" is given, -1 is passed on.
                    int clipType = -1;
                    if (joClip.has("cliptype")) {
                        clipType = joClip.getInt("cliptype");
                    }
					clipartView.setImageFromBase64(strBase64DataId, clipType);
				} else {
					Log.e("BradeTraFragment", "strBase64DataId " + strBase64DataId);
				}
			}
			
			// The path goes to loadClipartFile, which does nothing if the file is missing and only
			// shows the view after a successful load.
			if (joClip.has("imagefile")) {
				String strFilePath = joClip.getString("imagefile");
                if (joClip.has("cliptype")) {
                    int clipType = joClip.getInt("cliptype");
                    loadClipartFile(clipartView, strFilePath, clipType);
                } else {
                    loadClipartFile(clipartView, strFilePath, -1);
                }
            }
		} catch (JSONException e) {
		}
	}

	/**
	 * Applies one text JSON entry. Required keys are strMessageText, the geometry, intFontColor,
	 * intFontSize, strFontName, alignment and rotation; effect, shadow and bold are optional. A
	 * missing required key prints a stack trace and leaves the later properties unapplied.
	 */
	private void applyTextJson(FEditText textView, JSONObject joTextProperties) {
		try {
			String strMessage = joTextProperties.getString("strMessageText");
			// Reverses the escapeJava in textToJson, so escaped quotes, newlines and non-ASCII
			// characters come back as real characters.
			textView.setText(StringEscapeUtils.unescapeJava(strMessage));
			
			int controlHeight;
			int controlWidth;
			int controlTop;
			int controlLeft;
			// Uses the same fraction-or-pixel choice as applyClipartJson, which lets raw pixel
			// entries and entries saved by textToJson both load.
			if (joTextProperties.has("percHeight")) {
				controlHeight = percentToHeight(joTextProperties.getDouble("percHeight"));
				controlWidth = this.percentToWidth(joTextProperties.getDouble("percWidth"));
				controlTop = percentToTop(joTextProperties.getDouble("percTop"));
				controlLeft = percentToLeft(joTextProperties.getDouble("percLeft"));
			} else {
				controlHeight = joTextProperties.getInt("intHeight");
				controlWidth = joTextProperties.getInt("intWidth");
				controlTop = joTextProperties.getInt("intTop");
				controlLeft = joTextProperties.getInt("intLeft");
			}
			textView.setControlSize(controlHeight, controlWidth);
			textView.setControlPosition(controlTop, controlLeft);
			
            textView.setTextColor(joTextProperties.getInt("intFontColor"));

            // Stored font sizes refer to a 540x960 reference screen
            float height = displayMetrics.heightPixels/960.0f;
            float width = displayMetrics.widthPixels/540.0f;
            // The geometric mean of the two axis ratios gives one scale factor. On a 1080x1920
            // screen both ratios are 2, so screenRatio is 2.
            double screenRatio = Math.sqrt((double) width * height);
            double density = displayMetrics.density;
            float fontSizeOriginal = (float)joTextProperties.getDouble("intFontSize");
            // Divides by density/2, so density 2 is the reference. Example: size 30 on a 1080x1920
            // screen at density 3 gives 2*30/1.5 = 40.
            float fontSizeFinal = (float) (screenRatio * fontSizeOriginal / (density / 2.0));
            textView.setTextSize(fontSizeFinal);

            textView.setFontName(joTextProperties.getString("strFontName"));
            textView.setAlignment(joTextProperties.getInt("alignment"));
            textView.setTextRotation((float) joTextProperties.getDouble("rotation"));


            if (joTextProperties.has("effect")) {
                int effect = joTextProperties.getInt("effect");
                // -1 stands for "none", which matches textToJson leaving the key out for -1.
                if (effect != -1) {
                    textView.applyEffect(effect);
                }
            }

            if (joTextProperties.has("shadow")) {
                int shadow = joTextProperties.getInt("shadow");
                if (shadow != -1) {
                    textView.applyShadowType(shadow);
                }
            }

            if (joTextProperties.has("bold")) {
                boolean status = joTextProperties.getBoolean("bold");
                textView.setBold(status);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The int cast truncates toward zero, so 0.333 of 900 gives 299, not 300; a save and reload
	 * can lose up to a pixel in each dimension.
	 */
	private int percentToHeight(double v) {
		return (int) (v * backgroundImage.getHeight());
	}

	/**
	 * Left offsets scale with the width, just as top offsets scale with the height.
	 */
	private int percentToLeft(double v) {
		return (int) (v * backgroundImage.getWidth());
	}

	private int percentToWidth(double v) {
		return (int) (v * backgroundImage.getWidth());
	}
	
	private int percentToTop(double v) {
		return (int) (v * backgroundImage.getHeight());
	}

	/**
	 * Inverse of percentToHeight, used when saving heights.
	 */
	private double toPercentHeight(int intHeight) {
		return (intHeight * 1.0) / backgroundImage.getHeight();
	}

	/**
	 * Inverse of percentToLeft, used when saving left offsets.
	 */
	private double toPercentLeft(int intLeft) {
		return (intLeft * 1.0) / backgroundImage.getWidth();
	}

	/**
	 * Maps a size measured against the on-screen background onto the bitmap. Multiplying before
	 * dividing keeps integer precision; for example, 200 * 1080 / 540 = 400.
	 */
	private int scaleWidth(int width, Bitmap bmContainer) {
		return width * bmContainer.getWidth() / backgroundImage.getWidth();
	}

	/**
	 * Height counterpart of scaleWidth, used for the watermark.
	 */
	private int scaleHeight(int height, Bitmap bmContainer) {
		return height * bmContainer.getHeight() / backgroundImage.getHeight();
	}

	/**
	 * Child order is the layer order: later children are drawn on top, bringToFront moves a child
	 * to the end, and serializeCard writes each index as "z".
	 */
	private RelativeLayout canvasLayout;
    private ProgressBar progressBar;

    private CardDataStore templateLoader;

	/**
	 * Always writes fractions rather than int keys, so applyClipartJson takes the fraction branch
	 * when the entry is loaded again. Bitmap-sourced clips embed their base64 image and clip type;
	 * the others store only an image id. A color of 0 is left out, and "focused" is written only
	 * for an expanded clip.
	 */
	private JSONObject clipartToJson(ClipartView clip, int zOrder, boolean includeFocused) {
		JSONObject joClip = new JSONObject();
		try {
            joClip.put("percHeight", toPercentHeight(clip.getControlHeight()));
			joClip.put("percWidth", toPercentWidth(clip.getControlWidth()));
			joClip.put("percTop", toPercentTop(clip.getControlTop()));
			joClip.put("percLeft", toPercentLeft(clip.getControlLeft()));
			joClip.put("transform", clip.getTransformationMatrix());
			joClip.put("rotation", clip.getImageRotation());

			if (clip.isBitmapSource()) {
                joClip.put("imagebase64", clip.getImageBase64());
                joClip.put("cliptype", clip.getClipType());
			} else {
				joClip.put("imageid", clip.getImageId());
			}
			joClip.put("z", zOrder);
			if (clip.isExpanded()) {
				joClip.put("focused", true);
			}
			if (clip.isSilhouette()) {
				joClip.put("isdark", true);
			}
			if (clip.getColor() != 0) {
				joClip.put("color", clip.getColor());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return joClip;
	}

	/**
	 * Serializes a text layer, reversing the font scaling in applyTextJson. In portrait at display
	 * width 1080 and density 3: screenRatio is 540/1080 = 0.5 and densityFactor is 1.5, so a size
	 * of 40 is stored as 0.5*40*1.5 = 30, which the load example turns back into 40.
	 */
	private JSONObject textToJson(FEditText text, int zOrder, boolean includeImageData) {
		JSONObject joText = new JSONObject();
		try {

			joText.put("percHeight", toPercentHeight(text.getControlHeight()));
			joText.put("percWidth", toPercentWidth(text.getControlWidth()));

			joText.put("percTop", toPercentTop(text.getControlTop()));
			joText.put("percLeft", toPercentLeft(text.getControlLeft()));

			joText.put("intFontColor", text.getTextColor());
            int effect = text.getAppliedEffect();
            // -1 is left out so that a reload skips applying an effect or shadow.
            if (effect != -1) {
                joText.put("effect", effect);
            }
            int shadow = text.getShadowType();
            if (shadow != -1) {
                joText.put("shadow", shadow);
            }
            if (text.isTextBold()) {
                joText.put("bold", true);
            }

            WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // The reference is 540 in portrait and 960 otherwise; only the display width is used,
            // so the save and load scalings are exact inverses only on screens with 540:960
            // proportions.
            double portraitWidth = orientation == Configuration.ORIENTATION_PORTRAIT ? 540 : 960;
            double screenRatio = portraitWidth / display.getWidth();
            float densityFactor = getResources().getDisplayMetrics().density / 2.0f;
            float originalFontSize = (float) (screenRatio * text.getTextSize() * densityFactor);
            joText.put("intFontSize", originalFontSize);

			joText.put("strFontName", text.getFontName());
			// Escaping keeps quotes, newlines and non-ASCII characters as plain escape sequences
			// inside the stored JSON.
			joText.put("strMessageText", StringEscapeUtils.escapeJava(text.getText()));

            joText.put("alignment", text.getAlignment());
            joText.put("rotation", text.getTextRotation());

			joText.put("z", zOrder);
			// A visible resize handle marks the focused text, and on reload rebuildCanvas uses
			// that mark to select it.
			if (text.isResizeHandleVisible()) {
				joText.put("focused", true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return joText;
	}

    /**
     * Handles the card menu. The clipart item adds an empty focused ClipartView and makes it
     * selectedView before opening the chooser, so the chooser's result can reach it through
     * loadImageIntoSelected or loadFileIntoSelected. Share, save and OK unlock the viewer before
     * acting. The listener returns true for every item.
     */
    private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			int itemId = item.getItemId();
			if (itemId == R.id.menu_clipart ) {
				ClipartView clipart = new ClipartView(activity);
				clipart.setFocusListener(clipartListener);
				selectedView = clipart;
				clipart.setFocused(true);
				canvasLayout.addView(clipart);

                // The view already exists at this point; the chooser only fills it later.
                activity.openClipartChooser();
			} else if (itemId == R.id.menu_background) {
                activity.openBackgroundChooser();
            } else if (itemId == R.id.menu_canned_text_sub)	{
				// The new text is added after the chooser opens, and the chosen style then reaches
				// it through setTextIntoSelected.
				activity.openCannedTextChooser();

				FEditText newText = new FEditText(activity);
				newText.setFocusListener(textListener);

				// Copies the style of the topmost existing text with an empty message. If the
				// canvas has no text, this is an empty object: applyTextJson then fails at
				// "intHeight" and the new text keeps its default geometry and style.
				JSONObject joTextProperties = getLastTextJson();
				try {
					joTextProperties.put("strMessageText", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				applyTextJson(newText, joTextProperties);
                selectedView = newText;
                newText.setFocused(true);

				canvasLayout.addView(newText);

			} else if (itemId == R.id.menu_share_sub) {
				activity.unlockViewer();
                activity.shareCard();
            } else if (itemId == R.id.menu_png_sub) {
				activity.unlockViewer();
                activity.onSaveRequested();
            } else if (itemId == R.id.menu_ok_sub) {
                activity.unlockViewer();
            }

			return true;
		}
	};

    /**
     * Set true once rebuildCanvas has finished.
     */
    private boolean layoutLoaded = false;
	
	/**
	 * A layer entry before sorting. Type 0 is clipart and 1 is text; zOrder stays 0 when "z" is
	 * absent or not an int.
	 */
	private class LayerItem {
		int type;
		int zOrder;
		JSONObject json;
		
		public LayerItem(JSONObject json, int type) {
			this.type = type;
			if (json.has("z")) {
				try {
					this.zOrder = json.getInt("z");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			this.json = json;
		}
		
	}

	/**
	 * Rebuilds the views and then locks every layer with the menu hidden. Because
	 * setEditMode(false) runs last, it overrides any focus or edit mode that rebuildCanvas set
	 * from "focused" flags.
	 */
	private Runnable populateRunnable = new Runnable() {
        public void run() {
            rebuildCanvas();
            setEditMode(false);
        }
    };

    /**
     * Clears focus on every text layer; the focus callbacks use it together with unfocusCliparts
     * so that only one layer is focused at a time.
     */
    private void unfocusTexts() {
        for (int i = 0; i < canvasLayout.getChildCount(); i++) {
            View child = canvasLayout.getChildAt(i);
            if (child instanceof FEditText) {
                FEditText text = (FEditText) child;
                text.setFocused(false);
            }
        }
    }

    private void unfocusCliparts() {
        for (int i = 0; i < canvasLayout.getChildCount(); i++) {
            View child = canvasLayout.getChildAt(i);
            if (child instanceof ClipartView) {
                ClipartView clip = (ClipartView) child;
                clip.setFocused(false);
            }
        }
    }
 
    /**
     * Merges texts (added first) and cliparts into one list and sorts them by z. Collections.sort
     * is stable, so at equal z the texts stay below the cliparts. Example: a text with z=2 and
     * clips with z=0 and z=1 are added as clip0, clip1, text, leaving the text on top.
     */
    private void rebuildCanvas() {
		List<LayerItem> allItems = new ArrayList<BradeTraFragment.LayerItem>(); 
		if (this.jaTexts != null && this.jaTexts.length() > 0) {
			for (int i = 0; i < jaTexts.length(); i++) {
				try {
					JSONObject joText = jaTexts.getJSONObject(i);
					LayerItem layerItem = new LayerItem(joText, 1);
                    allItems.add(layerItem);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (this.jaCluparts != null && this.jaCluparts.length() > 0) {
			for (int i = 0; i < jaCluparts.length(); i++) {
				try {
					JSONObject joClip = jaCluparts.getJSONObject(i);
					LayerItem layerItem = new LayerItem(joClip, 0);
					allItems.add(layerItem);
                } catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		Collections.sort(allItems, new Comparator<LayerItem>() {

			@Override
			public int compare(LayerItem lhs, LayerItem rhs) {
                // Subtraction is enough here because z values are small child indexes.
                return lhs.zOrder - rhs.zOrder;
            }
			
		});
		
		// Every current layer is discarded before rebuilding, including edits that were not saved.
		canvasLayout.removeAllViews();

		

		for (int i = 0; i < allItems.size(); i++) {
			LayerItem item = allItems.get(i);
			if (item.type == 0) {
				JSONObject joClip = item.json;
                // Empty objects are skipped, so no blank view is added for them.
                if (joClip.length() > 0) {
                    ClipartView clipart = new ClipartView(activity);
                    clipart.setFocusListener(clipartListener);
                    applyClipartJson(clipart, joClip);
                    canvasLayout.addView(clipart);
                    // A focused entry turns edit mode on, which focuses and unlocks the children
                    // added so far; this entry then takes its stored flag and becomes
                    // selectedView.
                    if (joClip.has("focused")) {
                        setEditMode(true);
                        try {
                            boolean bFocus = joClip.getBoolean("focused");
                            clipart.setFocused(bFocus);
                            selectedView = clipart;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
			} else if (item.type == 1) {
				JSONObject joText = item.json;
                if (joText.length() > 0) {
                    FEditText text = new FEditText(activity);
                    text.setFocusListener(textListener);
                    applyTextJson(text, joText);

                    canvasLayout.addView(text);
                    if (joText.has("focused")) {
                        setEditMode(true);
                        try {
                            boolean bFocus = joText.getBoolean("focused");
                            text.setFocused(bFocus);
                            selectedView = text;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
		}

        layoutLoaded = true;
	}

	/**
	 * Finds the last FEditText in child order, which is the topmost text, and serializes it with
	 * its index as z; returns an empty object when there is no text.
	 */
	private JSONObject getLastTextJson() {
		FEditText lastTextView = null;
		int itemIndex = 0;
		for (int i = 0; i < canvasLayout.getChildCount(); i++) {
			View child = canvasLayout.getChildAt(i);
			if (child instanceof FEditText) {
				lastTextView = (FEditText) child;
				itemIndex = i;
			}
		}
		
		if (lastTextView == null) {
			return new JSONObject();
		}

		return textToJson(lastTextView, itemIndex, false);
	}

    /**
     * Slides the menu button up by its own height to hide it and back to 0 to show it; its
     * visibility is left to setEditMode.
     */
    private void setToolbarVisible(boolean visible) {
        if (visible) {
            menuButton.animate().translationY(0);
        } else {
            menuButton.animate().translationY(-menuButton.getHeight());
        }
    }


    /**
     * Composites the card into a frame bitmap of width x height. Each visible layer's bitmap is
     * drawn at the origin of a copy of the background in child order, then that copy is scaled
     * into the frame inset by border. For width 1080 and border 18, the destination runs from x=18
     * to 1062. Returns null when the background has no drawing-cache bitmap.
     */
    private Bitmap renderCard(int border, int width, int height, boolean includeWatermark) {
        // Destroying the cache first makes the capture show the current background instead of an
        // earlier one.
        backgroundImage.destroyDrawingCache();
        backgroundImage.setDrawingCacheEnabled(true);
        Bitmap bmBackground = backgroundImage.getDrawingCache();
        if (bmBackground == null) {
            return null;
        }
        // Canvas needs a mutable bitmap, so the cache is copied into a mutable ARGB_8888 one
        // before anything is drawn on it.
        Bitmap bmFinal = bmBackground.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bmFinal);

        for (int i = 0; i < canvasLayout.getChildCount(); i++) {
            View child = canvasLayout.getChildAt(i);
            if (child instanceof ClipartView) {
                ClipartView clipart = (ClipartView) child;
                if (clipart.getVisibility() != View.VISIBLE) {
                    continue;
                }
                Bitmap bm = clipart.getImageBitmap();
                if (bm == null) {
                    continue;
                }
                canvas.drawBitmap(bm, 0, 0, null);
            } else if (child instanceof FEditText) {
                FEditText textview = (FEditText) child;
                if (textview.getVisibility() != View.VISIBLE) {
                    continue;
                }
                Bitmap bm = textview.getTextAsBitmap();
                if (bm == null) {
                    continue;
                }
                canvas.drawBitmap(bm, 0, 0, null);
            }

        }

        Bitmap bmFrame = loadNinePatch(R.drawable.card2_draft_ninepatch, width, height);
        Canvas frCan = new Canvas(bmFrame);
        Rect src = new Rect(0,0, bmFinal.getWidth(), bmFinal.getHeight());
        Rect dst = new Rect(border, border, width - border, height - border);
        frCan.drawBitmap(bmFinal, src, dst, null);

        watermark.destroyDrawingCache();
        watermark.setDrawingCacheEnabled(true);
        Bitmap bmWatermark = watermark.getDrawingCache();
        // The watermark is drawn only when includeWatermark is set.
        if (includeWatermark && bmWatermark != null) {
            // The watermark view is sized against the on-screen background, so it is scaled by the
            // same ratio that maps the background view to bmFinal.
            int nWidth = scaleWidth(bmWatermark.getWidth(), bmFinal);
            int nHeight = scaleHeight(bmWatermark.getHeight(), bmFinal);

            Bitmap scaledWatermark = Bitmap.createScaledBitmap(bmWatermark, nWidth, nHeight, true);

            int left = 30;
            // The watermark is placed 30 px from the left and 4 px above the bottom edge of the
            // frame.
            int top = height - nHeight - 4;
            frCan.drawBitmap(scaledWatermark, left, top, null);
        }
        // Runs after every render, whether or not a watermark was drawn, so the on-screen
        // watermark ends up hidden.
        watermark.setVisibility(View.GONE);
        return bmFrame;
    }

    /**
     * Renders the card at full screen size with a 6 dp border and no watermark, scales it to
     * 100x158 in portrait or 158x100 otherwise, and encodes it as JPEG at quality 95; returns an
     * empty array when rendering fails.
     */
    private byte[] renderThumbnail() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        int padding = dpToPx(6);
        Bitmap bmThumbnail = renderCard(padding, displayMetrics.widthPixels, displayMetrics.heightPixels, false);

        if (bmThumbnail != null) {
            int newWidth = 100;
            int newHeight = 158;
            if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                newWidth = 158;
                newHeight = 100;
            }

            Bitmap bmThumbSmall = Bitmap.createScaledBitmap(bmThumbnail, newWidth, newHeight, true);
            if (bmThumbSmall != null) {
                bmThumbSmall.compress(Bitmap.CompressFormat.JPEG, 95, bos);
            }
        }

        return bos.toByteArray();
    }

    /**
     * Rounds to the nearest pixel; for example, 6 dp at density 3 gives 18 px.
     */
    private int dpToPx(float dp) {
        float px = dp * getResources().getDisplayMetrics().density;
        return Math.round(px);
    }

    /**
     * Assigned in onCreateView; the cast throws ClassCastException if the host is a different
     * activity.
     */
    private BradeTraSliderActivity activity;

    /**
     * Returns null when the background came from a file or base64 data, because those loaders
     * clear chosenImageId.
     */
    public String getBackgroundImageId() {
		return chosenImageId;
	}

    /**
     * Collects the image id of each clipart in child order, bottom to top.
     */
    public List getClipartIds() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < canvasLayout.getChildCount(); i++) {
            View child = canvasLayout.getChildAt(i);
            if (child instanceof ClipartView) {
                ClipartView clipart = (ClipartView) child;
                ids.add(clipart.getImageId());
            }
        }
        return ids;
    }

    /**
     * serializeCard fills joWrapper and returns the message text; the thumbnail is then rendered
     * from the current screen state.
     */
    public CardData buildCardData() {
        CardData cd = new CardData();

        JSONObject joWrapper = new JSONObject();
        String message = serializeCard(joWrapper, false);

        cd.title = cardName;
        cd.message = message;
        byte[] thumbnail = renderThumbnail();
        cd.thumbnail = thumbnail;
        cd.data = joWrapper.toString();

        return cd;
    }

    /**
     * Serializes every layer using its child index as z, which makes rebuildCanvas restore the
     * same stacking. Returns the text of the first FEditText in child order, the bottom-most text,
     * or "" when there is none.
     */
    public String serializeCard(JSONObject joCard, boolean includeImageData) {
		JSONArray jaClips = new JSONArray();
		JSONArray jaTexts = new JSONArray();
		
		FEditText textView = null;

        for (int i = 0; i < canvasLayout.getChildCount(); i++) {
			View child = canvasLayout.getChildAt(i);

			if (child instanceof ClipartView) {
				ClipartView clipartView = (ClipartView) child;
				JSONObject joClip = clipartToJson(clipartView, i, includeImageData);
				jaClips.put(joClip);
			} else if (child instanceof FEditText) {
				FEditText currentText = (FEditText) child;
				// Only the first text seen is kept as the message source.
				if (jaTexts.length() == 0) {
					textView = currentText;
				}
				JSONObject joClip = textToJson(currentText, i, includeImageData);
				jaTexts.put(joClip);
			}
		}

		try {
            // Background sources are written in priority order: id, then URL, then base64. With
            // org.json, putting a null value removes the key, so if all three are null no
            // background key is written.
            if (chosenImageId != null) {
                joCard.put("bckimageid", chosenImageId);
            } else if (backgroundImageUrl != null) {
                joCard.put("bckimageurl", backgroundImageUrl);
            } else {
                joCard.put("bckimagebase64", backgroundBase64);
            }

			joCard.put("Orientation", orientation);
			joCard.put("Cliparts", jaClips);
			joCard.put("FancyTexts", jaTexts);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (textView == null) {
			return "";
		}

		return textView.getText();
	}

    /**
     * Background keys are handled in the order id, URL, file, base64, so a later key replaces what
     * an earlier one displayed. A JSONException skips the remaining background keys, but the layer
     * arrays are still read.
     */
    public void loadCardInfo(JSONObject joCardInfo) {
		Log.v("BradeTraFragment", "joCardInfo " + joCardInfo.toString());

        try {
            if (joCardInfo.has("bckimageid")) {
                chosenImageId = joCardInfo.getString("bckimageid");
                progressBar.setVisibility(View.VISIBLE);
                // Shows the thumbnail first and then the full image in the same view, and only the
                // full load hides the progress bar; both templates come from onReady, which calls
                // this method after setting them.
                String thumbUrl = thumbUrlTemplate.replace("${imgid}", chosenImageId);
                imageLoader.displayImage(thumbUrl, backgroundImage);

                String fullUrl = imageUrlTemplate.replace("${imgid}", chosenImageId);
                imageLoader.displayImage(fullUrl, backgroundImage, hideProgressListener);
            }

            if (joCardInfo.has("bckimageurl")) {
                backgroundImageUrl = joCardInfo.getString("bckimageurl");
                progressBar.setVisibility(View.VISIBLE);
                imageLoader.displayImage(backgroundImageUrl, backgroundImage, hideProgressListener);
            }
			
			if (joCardInfo.has("bckimagefile")) {
                String bckimagefile = joCardInfo.getString("bckimagefile");
                // The file is re-encoded as JPEG at quality 90 and as base64, so serializeCard can
                // save it as "bckimagebase64".
                Bitmap bmBackground = BitmapFactory.decodeFile(bckimagefile);
                if (bmBackground != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bmBackground.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    byte[] byteArray = stream.toByteArray();
                    backgroundBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    backgroundImage.setImageBitmap(bmBackground);
                    chosenImageId = null;

                }
			}

			if (joCardInfo.has("bckimagebase64")) {
                backgroundBase64 = joCardInfo.getString("bckimagebase64");
                if (backgroundBase64 != null) {
                    byte[] decodedString = Base64.decode(backgroundBase64, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    backgroundImage.setImageBitmap(decodedByte);
                    chosenImageId = null;
                }
			}

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Missing keys leave the previous arrays in place, so a card without layers can rebuild
        // the layers of an earlier card.
        if (joCardInfo.has("Cliparts")) {
			try {
				this.jaCluparts = joCardInfo.getJSONArray("Cliparts");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (joCardInfo.has("FancyTexts")) {
			try {
				this.jaTexts = joCardInfo.getJSONArray("FancyTexts");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// rebuildCanvas reads backgroundImage's size for every fraction, so it is posted to run
		// later rather than immediately, after the background view has had a layout pass.
		handler.postDelayed(populateRunnable, 100);
	}

	/**
	 * Builds a name of the form category_<millis>.jpg from the current time in milliseconds.
	 */
	private String buildFileName(String category) {
		Calendar c = Calendar.getInstance();
		long timeInMillis = c.getTimeInMillis();
		String fileName = category + "_" + timeInMillis + ".jpg";
		return fileName;
	}

	/**
	 * Exports a watermarked render to the external cache directory. The size is the screen minus
	 * 10 dp, and a further 65 dp is removed along the long axis when that axis is over 728 dp.
	 * Example at density 2 on a portrait 1080x1920 screen: padding 20 gives 1060x1900, and because
	 * 1900 > 1456 the height drops by 130 to 1770.
	 */
	public String exportCardImage(boolean includeFakeWatermark, String category) {
        int padding = dpToPx(10);
		int height = displayMetrics.heightPixels - padding;
		int width = displayMetrics.widthPixels - padding;

		int headerHeight = 65;

        if (orientation == Configuration.ORIENTATION_PORTRAIT && height > dpToPx(728)) {
            height -= dpToPx(headerHeight);
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && width > dpToPx(728)) {
            width -= dpToPx(headerHeight);
        }

        // The frame border is 6 dp, smaller than the 10 dp padding removed from the screen size.
        int border = dpToPx(6);
        Bitmap bmFinal = renderCard(border, width, height, true);
        if (bmFinal == null) {
            return null;
        }

		String fileName = buildFileName(category);
		Context applicationContext = getActivity().getApplicationContext();
		File extDir = applicationContext.getExternalCacheDir();
		File file = new File(extDir + "/" + fileName);

		OutputStream fOut = null;
		try {
			// The stream is opened here and closed after compressing.
			fOut = new FileOutputStream(file);
			bmFinal.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		try {
			if (fOut != null) {
				fOut.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null when the file could not be opened. Otherwise the path is returned; the return value
		// does not show whether the write worked.
		return file.getAbsolutePath();
	}

    /**
     * Binds the views and the click listeners, reads the orientation argument, then registers the
     * CardDataStore listener before calling load(), so the callback is already in place however
     * load() delivers it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_card_viewer, container, false);
        activity = (BradeTraSliderActivity) getActivity();
        appContext = activity.getApplicationContext();

        displayMetrics = getResources().getDisplayMetrics();
        watermark = (TextView) rootView.findViewById(R.id.tvWatermark);
        canvasLayout = (RelativeLayout) rootView.findViewById(R.id.rlClipartCanvas);
        backgroundImage = (ImageView) rootView.findViewById(R.id.ivBackgroundImage);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbFinalImageLoader);
        menuButton = (ImageView) rootView.findViewById(R.id.ivAddClipart);
		// Builds a fresh popup menu with icons on each tap and routes item clicks to
		// menuItemListener.
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(activity, menuButton);
				Menu menu = popupMenu.getMenu();

                PopupMenuHelper.showIcons(popupMenu);

                MenuInflater menuInflater = popupMenu.getMenuInflater();
				menuInflater.inflate(R.menu.card_face_menu, menu);

				popupMenu.setOnMenuItemClickListener(menuItemListener);
				
				popupMenu.show();
			}
		});
		
		// Taps on empty canvas toggle the activity toolbar; in edit mode they also show the menu
		// button and clear focus on every layer.
		canvasLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BradeTraSliderActivity) getActivity()).updateToolbarVisibility();
				if (isEditable()) {
					menuButton.startAnimation(BradeTraSliderActivity.fadeInAnimation);
					setToolbarVisible(true);
                    unfocusCliparts();
                    unfocusTexts();
				}
			}
		});

        final Bundle args = getArguments();
        if (args != null) {
			// Bundle.getInt returns 0 when the key is missing, and 0 is not ORIENTATION_PORTRAIT,
			// so the portrait checks then pick the landscape sizes while export's landscape check
			// is false.
			orientation = args.getInt("orientation_type");
		}

		templateLoader = CardDataStore.getInstance(appContext);
        templateLoader.setListener(new CardUpdateListener() {
            @Override
            public void onReady() {
                // Templates in which "${imgid}" is replaced by a background id; setting them
                // before loadCardInfo meets that method's precondition.
                imageUrlTemplate = templateLoader.getCardPart(6);
                thumbUrlTemplate = templateLoader.getCardPart(5);
                clipartCategory = templateLoader.getCardPart(3);
                if (args != null) {
                    String id = args.getString("card_info_id");
                    // The card JSON is looked up in the app-wide cache by the "card_info_id"
                    // argument; an absent entry leaves the canvas empty.
                    JSONObject joCardinfo = (JSONObject) TheApp.cardInfoCache.get(id);
                    if (joCardinfo != null) {
                        loadCardInfo(joCardinfo);
                    }
                }
            }
        });
        templateLoader.load();

		return rootView;
	}
	
	/**
	 * Layer that receives chooser results; it is set when a layer gains focus or is created from
	 * the menu or from JSON.
	 */
	private View selectedView = null;

    private String imageUrlTemplate = null;
    private String thumbUrlTemplate = null;
    private String backgroundImageUrl = null;
    private String backgroundBase64 = null;

	/**
	 * Passes the back press to the selected layer and returns whether that layer consumed it; on
	 * every call it also empties the app-wide card info cache.
	 */
	public boolean clearEditing() {
        userVisible = false;
        boolean handled = false;
        if (selectedView instanceof FEditText) {
			handled = ((FEditText) selectedView).handleBackPressed();
		} else if (selectedView instanceof ClipartView) {
			handled = ((ClipartView) selectedView).handleBack();
		}
        TheApp.cardInfoCache.clear();
        return handled;
	}

	/**
	 * true focuses and unlocks every layer and shows the menu button; false unfocuses and locks
	 * every layer and sets the button to GONE.
	 */
	public void setEditMode(boolean b) {
		editable = b;
		for (int i = 0; i < canvasLayout.getChildCount(); i++) {
			View child = canvasLayout.getChildAt(i);
			if (child instanceof ClipartView) {
				ClipartView clipart = (ClipartView) child;
				clipart.setFocused(b);
				clipart.setLocked(!b);
			} else if (child instanceof FEditText){
				FEditText text = (FEditText) child;
				text.setFocused(b);
				text.setLocked(!b);
			}
		}
		
		if (b) {
			menuButton.setVisibility(View.VISIBLE);
		} else {
			menuButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Chains the background loads: whether the thumbnail completes or fails, the full image is
	 * then requested into the same view with hideProgressListener.
	 */
	private ImageLoadingListener templateLoadListener = new ImageLoadingListener() {

        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            String fullUrl = imageUrlTemplate.replace("${imgid}", chosenImageId);
            imageLoader.displayImage(fullUrl, backgroundImage, hideProgressListener);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            String fullUrl = imageUrlTemplate.replace("${imgid}", chosenImageId);
            imageLoader.displayImage(fullUrl, backgroundImage, hideProgressListener);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    /**
     * Hides the progress bar only when loading completes; after a failure or cancel it stays
     * visible.
     */
    private ImageLoadingListener hideProgressListener = new ImageLoadingListener() {
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    /**
     * A null path or a missing file is ignored. Portrait passes 960 and 540 to decodeScaled, other
     * orientations pass 540 and 960. On success the id and URL are cleared, so serializeCard
     * stores the base64 data.
     */
    public void loadBackgroundFile(String filePath) {
		if (filePath == null) {
			return;
		}
		File imgFile = new File(filePath);
		if (imgFile.exists()) {
			String absolutePath = imgFile.getAbsolutePath();

            int minSize = orientation != Configuration.ORIENTATION_PORTRAIT  ? 540 : 960;
            int maxSize = orientation == Configuration.ORIENTATION_PORTRAIT  ? 540 : 960;

            Bitmap bitmap = BitmapUtils.decodeScaled(absolutePath, minSize, maxSize);
            if (bitmap != null) {
                backgroundBase64 = BitmapUtils.toBase64(bitmap, Bitmap.CompressFormat.JPEG, 90);
                backgroundImage.setImageBitmap(bitmap);
                chosenImageId = null;
                backgroundImageUrl = null;
            }
		}
	}

    /**
     * thumbUrlTemplate must already have been set by onReady. The thumbnail's listener then loads
     * the full image from urlTemplate, and because chosenImageId is set, serializeCard saves it as
     * the id.
     */
    public void setBackgroundImage(String urlTemplate, String id) {
        imageUrlTemplate = urlTemplate;
        chosenImageId = id;

        progressBar.setVisibility(View.VISIBLE);
        String thumbUrl = thumbUrlTemplate.replace("${imgid}", chosenImageId);
        imageLoader.displayImage(thumbUrl, backgroundImage, templateLoadListener);
    }
    
    /**
     * Missing files are ignored; the view is shown and raised only when setImageFromPath reports
     * success.
     */
    public void loadClipartFile(ClipartView clipart, String filePath, int clipType) {
		File imgFile = new File(filePath);
		if (imgFile.exists()) {
			String absolutePath = imgFile.getAbsolutePath();
            boolean imageLoaded = clipart.setImageFromPath(absolutePath, clipType);
            if (imageLoaded) {
                clipart.setVisibility(View.VISIBLE);
                clipart.bringToFront();
            }
		}
	}
    
    /**
     * Keeps the category and placeholder in fields so later rebuilds from "imageid" entries use
     * the same values.
     */
    public void loadClipartImage(ClipartView clipart, String category, Drawable placeHolder, String imageId) {
        clipartCategory = category;
        placeholder = placeHolder;
        clipart.setImageFromUrl(category, imageId, placeHolder);
		clipart.setVisibility(View.VISIBLE);
		clipart.bringToFront();
	}

	/**
	 * Acts only when the selected layer is a clipart; a null path is ignored.
	 */
	public void loadFileIntoSelected(String filePath, int clipType) {
		if (filePath == null) {
			return;
		}
        if (selectedView instanceof ClipartView) {
            ClipartView clipart = (ClipartView) selectedView;
            loadClipartFile(clipart, filePath, clipType);
        }
    }

    /**
     * Ignored unless the selected layer is a clipart.
     */
    public void loadImageIntoSelected(String category, Drawable placeholder, String imageId) {
        if (selectedView instanceof ClipartView) {
            ClipartView clipartView = (ClipartView) selectedView;
            loadClipartImage(clipartView, category, placeholder, imageId);
        }
    }

    /**
     * Applies a chosen canned text to the selected text layer; the position is applied only when
     * the current text is empty, as it is for a text just added from the menu.
     */
    public void setTextIntoSelected(String style, int position) {
        if (selectedView == null) {
            return;
        }

        if (selectedView instanceof FEditText) {
            FEditText fEditText = (FEditText) selectedView;
            String text = fEditText.getText();
            if (text.isEmpty()) {
                fEditText.setPosition(position);
            }
            fEditText.setText(style);
            selectedView.setVisibility(View.VISIBLE);
            selectedView.bringToFront();
        }

    }

    /**
     * Shows or hides the on-screen watermark; renderCard hides it again after each render.
     */
    public void setWatermarkVisible(boolean visible) {
        if (visible) {
            watermark.setVisibility(View.VISIBLE);
        } else {
            watermark.setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks from clipart layers. Focus is exclusive, and gaining focus makes a layer
     * selectedView and raises it. The crop callback duplicates the clip, while the back and
     * send-to-back callbacks open the gallery and camera crop flows with request value 100.
     */
    private ClipartListener clipartListener = new ClipartListener() {

        @Override
        public void onEditFinished() {
            setToolbarVisible(true);
        }

        @Override
        public void onToolsVisibilityChanged(boolean focusGained) {
            // The toolbar is hidden while a clip's tools are showing.
            setToolbarVisible(!focusGained);
        }

        @Override
        public void onColorToolToggled(boolean resizing) {

        }

        @Override
        public void onDuplicateRequested() {
            // Reopens the clipart chooser, which delivers into whatever selectedView currently is.
            BradeTraSliderActivity activity = (BradeTraSliderActivity) getActivity();
            activity.openClipartChooser();
        }

        @Override
        public void onCropRequested(ClipartView clipart) {
            // Using the child count as z places the copy after every existing layer.
            int ind = canvasLayout.getChildCount();
            final JSONObject joVert = clipartToJson(clipart, ind, false);
            try {
                // Moves the copy down and right by 5% of the background size; for example, percTop
                // 0.30 becomes 0.35.
                joVert.put("percTop", toPercentTop(clipart.getControlTop()) + 0.05);
                joVert.put("percLeft", toPercentLeft(clipart.getControlLeft()) + 0.05);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final ClipartView newClipart = new ClipartView(activity);
            newClipart.setFocusListener(clipartListener);
            applyClipartJson(newClipart, joVert);

            canvasLayout.addView(newClipart);
            clipart.setFocused(false);
            newClipart.setFocused(true);
        }

        @Override
        public void onFocusChanged(ClipartView clipartView, boolean isForegrounded) {
            // Only gaining focus is handled: every layer is unfocused first so the new one ends up
            // as the only focused layer.
            if (isForegrounded) {
                unfocusCliparts();
                unfocusTexts();
                clipartView.setFocused(true);
                clipartView.bringToFront();
                selectedView = clipartView;
                setToolbarVisible(false);
            }
        }

        @Override
        public void onBackRequested() {
            BradeTraSliderActivity activity = (BradeTraSliderActivity) getActivity();
            activity.openCropFromGallery(100);
        }

        @Override
        public void onSendToBackRequested() {
            BradeTraSliderActivity activity = (BradeTraSliderActivity) getActivity();
            activity.openCropFromCamera(100);
        }

        @Override
        public void onRemoveRequested(ClipartView clip) {
            // Removes the view only; selectedView is not changed here.
            canvasLayout.removeView(clip);
        }
    };

    /**
     * Callbacks from text layers, matching clipartListener: applyToEditText duplicates a text with
     * an offset, applyWithFlag gives focus exclusively, and refreshEditText removes the text.
     */
    private TextEffectListener textListener = new TextEffectListener() {

        @Override
        public void clearEffects() {
            setToolbarVisible(true);
        }

        @Override
        public void setShadowEnabled(boolean b) {
            // The toolbar is hidden while the flag is true and shown again when it is false.
            setToolbarVisible(!b);
        }

        @Override
        public void setGlowEnabled(boolean resizing) {

        }

        @Override
        public void applyDefault() {
            BradeTraSliderActivity activity = (BradeTraSliderActivity) getActivity();
            // Opens the canned text chooser, whose result reaches the selected text through
            // setTextIntoSelected.
            activity.openCannedTextChooser();
        }

        @Override
        public void applyToEditText(FEditText text) {
            // The copy gets z equal to the child count, so it is serialized above all current
            // layers.
            int ind = canvasLayout.getChildCount();
            final JSONObject joVert = textToJson(text, ind, false);
            try {
                joVert.put("percTop", toPercentTop(text.getControlTop()) + 0.05);
                joVert.put("percLeft", toPercentLeft(text.getControlLeft()) + 0.05);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final FEditText newText = new FEditText(activity);
            newText.setFocusListener(textListener);
            applyTextJson(newText, joVert);

            // Focus moves to the copy before it is added, so the copy appears already focused on
            // top.
            text.setFocused(false);
            newText.setFocused(true);
            canvasLayout.addView(newText);
        }

        @Override
        public void applyWithFlag(FEditText text, boolean focused) {
            // Only gaining focus is handled, with the same exclusive focus and selection steps as
            // clipart focus.
            if (focused) {
                unfocusCliparts();
                unfocusTexts();
                text.setFocused(true);
                text.bringToFront();
                selectedView = text;
                setToolbarVisible(false);
            }
        }

        @Override
        public void refreshEditText(FEditText text) {
            // Removes the text view from the canvas.
            canvasLayout.removeView(text);
        }

        @Override
        public void setUnderline(boolean b) {

        }
    };
}
