/*
 * Shows one clip-art image inside a frame (controlLayout) that the user can drag, resize, pinch,
 * rotate, flip and recolor, and reports user actions to a ClipartListener. The image comes from a
 * URL through the shared ImageLoader, from a Base64 string or from a file path, and every path
 * ends in updateImage, which redraws the stored bitmap through the flip matrix transform and
 * applies the chosen color filter. Gestures are split over three touch listeners: the expander and
 * controlLayout listeners only set expanderTouched and touchMode, and contentLayout's listener
 * acts on them, treating a down with no mode as a tap on the background. Rotation is kept on
 * controlLayout and flips in transform, and both can be read back for saving.
 */
package clipart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import bys.activities.BradeTraSliderActivity;
import bys.activities.ImageCroperActivity;
import bys.customviews.colorpicker.ColorPickerView;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONException;

import res.DrawableIds;
import res.LayoutIds;
import res.MenuIds;
import res.StringIds;
import res.ViewIds;

import com.nostra13.universalimageloader.core.ImageLoader;
import colorlistener.ColorChangeListener;
import bitmaps.BitmapUtils;
import helpers.PopupMenuHelper;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;

public class ClipartView extends RelativeLayout {

    private static final String LOG_TAG = "ClipartView";

    /**
     * Touch modes read by contentLayout's listener; TOUCH_IDLE must stay the smallest value
     * because ACTION_DOWN tests touchMode > TOUCH_IDLE to tell a frame touch from a background
     * tap.
     */
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_SCALE_ROTATE = 2;
    private static final int TOUCH_IDLE = 0;
    private Context context;
    private RelativeLayout contentLayout;
    /**
     * Package-private so the rotate hold listeners and their tick runnables can animate its
     * rotation directly.
     */
    RelativeLayout controlLayout;
    private ClipartListener listener;
    /**
     * Set only by setImageFromUrl, where it also fills the ${imgid} token of the URL.
     */
    private String imageId;
    /**
     * Holds a Base64 PNG of the image for the Base64 and path loaders; setClipBitmap encodes the
     * bitmap before clipping, so this keeps the unclipped image.
     */
    private String imageBase64;
    private int screenWidth;
    private int screenHeight;
    /**
     * Chosen by the controlLayout listener on each event and reset to TOUCH_IDLE on ACTION_UP and
     * ACTION_POINTER_UP.
     */
    private int touchMode = TOUCH_IDLE;
    private float density;
    private DisplayMetrics displayMetrics;
    private ImageView imageView = null;
    /**
     * The image last loaded (already clipped for the Base64 and path loaders); flips and color are
     * applied to a new copy in updateImage, so this one stays unflipped.
     */
    private Bitmap bitmap = null;
    private ImageView expanderView = null;
    private View rootView = null;
    private boolean focused = false;
    private boolean locked = false;
    /**
     * True after setImageFromBase64 or setImageFromPath, false after setImageFromUrl.
     */
    private boolean bitmapSource;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /*
        Variables for storing original touch coordinates
        and view coordinated before resize/move function
        called from onTouchEvent.
    */
    private float dragStartTop;
    private float dragStartLeft;
    private float touchDownX;
    private float touchDownY;
    private ImageView menuButton;
    private RelativeLayout optionsPanel;
    private Snackbar snackbar;
    /**
     * Holds flips only; rotation is kept on controlLayout. It is applied to a new copy of bitmap
     * on every updateImage and round-trips through getTransformationMatrix and setTransformation.
     */
    Matrix transform = new Matrix();


    /**
     * Routes popup menu item ids to the listener without a null check, so a listener must be set
     * before the menu is shown. Ids that match no branch still count as handled.
     */
    private final PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            if (id == ViewIds.menuSendToBack) {
                listener.onSendToBackRequested();
            } else if (id == ViewIds.menuBack) {
                listener.onBackRequested();
            } else if (id == ViewIds.menuDuplicate) {
                listener.onDuplicateRequested();
            } else if (id == ViewIds.menuTools) {
                listener.onToolsVisibilityChanged(true);
                // setToolsVisible(false) makes the options panel visible.
                ClipartView.this.setToolsVisible(false);
            } else if (id == ViewIds.menuCrop) {
                listener.onCropRequested(ClipartView.this);
            } else if (id == ViewIds.menuRemove) {
                listener.onRemoveRequested(ClipartView.this);
            }
            return true;
        }
    };
    private RelativeLayout colorPanel;
    /**
     * Reference geometry for gestures: a pinch captures all of these at ACTION_POINTER_DOWN, and a
     * single-finger ACTION_DOWN captures startHeight and startWidth for the expander resize, so
     * every move is computed from the start state rather than added step by step.
     */
    private float startDistance = (float) 1, startHeight = 1F, startWidth = 1F,
            startLeft = 1F, startTop = 1F,
            startRotation = 0F, startAngle = 0;
    /**
     * expanderTouched is set by the expander's listener and cleared only on ACTION_UP; pinching is
     * true from a second finger down until any finger lifts.
     */
    private boolean expanderTouched = false, pinching = false;
    /**
     * A clipType of zero or less means no clip shape; a color of 0 means updateImage sets no color
     * filter.
     */
    private int clipType=-1, color=0;
    /**
     * Selects the filter mode in updateImage: SRC_IN paints the color over all visible pixels
     * keeping their alpha, MULTIPLY tints the existing colors.
     */
    private boolean silhouette=false;


    /**
     * inflate with this as root attaches the layout to this view and returns this view, so
     * rootView is the ClipartView itself and it is set to fill its parent.
     */
    public ClipartView(Context context) {
        super(context);
        rootView = initView(context);
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /**
     * Angle in degrees, from -180 to 180, of the line from pointer 1 to pointer 0; needs at least
     * two pointers. Example: pointer 0 at (100,100) and pointer 1 at (0,0) give atan2(100,100) =
     * 45.
     */
    private float angleOf(MotionEvent event) {
        final float xd = event.getX(0) - event.getX(1);
        final float yd = event.getY(0) - event.getY(1);
        final double rad = Math.atan2(yd, xd);
        return (float) Math.toDegrees(rad);
    }

    /**
     * Builds a new bitmap with transform applied and filtering on; for a flip-only matrix the size
     * stays the same. Returns null for a null input.
     */
    private Bitmap transformBitmap(Bitmap original) {
        Bitmap newBitmap = null;
        if (original != null) {
            newBitmap = Bitmap.createBitmap(original, 0, 0,
                    original.getWidth(), original.getHeight(), transform, true);
        }
        return newBitmap;
    }

    /**
     * Averages only the middle row of pixels. Pixels with alpha of 20 or less are left out of the
     * sums but still counted in the divisor (the width), so transparent areas pull the result
     * toward black. Example: width 100 with 50 opaque white pixels gives 12750 / 100 = 127 per
     * channel.
     */
    public static int averageColor(Bitmap bitmap) {
        int y = bitmap.getHeight()/2;
        int size = bitmap.getWidth();
        int a, r, g, b, rSum = 0, gSum = 0, bSum = 0;
        for (int x = 0; x < size; x++) {
            int rgb = bitmap.getPixel(x, y);
            r = Color.red(rgb);
            g = Color.green(rgb);
            b = Color.blue(rgb);
            //consider alpha!
            a = Color.alpha(rgb);
            if (a > 20){
                rSum += r;
                gSum += g;
                bSum += b;
            }
        }
        return Color.rgb(rSum / size, gSum / size, bSum / size);
    }

    /**
     * Converts dp to whole pixels; with density 2.0, dpToPx(75) is 150.
     */
    private int dpToPx(final float dps) {
        return Math.round(dps * this.density);
    }

    /**
     * Inflates the layout, caches display metrics and child views, and attaches every click and
     * touch listener; returns the inflated root.
     */
    private View initView(Context context) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(LayoutIds.clipartView, this);
        displayMetrics = context.getResources().getDisplayMetrics();

        density = displayMetrics.density;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        expanderView = (ImageView) view.findViewById(ViewIds.imgExpander);
        imageView = (ImageView) view.findViewById(ViewIds.clipartImage);
        contentLayout = (RelativeLayout) findViewById(ViewIds.contentLayout);
        controlLayout = (RelativeLayout) findViewById(ViewIds.controlLayout);
        optionsPanel = (RelativeLayout) findViewById((ViewIds.optionsPanel));
        ColorPickerView colorPicker = view.findViewById(ViewIds.colorPicker);
        colorPanel = (RelativeLayout) findViewById((ViewIds.colorPanel));
        Button clipart_colse = (Button) findViewById(ViewIds.clipartClose);
        Button clipart_rotate_left = (Button) findViewById(ViewIds.clipartRotateLeft);
        Button clipart_rotate_right = (Button) findViewById(ViewIds.clipartRotateRight);
        Button clipart_flip_horizontally = (Button) findViewById(ViewIds.clipartFlipHorizontally);
        Button clipart_flip_vertically = (Button) findViewById(ViewIds.clipartFlipVertically);
        Button clipart_color = (Button) findViewById(ViewIds.clipartColor);
        menuButton = (ImageView) findViewById(ViewIds.menuButton);

        // Each picked color is stored and the image redrawn from bitmap, which reapplies transform
        // and the filter with the new color.
        colorPicker.setOnColorChangedListener(new ColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                ClipartView.this.color= color;
                ClipartView.this.updateImage(bitmap);
            }
            @Override
            public void onTouchReleased() {
            }
        });

        // An empty click listener still makes the panel clickable, so taps on it are consumed
        // instead of reaching views underneath.
        optionsPanel.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {

            }
        });
        // A new popup is built on each tap; PopupMenuHelper.showIcons is called before the menu is
        // inflated, and the listener learns that this clip-art gained focus.
        menuButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(ClipartView.this.context, menuButton);
                Menu popupMenu = popup.getMenu();
                PopupMenuHelper.showIcons(popup);
                popup.getMenuInflater().inflate(MenuIds.clipartMenu, popupMenu);
                popup.setOnMenuItemClickListener(menuItemListener);
                popup.show();
                if (listener != null) {
                    listener.onFocusChanged(ClipartView.this, true);
                }
            }
        });
        clipart_flip_horizontally.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // postScale composes with earlier flips, so two horizontal flips cancel out; the
                // image is then redrawn from the unflipped bitmap.
                transform.postScale(-1, 1);
                updateImage(bitmap);
            }
        });
        clipart_flip_vertically.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                transform.postScale(1, -1);
                updateImage(bitmap);
            }
        });
        clipart_color.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs bitmap to be set. The luminance below uses the 0.299/0.587/0.114 weights
                // and is then inverted, so silhouette is chosen for a dark average: rgb(30,30,30)
                // gives about 0.118, inverted 0.882 > 0.8, so the picked color will replace the
                // image's pixels (SRC_IN) instead of tinting them.
                int iDominatColor= averageColor(bitmap);
                int iColorBlackThreshold = Color.rgb(25, 25, 25);
                double luminance = (0.299*Color.red(iDominatColor) +
                        0.587*Color.green(iDominatColor) +
                        0.114*Color.blue(iDominatColor))/255;
                luminance=1-luminance;
                Log.v(LOG_TAG, "iDominatColor "+iDominatColor+" iColorBlackThreshold "+iColorBlackThreshold+" luminance "+
                        androidx.core.graphics.ColorUtils.calculateLuminance(iDominatColor));
                silhouette=(luminance>0.8);
                // Swaps the options panel for the color panel and brings it to the top of the
                // drawing order; the listener call below has no null check.
                optionsPanel.setVisibility(View.GONE);
                colorPanel.setVisibility(View.VISIBLE);
                colorPanel.bringToFront();
                listener.onColorToolToggled(true);
            }
        });
        // Hides the tools panel and tells the listener the tools closed.
        clipart_colse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolsVisibilityChanged(false);
                optionsPanel.setVisibility(View.GONE);
            }
        });

        Button doneWithColorsButton= (Button) findViewById(ViewIds.doneWithColors);
        doneWithColorsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns from the color panel to the options panel without notifying the
                // listener.
                colorPanel.setVisibility(View.GONE);
                optionsPanel.setVisibility(View.VISIBLE);
            }
        });

        Button showHelpButton= (Button) findViewById(ViewIds.showHelp);
        showHelpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The snackbar is kept in a field so its own X action can dismiss it; it stays
                // until dismissed, and setMaxLines(10) lets long help text wrap over up to ten
                // lines.
                snackbar = Snackbar.make(colorPanel, context.getString(StringIds.colorHelp),
                        Snackbar.LENGTH_INDEFINITE);
                TextView tv = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                tv.setMaxLines(10);
                snackbar.setAction(" X ", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
                snackbar.show();
            }
        });

        // These listeners give one 5-degree step per tap and repeated steps while held.
        clipart_rotate_right.setOnTouchListener(new ClockwiseHoldListener(this));
        clipart_rotate_left.setOnTouchListener(new CounterClockwiseHoldListener(this));

        clipart_colse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolsVisibilityChanged(false);
                optionsPanel.setVisibility(View.GONE);
            }
        });

        // Only records that the touch started on the expander and returns false so the event is
        // not consumed; controlLayout's listener reads the flag.
        this.expanderView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                expanderTouched = true;
                Log.v(LOG_TAG, "imgExpander  Event.x " + event.getX() + ", Event.Y " + event.getY());
                return false;
            }
        });

        // Runs on every event that reaches the frame and only chooses touchMode; returning false
        // leaves the event unconsumed.
        this.controlLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Resize when the touch began on the expander view, move otherwise
                if (expanderTouched) {
                    touchMode = TOUCH_SCALE_ROTATE;
                } else {
                    touchMode = TOUCH_MOVE;
                }
                return false;
            }
        });

        this.contentLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A locked clip-art ignores every gesture here, including the background tap that
                // would end editing.
                if (locked) {
                    return false;
                }

                float angle, scale, newWidth, newHeight;

                switch (event.getAction() & MotionEvent.ACTION_MASK) { // get only the lower 8 bits
                    //TOUCH DOWN
                    case MotionEvent.ACTION_DOWN:
                        // A mode set by the frame listeners means the touch is on the frame: the
                        // start geometry is saved and true is returned so the following events
                        // arrive here. With no mode the touch counts as a background tap, which
                        // ends editing.
                        if (touchMode > TOUCH_IDLE) {
                            // Just store the coordinates;
                            dragStartTop = controlLayout.getTop();
                            dragStartLeft = controlLayout.getLeft();
                            startHeight = controlLayout.getHeight();
                            startWidth = controlLayout.getWidth();
                            touchDownX = event.getX();
                            touchDownY = event.getY();
                            return true;
                        } else {
                            // Moving to background click
                            if (listener != null) {
                                listener.onEditFinished();
                            }
                            return false;
                        }
                    // POINTER DOWN - second finger down event
                    // Starts the pinch mode
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Store start values when entering pinch
                        // This is now the "reference" state
                        pinching = true;
                        // Pinch start: later moves compare against this snapshot; this case then
                        // leaves the switch and returns false.
                        startDistance = spacing(event);
                        startLeft = controlLayout.getLeft();
                        startTop = controlLayout.getTop();
                        startHeight = controlLayout.getHeight();
                        startWidth = controlLayout.getWidth();
                        startRotation = controlLayout.getRotation();
                        startAngle = angleOf(event);
                        break;
                    // MOVE
                    case MotionEvent.ACTION_MOVE:
                        // Pinch resizing and rotating only run while exactly two pointers are
                        // down; a third finger stops updates without ending the pinch.
                        if (pinching) {
                            // Handle size
                            if (event.getPointerCount() == 2) {
                                scale = spacing(event);

                                // Spacings of 10 px or less skip resizing, but rotation below
                                // still updates.
                                if (scale > 10f) {
                                    // Example: start spacing 200, now 300 gives 1.5; a 200x100
                                    // frame becomes 300x150 and moves up 50 and left 25, so it
                                    // grows around its center. The new size must exceed 75 dp high
                                    // and 50 dp wide, otherwise size and position both stay.
                                    float resizeRelation = scale / startDistance;

                                    newHeight = startHeight * resizeRelation;
                                    newWidth = startWidth * resizeRelation;
                                    if (newHeight > dpToPx(75) && newWidth > dpToPx(50)){
                                        setControlSize(newHeight, newWidth);
                                        float sizeDiffHeight = startHeight * (resizeRelation - 1);
                                        float sizeDiffWidth = startWidth * (resizeRelation - 1);
                                        setControlPosition(
                                                startTop - (sizeDiffHeight/2),
                                                startLeft - (sizeDiffWidth/2));
                                    }
                                }

                                // Handle rotation
                                angle = angleOf(event);
                                // Rotation is the start rotation plus the change in finger angle:
                                // start 10, finger angle going from 45 to 60 gives 25.
                                float newRotation = startRotation + angle - startAngle;
                                controlLayout.setRotation(newRotation);
                            }
                        } else {
                            switch (touchMode) {
                                case TOUCH_MOVE:
                                    // Apply delta between down position and current location
                                    // to control view.
                                    float newTop = (float) dragStartTop + (int) event.getY() - touchDownY;
                                    float newLeft = (float) dragStartLeft + (int) event.getX() - touchDownX;
                                    setControlPosition(newTop, newLeft);
                                    break;
                                case TOUCH_SCALE_ROTATE:
                                    // The drag is turned into the frame's own axes by rotating it
                                    // by minus the frame's rotation, so dragging along the frame's
                                    // edges grows it. At 0 degrees height grows by deltaY and
                                    // width by deltaX; at 90 degrees height changes by -deltaX and
                                    // width by deltaY. Only size changes, not margins, and it
                                    // needs more than 15 dp height and 50 dp width.
                                    float deltaY = event.getY() - touchDownY;
                                    float deltaX = event.getX() - touchDownX;
                                    double vAngle = controlLayout.getRotation() * -Math.PI / 180.0;
                                    double sinA = Math.sin(vAngle);
                                    double cosA = Math.cos(vAngle);

                                    newHeight = startHeight + (float) (deltaX * sinA + deltaY * cosA);
                                    newWidth = startWidth + (float) (deltaX * cosA - deltaY * sinA);

                                    if (newHeight > dpToPx(15) && newWidth > dpToPx(50)){
                                        setControlSize(newHeight, newWidth);
                                    }
                            }
                        }
                        // Returning true keeps delivering moves to this listener.
                        return true;
                    //TOUCH UP
                    case MotionEvent.ACTION_UP:
                        // Lifting the last finger clears all gesture state, including
                        // expanderTouched, and ends editing.
                        pinching = false;
                        touchMode = TOUCH_IDLE;
                        expanderTouched = false;
                        if (listener != null) {
                            listener.onEditFinished();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // A finger lifting during a pinch resets the mode to idle, so later moves
                        // of the remaining finger match no case and do nothing until a new
                        // ACTION_DOWN; expanderTouched stays set.
                        pinching = false;
                        touchMode = TOUCH_IDLE;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        this.imageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A down on the image focuses this clip-art unless locked and tells the listener;
                // returning false leaves the event to the other listeners.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!locked) {
                        setFocused(true);
                        if (listener != null) {
                            listener.onFocusChanged(ClipartView.this, true);
                        }
                    }
                }
                return false;
            }
        });

        return view;
    }

    private boolean isExpanderVisible() {
        return this.expanderView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows or hides the frame background, expander and menu button together; resource 0 clears
     * the background.
     */
    private void setControlsVisible(boolean visible) {
        if (visible) {
            this.controlLayout.setBackgroundResource(DrawableIds.controlBackground);
            this.expanderView.setVisibility(View.VISIBLE);
            this.menuButton.setVisibility(View.VISIBLE);
        } else {
            this.controlLayout.setBackgroundResource(0);
            this.expanderView.setVisibility(View.GONE);
            this.menuButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null bitmap keeps the current image but still applies the filter. A color of 0 sets no
     * filter, so a filter set earlier stays on the image.
     */
    private void updateImage(Bitmap bitmap) {
        if(bitmap != null){
            imageView.setImageBitmap(transformBitmap(bitmap));
        }
        if (this.color != 0) {
            if (this.silhouette) {
                imageView.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
            } else {
                imageView.setColorFilter(this.color, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * A clipType N above 0 selects ImageCroperActivity.clipShapes[N-1], so 1 picks the first
     * shape. The PNG encoding stores the unclipped input, while the clipped result is stored and
     * shown. Returns false when decoding gave a null bitmap.
     */
    private boolean setClipBitmap(Bitmap bitmap, int clipType){
        if (bitmap != null) {
            Bitmap clipped = null;
            if(clipType>0) {
                clipped = BitmapUtils.applyShape(context, bitmap, ImageCroperActivity.clipShapes[clipType-1]);
            }else {
                clipped = bitmap;
            }
            imageBase64 =BitmapUtils.toBase64(bitmap,
                    Bitmap.CompressFormat.PNG, 90);

            setImageBitmap(clipped);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Shows a BitmapDrawable placeholder through updateImage while the URL loads; the placeholder
     * is not stored in bitmap, and other drawable types are ignored.
     */
    private void applyPlaceholder(String url, Drawable placeholder) {
        if(placeholder != null && placeholder instanceof BitmapDrawable){
            updateImage(((BitmapDrawable) placeholder).getBitmap());
        }
        setImageUrl(url);
    }

    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        // Euclidean distance in pixels: pointers at (0,0) and (30,40) are 50 apart.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Stores the bitmap before redrawing so later flips and color changes start from it.
     */
    private void setImageBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
        updateImage(bitmap);
    }

    private void setImageUrl(String url) {
        // The loader draws the image into imageView itself; onLoadingComplete then stores it and
        // redraws through updateImage so transform and color apply. Failure and cancel are not
        // handled here.
        imageLoader.displayImage(url, imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                ClipartView.this.bitmap=loadedBitmap;
                updateImage(bitmap);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * Closes one level per back press, the color panel first, then the options panel; returns
     * false when neither is open so the caller can handle back itself.
     */
    public boolean handleBack() {
        if (colorPanel.getVisibility() == View.VISIBLE) {
            colorPanel.setVisibility(View.GONE);
            optionsPanel.setVisibility(View.VISIBLE);
            return true;
        }
        if (optionsPanel.getVisibility() == View.VISIBLE) {
            listener.onToolsVisibilityChanged(false);
            optionsPanel.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Here true hides the options panel and false shows it; setFocused(false) and the menu's tools
     * item rely on this mapping.
     */
    public void setToolsVisible(boolean visible) {
        if (visible) {
            optionsPanel.setVisibility(View.GONE);
        } else {
            optionsPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same test as isExpanderVisible: true while the controls are shown, which setFocused ties to
     * focus.
     */
    public boolean isExpanded() {
        return (expanderView.getVisibility() == View.VISIBLE);
    }

    public boolean isBitmapSource() {
        return bitmapSource;
    }

    public boolean isSilhouette() {
        return silhouette;
    }

    public int getClipType() {
        return clipType;
    }

    public int getColor() {
        return color;
    }

    public int getControlHeight(){
        return controlLayout.getHeight();
    }

    public int getControlLeft() {
        return controlLayout.getLeft();
    }

    public int getControlTop() {
        return controlLayout.getTop();
    }

    public int getControlWidth() {
        return controlLayout.getWidth();
    }

    public String getImageBase64() {
        return imageBase64;
    }

    /**
     * Hides the controls so the frame background, expander and menu button are left out of the
     * capture, rebuilds the drawing cache, then restores the controls to how they were. The result
     * is contentLayout's drawing cache.
     */
    public Bitmap getImageBitmap() {
        boolean expanderShow = isExpanderVisible();
        setControlsVisible(false);
        contentLayout.destroyDrawingCache();
        contentLayout.setDrawingCacheEnabled(true);
        Bitmap b = contentLayout.getDrawingCache();
        setControlsVisible(expanderShow);
        return b;
    }

    public String getImageId() {
        return imageId;
    }

    public float getImageRotation() {
        return controlLayout.getRotation();
    }

    /**
     * Nine values in row-major order; after one horizontal flip they are -1,0,0,0,1,0,0,0,1. A
     * value that put rejects is logged and skipped.
     */
    public JSONArray getTransformationMatrix(){
        float[] values= new float[9];
        transform.getValues(values);
        JSONArray array= new JSONArray();
        for(int i=0;i<9;i++){
            try {
                array.put(i, values[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * url and id must be non-null; every ${imgid} in url becomes id.
     */
    public void setImageFromUrl(String url, String id, Drawable placeHolder) {
        imageId = id;
        bitmapSource= false;
        url = url.replace("${imgid}", id);
        applyPlaceholder(url, placeHolder);
    }

    public void setImageFromBase64(String base64, int clipType) {
        bitmapSource=true;
        this.clipType = clipType;
        // Kept as given if decoding fails; otherwise setClipBitmap overwrites it with a re-encoded
        // PNG of the decoded image. The result of setClipBitmap is not returned.
        imageBase64= base64;
        byte[] imageData = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        setClipBitmap(bitmap, clipType);
    }

    public boolean setImageFromPath(String path, int clipType) {
        bitmapSource= true;
        this.clipType = clipType;
        // A null result makes this return false and leaves the current image.
        Bitmap bitmap=BitmapUtils.decodeScaled(path, 540, 540);
        return(setClipBitmap(bitmap, clipType));
    }

    /**
     * Parameters are (y, x); the position is set as margins truncated to int, relative to the
     * parent's top-left.
     */
    public void setControlPosition(float y, float x) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
        params.topMargin = (int) y;
        params.leftMargin = (int) x;
        controlLayout.setLayoutParams(params);
    }

    /**
     * Parameters are (height, width), truncated to int pixels.
     */
    public void setControlSize(float height, float width){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
        params.height = (int) height;
        params.width = (int) width;
        controlLayout.setLayoutParams(params);
    }

    /**
     * Neither this nor setColor redraws; the values take effect at the next updateImage.
     */
    public void setAsSilhouette(boolean sillouete) {
        this.silhouette = sillouete;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Sets the listener used for every callback, not only focus.
     */
    public void setFocusListener(ClipartListener listener) {
        this.listener = listener;
    }

    /**
     * Losing focus hides the controls and the options panel; gaining focus shows them and fades
     * the menu button in.
     */
    public void setFocused(boolean focused) {
        this.focused = focused;
        setControlsVisible(focused);
        if (!focused) {
            setToolsVisible(true);
        } else {
            menuButton.startAnimation(BradeTraSliderActivity.fadeInAnimation);
        }
    }

    public void setImageRotation(float rotation) {
        this.controlLayout.setRotation(rotation);
    }

    /**
     * Locking stops frame gestures and tap-to-focus, but the buttons and menu still respond.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Matrix.setValues needs at least nine values. Unreadable entries stay 0 and null leaves
     * transform unchanged. Nothing is redrawn here, so the values show at the next updateImage.
     */
    public void setTransformation(JSONArray transformationMatrix){
        if(transformationMatrix!=null){
            float[] values= new float[transformationMatrix.length()];
            for(int i=0;i<values.length;i++){
                try {
                    values[i]=(float) transformationMatrix.getDouble(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            transform.setValues(values);
        }
    }


}
