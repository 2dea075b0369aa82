/*
 * Lets the user place a mask shape over a photo and cut the covered part out as a new bitmap.
 * setBaseImage decodes the file and corrects its EXIF rotation; after a 50 ms delay it sizes the
 * photo to the view and centres a mask box of at most 80% of it. setMask supplies the shape and
 * shows an inverted preview, and it must have run before that delayed fit does. One touch listener
 * on the photo layout drags the photo, drags the mask box, or resizes the box from its
 * bottom-right corner, and the four translucent strips are re-laid around the box after each
 * change. Releasing a mask drag animates the photo toward the box's centre, while releasing a
 * resize animates the photo's scale against the box's growth and then recentres. getClippedBitmap
 * combines mask and photo using their current on-screen sizes and offsets.
 */
package bys.customviews.imageclipperview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import listeners.MaskEventListener;

import java.io.IOException;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import res.LayoutIds;
import res.ViewIds;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;

/*
 * Custom class for masking operation on a base image
 **/
public class ImageClipperView extends RelativeLayout {

    /**
     * Translucent black used for the four strips around the mask box and, in the preview, for the
     * cut-away parts of the mask shape.
     */
    private static final int OVERLAY_COLOR = Color.argb(176/*Alpha*/, 0/*R*/,  0/*G*/,   0/*B*/);
    /**
     * Exact value that marks a cut-away mask pixel; the checks use ==, so a partly transparent
     * pixel never counts as cut away.
     */
    private static final int TRANSPARENT_COLOR = Color.argb(0/*Alpha*/, 0/*R*/, 0/*G*/, 0/*B*/);
    /**
     * Opaque white marks a mask pixel that takes the base photo's pixel unchanged in
     * getClippedBitmap.
     */
    private static final int WHITE_COLOR = Color.argb(255/*Alpha*/, 255/*R*/, 255/*G*/, 255/*B*/);

    // Touch modes: dragging the base image, dragging the mask, resizing the mask.
    private static final int TOUCHMOD_IMAGE_MOVE = 0;
    /**
     * Set on ACTION_DOWN and read on MOVE and UP, so a gesture keeps one mode from press to
     * release.
     */
    private static final int TOUCHMOD_MOVE = 1;
    private static final int TOUCHMOD_SCALE = 2;

    /**
     * Lower bound in pixels for each side of the box during a resize; smaller sizes are ignored,
     * not clamped.
     */
    private static final int MINIMUM_MASK_SIZE = 30;

    private View rootView = null;
    private LinearLayout topOverlay, bottomOverlay, leftOverlay, rightOverlay;
    private RelativeLayout maskBoundary, baseImageLayout, boundaryLayout;
    private ImageView imageViewMask = null, imageViewDistort = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    //Scalling Related Variables
    private int maxImageSize;

    /**
     * Full display size in pixels; it bounds the decode size in setBaseImage and feeds
     * maxImageSize.
     */
    private int screenHeight, screenWidth;

    /**
     * Captured on ACTION_DOWN so that every MOVE applies the total displacement from the press
     * point, not a per-event step.
     */
    private int touchDownX, touchDownY;
    private int baseTopMarginAtDown, baseLeftMarginAtDown, maskTopAtDown, maskLeftAtDown, maskHeightAtDown, maskWidthAtDown;
    private int touchMode = TOUCHMOD_MOVE;

    /**
     * Kept so the load callback can read EXIF data from the file, since the loader hands back only
     * the decoded bitmap.
     */
    private String baseImagePath;
    private Bitmap baseBitmap = null, maskBitmap = null;

    /**
     * Written by fitBaseToContainer and read in animateBaseScale to choose whether width or height
     * limits shrinking.
     */
    private boolean isLandscape;
    /**
     * Photo size after fitting; fitMaskToBoundary sizes and centres the mask box inside this area.
     */
    private int fittedWidth;
    private int fittedHeight;

    public ImageClipperView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because inflate is given this view as parent and attaches to it, rootView is this view,
        // and its size is the container size used when fitting.
        rootView = layoutInflater.inflate(LayoutIds.image_clipper_view, this);
        imageViewDistort = (ImageView) this.findViewById(ViewIds.image_distort);
        imageViewMask = (ImageView) this.findViewById(ViewIds.image_mask);

        topOverlay = (LinearLayout) findViewById(ViewIds.layout_top_overlay);
        bottomOverlay = (LinearLayout) findViewById(ViewIds.layout_bottom_overlay);
        leftOverlay = (LinearLayout) findViewById(ViewIds.layout_left_overlay);
        rightOverlay = (LinearLayout) findViewById(ViewIds.layout_right_overlay);
        maskBoundary = (RelativeLayout) findViewById(ViewIds.layout_mask_boundary);
        baseImageLayout = (RelativeLayout) findViewById(ViewIds.layout_base_image);
        boundaryLayout = (RelativeLayout) findViewById(ViewIds.layout_boundary);

        topOverlay.setBackgroundColor(OVERLAY_COLOR);
        bottomOverlay.setBackgroundColor(OVERLAY_COLOR);
        leftOverlay.setBackgroundColor(OVERLAY_COLOR);
        rightOverlay.setBackgroundColor(OVERLAY_COLOR);

        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // Twice the shorter screen side; for example, a 1080x1920 display gives 2160.
        maxImageSize = ((screenHeight > screenWidth) ? screenWidth : screenHeight) * 2;

        Log.v("MaskView", "mintMaxImageWidth " + maxImageSize);

        // Event coordinates are relative to baseImageLayout, and the mask box's top and left are
        // compared with them directly.
        baseImageLayout.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        touchDownX = (int) event.getX();
                        touchDownY = (int) event.getY();

                        // The mask box's position, size and the photo margins are snapshotted
                        // together, so all three modes work from one consistent starting state.
                        maskTopAtDown = maskBoundary.getTop();
                        maskLeftAtDown = maskBoundary.getLeft();

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) baseImageLayout
                                .getLayoutParams();

                        baseTopMarginAtDown = layoutParams.topMargin;
                        baseLeftMarginAtDown = layoutParams.leftMargin;

                        maskHeightAtDown = maskBoundary.getHeight();
                        maskWidthAtDown = maskBoundary.getWidth();

                        // Strict inequalities, so a press exactly on the box's edge counts as
                        // outside and drags the photo.
                        if (touchDownX > maskLeftAtDown && touchDownX < maskLeftAtDown + maskWidthAtDown && touchDownY > maskTopAtDown && touchDownY < maskTopAtDown + maskHeightAtDown) {

                            // The resize zone is the bottom-right corner area of the box, the size
                            // of imageViewDistort; for example, a 40x40 handle on a 200x150 box at
                            // (50,50) covers x 211 to 249 and y 161 to 199.
                            if (touchDownX > maskLeftAtDown + maskWidthAtDown - imageViewDistort.getWidth()
                                    && touchDownX < maskLeftAtDown + maskWidthAtDown
                                    && touchDownY > maskTopAtDown + maskHeightAtDown - imageViewDistort.getHeight()
                                    && touchDownY < maskTopAtDown + maskHeightAtDown) {
                                touchMode = TOUCHMOD_SCALE;
                            } else {
                                touchMode = TOUCHMOD_MOVE;
                            }
                            if (maskListener != null) {
                                maskListener.onMaskPressed();
                            }
                            // Returning true here consumes the press, so this listener receives
                            // the following MOVE and UP events for the mask gesture.
                            return true;
                        } else {
                            // With no break, a press outside the box continues into the
                            // ACTION_MOVE case, which clamps the photo at its current margins
                            // because both deltas are zero.
                            touchMode = TOUCHMOD_IMAGE_MOVE;
                        }

                    case MotionEvent.ACTION_MOVE:

                        switch (touchMode) {
                            case TOUCHMOD_IMAGE_MOVE:
                                // The new margins are the margins at press time plus the finger's
                                // travel, passed through the clamp so the photo cannot leave a gap
                                // inside the container.
                                clampBaseImagePosition(baseTopMarginAtDown + (int) event.getY() - touchDownY, baseLeftMarginAtDown + (int) event.getX() - touchDownX);
                                break;
                            case TOUCHMOD_MOVE:
                                // The new box position is its position at press time plus travel;
                                // moveMaskBoundary does no bounds checking.
                                moveMaskBoundary(maskTopAtDown + (int) event.getY() - touchDownY, maskLeftAtDown + (int) event.getX() - touchDownX);
                                break;

                            case TOUCHMOD_SCALE:
                                // The new box size is its size at press time plus travel;
                                // resizeMaskBoundary drops any result below MINIMUM_MASK_SIZE.
                                resizeMaskBoundary(maskHeightAtDown + (int) event.getY() - touchDownY, maskWidthAtDown + (int) event.getX() - touchDownX);
                                break;

                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        int prevTouchMode = touchMode;

                        if(prevTouchMode == TOUCHMOD_MOVE)
                        {
                            // This is the distance from the box's current top to the top that
                            // would centre it in boundaryLayout; for example, (800 - 200) / 2 -
                            // 100 gives 200. animateRecenter uses it as the photo's target top
                            // margin.
                            targetTop  = (boundaryLayout.getHeight() - maskBoundary.getHeight()) / 2 - maskBoundary.getTop();
                            targetLeft = (boundaryLayout.getWidth() - maskBoundary.getWidth()) / 2 - maskBoundary.getLeft();
                            animateRecenter();
                        }
                        else if(prevTouchMode == TOUCHMOD_SCALE)
                        {
                            // Travel is measured again from the release point, so the ratio
                            // reflects the finger's movement rather than the size the box actually
                            // accepted.
                            float xTravel = ((int) event.getX()) - touchDownX;
                            float yTravel = ((int) event.getY()) - touchDownY;
                            float prevRatio = 0;

                            // The larger of the height and width growth ratios is used; for
                            // example, a 200x100 box stretched to 300x120 gives 1.5 and 1.2, so
                            // 1.5 wins.
                            prevRatio = (float) (maskHeightAtDown + yTravel) / maskHeightAtDown;
                            float temp = (float) (maskWidthAtDown + xTravel) / maskWidthAtDown;
                            if (temp > prevRatio) {
                                prevRatio = temp;
                            }

                            // The current scale is the photo's on-screen width over its bitmap
                            // width, so baseBitmap must already be loaded. For example, 600 over
                            // 1200 gives 0.5, and a ratio of 1.5 sets the target to about 0.333.
                            startScale = (float) baseImageLayout.getWidth() / baseBitmap.getWidth();
                            targetScale = startScale / prevRatio;
                            animateBaseScale();
                        }
                        else if(prevTouchMode == TOUCHMOD_IMAGE_MOVE)
                        {
                            // Only cleared here; the next ACTION_DOWN reloads both from the layout
                            // params.
                            baseTopMarginAtDown = 0;
                            baseLeftMarginAtDown = 0;
                        }
                        // The listener hears onMaskReleased on every release, including photo
                        // drags that never triggered onMaskPressed.
                        if (maskListener != null) {
                            maskListener.onMaskReleased();
                        }

                        break;

                }

                // Only the press on the mask box returns true; every other event reports as not
                // consumed.
                return false;
            }
        });
    }

    /**
     * Places the four strips around the box using its layout params rather than measured sizes:
     * the top strip spans from 0 to the box top, the bottom strip from the box bottom to
     * newHeight, and the left and right strips fill the box's row. For example, with newHeight
     * 900, a box top of 100 and a height of 300, the bottom strip starts at 400 and is 500 tall.
     */
    private void layoutOverlays(int newHeight, int newWidth){

        RelativeLayout.LayoutParams maskViewLayoutParams = (RelativeLayout.LayoutParams) maskBoundary.getLayoutParams();
        RelativeLayout.LayoutParams bottomOverlayLayoutParams = (RelativeLayout.LayoutParams) bottomOverlay.getLayoutParams();

        bottomOverlayLayoutParams.height = (newHeight - maskViewLayoutParams.height) - (maskViewLayoutParams.topMargin);
        bottomOverlayLayoutParams.topMargin = maskViewLayoutParams.height + maskViewLayoutParams.topMargin;
        bottomOverlay.setLayoutParams(bottomOverlayLayoutParams);

        RelativeLayout.LayoutParams rightOverlayLayoutParams = (RelativeLayout.LayoutParams) rightOverlay.getLayoutParams();

        // The right strip fills whatever width is left after the left margin and the box.
        rightOverlayLayoutParams.width = newWidth - maskViewLayoutParams.leftMargin - maskViewLayoutParams.width;
        rightOverlayLayoutParams.height = maskViewLayoutParams.height;
        rightOverlayLayoutParams.topMargin = maskViewLayoutParams.topMargin;
        rightOverlay.setLayoutParams(rightOverlayLayoutParams);

        RelativeLayout.LayoutParams topOverlayLayoutParams = (RelativeLayout.LayoutParams) topOverlay.getLayoutParams();
        topOverlayLayoutParams.height = maskViewLayoutParams.topMargin;
        topOverlay.setLayoutParams(topOverlayLayoutParams);

        RelativeLayout.LayoutParams leftOverlayLayoutParams = (RelativeLayout.LayoutParams) leftOverlay.getLayoutParams();
        leftOverlayLayoutParams.topMargin = maskViewLayoutParams.topMargin;
        leftOverlayLayoutParams.width = maskViewLayoutParams.leftMargin;
        leftOverlayLayoutParams.height = maskViewLayoutParams.height;

        leftOverlay.setLayoutParams(leftOverlayLayoutParams);

    }

    /**
     * Moves the photo's margins from startLeft and startTop to targetLeft and targetTop over one
     * second. The start values come from these fields, which change only when an animation reaches
     * its end, not from the photo's current layout params.
     */
    private void animateRecenter(){
        ValueAnimator vAnimator = ValueAnimator.ofFloat(0, 1);

        vAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float)animation.getAnimatedValue();

                int right ;
                int top;

                //Calculate leftMargin in that instant.
                right = startLeft + (int)((targetLeft - startLeft) * fraction);

                //Calculate topMargin in that instant.
                top = startTop + (int)((targetTop - startTop) * fraction);

                // Committing the target as the next start makes a later recentre begin from where
                // this one was aimed.
                if(fraction >= 1){
                    startLeft = targetLeft;
                    startTop = targetTop;
                    animation.cancel();
                }
                // Every frame passes through the clamp, so the photo stops at the container edges
                // even if the target lies beyond them.
                clampBaseImagePosition(top, right);
            }
        });
        // Each call starts a new animator, and earlier ones are not cancelled, so overlapping
        // calls each keep moving the photo.
        vAnimator.setDuration(1000);
        vAnimator.start();
    }

    /**
     * Shared by animateRecenter and its callers: the targets are written by the ACTION_UP handler
     * and recenterBase, and the starts by the final frame of a recentre.
     */
    private int startLeft = 0;
    private int targetLeft  = 0;
    private int startTop = 0;
    private int targetTop = 0;


    /**
     * Interpolates the photo scale from startScale to targetScale over one second and applies each
     * step through applyBaseScale, which also scales the mask box and its strips. When it
     * completes normally it commits the scale and chains a recentre.
     */
    private void animateBaseScale(){
        ValueAnimator vAnimator = ValueAnimator.ofFloat(0, 1);
        Log.v("animateBaseImageScale", "mfltStartScale " + startScale + " mfltTargetScale " + targetScale);

        vAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Set once to the scale at animation start; after each frame it holds the last applied
            // scale, so the check below fires whenever the scale is decreasing.
            float minScale = (float)(baseImageLayout.getWidth()) / (float)(baseBitmap.getWidth());
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float)animation.getAnimatedValue();

                float scale ;

                scale = startScale + (targetScale - startScale) * fraction;


                // The final frame returns before applyBaseScale runs, so the last scale shown is
                // the one from the frame before it.
                if(fraction >= 1){
                    startScale = targetScale;
                    animation.cancel();

                    //Recentre the base image around the maskBoundary
                    recenterBase();

                    return;
                }

                // While shrinking, the photo's width in landscape, or its height in portrait, is
                // compared with the container. Once it is smaller, the animation is cancelled, and
                // in that case startScale keeps its old value and no recentre follows.
                if(scale < minScale)
                {
                    if(isLandscape){
                        Log.v("Landcape", "layoutImageBase.getWidth() " + baseImageLayout.getWidth() + " layoutMaskViewBoundary.getWidth() " + boundaryLayout.getWidth());
                        if(baseImageLayout.getWidth() < boundaryLayout.getWidth()){
                            animation.cancel();
                        }
                    }else{
                        Log.v("Portrait", "layoutImageBase.getWidth() " + baseImageLayout.getWidth() + " layoutMaskViewBoundary.getWidth() " + boundaryLayout.getWidth());
                        if(baseImageLayout.getHeight() < boundaryLayout.getHeight()){
                            animation.cancel();
                        }
                    }

                }

                // This runs even on the frame that cancelled, so one more step is applied after
                // the photo has become smaller than the container.
                applyBaseScale(scale);

                minScale = scale;
            }
        });
        vAnimator.setDuration(1000);
        vAnimator.start();
    }

    /**
     * startScale is recalculated from the layout on each resize release, so its stored value
     * matters only between frames and on completion.
     */
    private float startScale = 1.0f;
    private float targetScale = 1.0f;

    /**
     * Uses the same centring offset as a mask drag release, recalculated from the box's position
     * after scaling.
     */
    private void recenterBase(){

        targetTop  = (boundaryLayout.getHeight() - maskBoundary.getHeight()) / 2 - maskBoundary.getTop();
        targetLeft = (boundaryLayout.getWidth() - maskBoundary.getWidth()) / 2 - maskBoundary.getLeft();
        animateRecenter();
    }

    /**
     * Created while the view is constructed, so posted work runs on that thread's looper;
     * setBaseImage uses it to delay fitting.
     */
    private Handler handler = new Handler();

    /**
     * Returns a copy of source rotated by the angle in the file's EXIF orientation tag. If the
     * EXIF data cannot be read, the matrix stays identity and the bitmap keeps its orientation.
     */
    private Bitmap correctOrientation(String path, Bitmap source)
    {
        Matrix matrix = new Matrix();
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
            String orientString = exif
                    .getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing tag is treated as normal orientation.
            int orientation = orientString != null ? Integer
                    .parseInt(orientString)
                    : ExifInterface.ORIENTATION_NORMAL;

            // Only the 90, 180 and 270 rotation values change the angle; every other value,
            // including mirrored ones, leaves it at 0.
            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                rotationAngle = 0;
            }

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationAngle = 90;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationAngle = 270;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationAngle = 180;
            }
            // Rotating about the centre and then creating the bitmap gives an output sized to the
            // rotated bounds, so a 90 or 270 rotation swaps width and height.
            matrix.setRotate(rotationAngle, (float) source.getWidth() / 2,
                    (float) source.getHeight() / 2);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bmpOrientFixed = Bitmap.createBitmap(source, 0, 0,
                source.getWidth(), source.getHeight(), matrix, true);
        return bmpOrientFixed;
    }

    /**
     * Builds a preview that is the inverse of the mask: pixels exactly equal to TRANSPARENT_COLOR
     * become OVERLAY_COLOR and all others become transparent, so the dark area shows what will be
     * cut away. It reads every pixel one at a time, and maskBitmap must not be null.
     */
    private void updateMaskPreview()
    {
        // The result goes to a mutable copy, so the caller's mask bitmap keeps its original pixels
        // for getClippedBitmap.
        Bitmap bmpMask = maskBitmap.copy(maskBitmap.getConfig(), true);
        for (int width = 0; width < maskBitmap.getWidth(); width++) {
            for (int height = 0; height < maskBitmap.getHeight(); height++) {
                if (maskBitmap.getPixel(width, height) == TRANSPARENT_COLOR) {
                    bmpMask.setPixel(width, height,
                            OVERLAY_COLOR);
                } else {
                    bmpMask.setPixel(width, height, Color.TRANSPARENT);
                }
            }
        }
        imageViewMask.setImageBitmap(bmpMask);
    }

    /**
     * Sizes the photo's layout to fit this view's measured size while keeping its aspect ratio,
     * then centres it through margins. Both sizes read 0 until layout has run.
     */
    private void fitBaseToContainer()
    {
        if(baseBitmap == null)
        {
            return;
        }

        int height = baseBitmap.getHeight();
        int width = baseBitmap.getWidth();

        // Square images count as portrait.
        isLandscape = baseBitmap.getHeight() < baseBitmap.getWidth();
        Log.v("MaskView", "mblnIsImageLandcape  " + isLandscape +", mbmpBase.getHeight() " + baseBitmap.getHeight() + " mbmpBase.getWidth() " + baseBitmap.getWidth());
        float aspectRatioHToW = (float) height / (float) width;
        int containerHeight = rootView.getHeight();
        int containerWidth = rootView.getWidth();
        float aspectRatioAvailable = (float) containerHeight / (float) containerWidth;

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) (baseImageLayout
                .getLayoutParams());

        // Only images larger than the container in either dimension are scaled down; smaller ones
        // keep their pixel size and are never enlarged.
        if(height > containerHeight || width > containerWidth)
        {
            // If the container is proportionally taller than the image, width is the limit;
            // otherwise height is. For example, a 2000x1000 bitmap in a 1080x1920 container has a
            // ratio of 0.5, below 1.78, so it becomes 1080x540.
            if (aspectRatioAvailable > aspectRatioHToW) {
                // update width and adjust height
                param.width = containerWidth;
                param.height = (int) (aspectRatioHToW * containerWidth);
            } else {
                // update height and adjust width
                param.height = containerHeight;
                param.width = (int) (containerHeight / aspectRatioHToW);
            }
        }
        else
        {
            param.width = baseBitmap.getWidth();
            param.height = baseBitmap.getHeight();
        }

        // Continuing the example, the top margin is (1920 - 540) / 2, which is 690, and the left
        // margin is 0.
        param.topMargin = (containerHeight - param.height) / 2;
        param.leftMargin = (containerWidth - param.width) / 2;

        baseImageLayout.setLayoutParams(param);

        // These are the sizes before any later zoom, so fitMaskToBoundary always sizes against the
        // initial fit.
        fittedHeight = (int)param.height;
        fittedWidth = (int)param.width;
    }
    /**
     * While moving mask
     * @param topMargin
     * @param leftMargin
     */
    private void moveMaskBoundary(int topMargin, int leftMargin) {

        // Sets the box's margins as given and rebuilds the strips from the box's measured size and
        // the photo layout's measured size, so the strip sizes lag the box's params until the next
        // layout pass.
        RelativeLayout.LayoutParams maskViewLayoutParams = (RelativeLayout.LayoutParams) maskBoundary
                .getLayoutParams();

        maskViewLayoutParams.topMargin = topMargin;
        maskViewLayoutParams.leftMargin = leftMargin;

        maskBoundary.setLayoutParams(maskViewLayoutParams);

        RelativeLayout.LayoutParams topOverlayLayoutParams = (RelativeLayout.LayoutParams) topOverlay.getLayoutParams();
        topOverlayLayoutParams.height = topMargin;
        topOverlay.setLayoutParams(topOverlayLayoutParams);

        RelativeLayout.LayoutParams bottomOverlayLayoutParams = (RelativeLayout.LayoutParams) bottomOverlay.getLayoutParams();
        bottomOverlayLayoutParams.topMargin = maskBoundary.getHeight() + topMargin;
        // The bottom strip fills the photo's height below the box; for example, a 900 tall photo
        // with the box at top 100 and 300 tall gives 500.
        bottomOverlayLayoutParams.height = baseImageLayout.getHeight() - topMargin - maskBoundary.getHeight();
        bottomOverlay.setLayoutParams(bottomOverlayLayoutParams);

        RelativeLayout.LayoutParams leftOverlayLayoutParams = (RelativeLayout.LayoutParams) leftOverlay.getLayoutParams();
        leftOverlayLayoutParams.topMargin = topMargin;
        leftOverlayLayoutParams.width = leftMargin;
        leftOverlayLayoutParams.height = maskBoundary.getHeight();
        leftOverlay.setLayoutParams(leftOverlayLayoutParams);

        RelativeLayout.LayoutParams rightOverlayLayoutParams = (RelativeLayout.LayoutParams) rightOverlay.getLayoutParams();
        rightOverlayLayoutParams.topMargin = topMargin;
        rightOverlayLayoutParams.width = baseImageLayout.getWidth() - leftMargin - maskBoundary.getWidth();
        rightOverlayLayoutParams.height = maskBoundary.getHeight();
        rightOverlay.setLayoutParams(rightOverlayLayoutParams);

    }

    /**
     * Resizes the mask boundary and updates the overlays around it.
     *
     * @param newHeight
     * @param newWidth
     */
    private void resizeMaskBoundary(int newHeight, int newWidth) {

        // If either side is too small, the whole update is skipped, so the box stays at the last
        // accepted size.
        if(newHeight < MINIMUM_MASK_SIZE || newWidth < MINIMUM_MASK_SIZE)
        {
            return;
        }

        // Only the size changes; the box keeps the top-left position it had at its last layout,
        // which the strips read through getTop and getLeft.
        RelativeLayout.LayoutParams maskViewLayoutParams = (RelativeLayout.LayoutParams) maskBoundary.getLayoutParams();

        maskViewLayoutParams.height = newHeight;
        maskViewLayoutParams.width = newWidth;
        maskBoundary.setLayoutParams(maskViewLayoutParams);

        RelativeLayout.LayoutParams topOverlayLayoutParams = (RelativeLayout.LayoutParams) topOverlay.getLayoutParams();
        topOverlayLayoutParams.height = maskBoundary.getTop();
        topOverlay.setLayoutParams(topOverlayLayoutParams);

        RelativeLayout.LayoutParams bottomOverlayLayoutParams = (RelativeLayout.LayoutParams) bottomOverlay.getLayoutParams();
        bottomOverlayLayoutParams.topMargin = maskBoundary.getTop() + newHeight;
        // The bottom strip and the right strip are sized against the photo layout's measured size,
        // so they cover the photo's area, not the whole view.
        bottomOverlayLayoutParams.height = baseImageLayout.getHeight() - newHeight - maskBoundary.getTop();
        bottomOverlay.setLayoutParams(bottomOverlayLayoutParams);

        RelativeLayout.LayoutParams leftOverlayLayoutParams = (RelativeLayout.LayoutParams) leftOverlay.getLayoutParams();
        leftOverlayLayoutParams.height = newHeight;
        leftOverlay.setLayoutParams(leftOverlayLayoutParams);

        RelativeLayout.LayoutParams rightOverlayLayoutParams = (RelativeLayout.LayoutParams) rightOverlay.getLayoutParams();
        rightOverlayLayoutParams.width = baseImageLayout.getWidth() - maskBoundary.getLeft() - newWidth;
        rightOverlayLayoutParams.height = newHeight;
        rightOverlay.setLayoutParams(rightOverlayLayoutParams);

    }

    /**
     * Unlike the drag and resize paths, this computes every strip only from its arguments, so it
     * gives a consistent layout even before the box has been measured. The container size passed
     * in is the area the strips must fill.
     */
    private void setMaskBoundaryLayout(int topMargin, int leftMargin, int maskHeight, int maskWidth, int containerHeight, int containerWidth) {

        RelativeLayout.LayoutParams maskViewLayoutParams = (RelativeLayout.LayoutParams) maskBoundary.getLayoutParams();

        maskViewLayoutParams.height = maskHeight;
        maskViewLayoutParams.width = maskWidth;
        maskViewLayoutParams.topMargin = topMargin;
        maskViewLayoutParams.leftMargin = leftMargin;
        maskBoundary.setLayoutParams(maskViewLayoutParams);

        RelativeLayout.LayoutParams topOverlayLayoutParams = (RelativeLayout.LayoutParams) topOverlay.getLayoutParams();
        maskBoundary.getTop();
        topOverlayLayoutParams.height = topMargin;
        topOverlay.setLayoutParams(topOverlayLayoutParams);

        RelativeLayout.LayoutParams bottomOverlayLayoutParams = (RelativeLayout.LayoutParams) bottomOverlay.getLayoutParams();
        bottomOverlayLayoutParams.topMargin = maskHeight + topMargin;
        // For example, a container 540 tall with the box at top 54 and 432 tall gives a bottom
        // strip of 54.
        bottomOverlayLayoutParams.height = containerHeight - maskHeight - topMargin;
        bottomOverlay.setLayoutParams(bottomOverlayLayoutParams);

        RelativeLayout.LayoutParams leftOverlayLayoutParams = (RelativeLayout.LayoutParams) leftOverlay.getLayoutParams();
        leftOverlayLayoutParams.height = maskHeight;
        leftOverlayLayoutParams.topMargin = topMargin;
        leftOverlayLayoutParams.width = leftMargin;
        leftOverlay.setLayoutParams(leftOverlayLayoutParams);

        RelativeLayout.LayoutParams rightOverlayLayoutParams = (RelativeLayout.LayoutParams) rightOverlay.getLayoutParams();
        rightOverlayLayoutParams.width = containerWidth - leftMargin - maskWidth;
        rightOverlayLayoutParams.height = maskHeight;
        rightOverlayLayoutParams.topMargin = topMargin;
        rightOverlay.setLayoutParams(rightOverlayLayoutParams);
    }

    /**
     * Sizes the box to the mask bitmap, limited to 80% of the fitted photo, and centres it.
     * baseBitmap and maskBitmap must both be set before this runs.
     */
    private void fitMaskToBoundary()
    {
        float aspectRatioH2W = (float) maskBitmap.getHeight()/(float) maskBitmap.getWidth();
        float aspectRatioHToWOrig = (float)baseBitmap.getHeight()/(float)baseBitmap.getWidth();
        int maskWidth = (int)(fittedWidth * 0.8f);
        int maskHeight = (int)(fittedHeight * 0.8f);

        int heightToBeSet = maskHeight;
        int widthToBeSet = maskWidth;

        int heightMask = maskBitmap.getHeight();
        int widthMask = maskBitmap.getWidth();

        // For a portrait photo the width limit decides; for square or landscape photos the height
        // limit decides. The other side follows the mask's own aspect ratio, so it is not itself
        // held to 80%.
        if(aspectRatioHToWOrig > 1)
        {
            if(maskBitmap.getWidth() > maskWidth)
            {
               widthToBeSet = maskWidth;
               heightToBeSet = (int)(aspectRatioH2W * widthToBeSet);
            }
            else
            {
                // A mask within the limit keeps its pixel size.
                widthToBeSet = widthMask;
                heightToBeSet = heightMask;
            }
        }
        else
        {
            if(maskBitmap.getHeight() > maskHeight)
            {
                heightToBeSet = maskHeight;
                // For example, a fitted 1080x540 photo limits height to 432, so a 600x600 mask
                // becomes 432x432.
                widthToBeSet = (int)(heightToBeSet / aspectRatioH2W);
            }
            else
            {
                widthToBeSet = widthMask;
                heightToBeSet = heightMask;

            }
        }

        // Continuing that example, the top margin is (540 - 432) / 2, which is 54, and the left
        // margin is (1080 - 432) / 2, which is 324.
        int topMargin = (int)(fittedHeight - heightToBeSet) / 2;
        int leftMargin = (int)(fittedWidth - widthToBeSet) / 2;


        setMaskBoundaryLayout(topMargin, leftMargin, heightToBeSet, widthToBeSet, fittedHeight, fittedWidth);
    }

    /**
     * Get masked bitmap.
     *
     * @return Bitmap
     */
    public Bitmap getClippedBitmap() {

        // Builds the clipped result at the box's current on-screen size. It returns null if either
        // bitmap is missing or empty, or if the box has not been measured.
        Log.v("MaskView", "layoutMaskBoundary height " + maskBoundary.getHeight() + " layoutMaskBoundary Width " + maskBoundary.getWidth());

        if(baseBitmap == null || baseBitmap.getHeight() <= 0 || baseBitmap.getWidth() <= 0)
        {
            return null;
        }

        if(maskBitmap == null || maskBitmap.getHeight() <= 0 || maskBitmap.getWidth() <= 0)
        {
            return null;
        }

        Log.v("MaskView", "mbmpBase " + baseBitmap + " mbmpBase height " + baseBitmap.getHeight() + " mbmpBase Width " + baseBitmap.getWidth());
        Log.v("MaskView", "mbmpMask " + maskBitmap + " mbmpMask height " + maskBitmap.getHeight() + " mbmpMask Width " + maskBitmap.getWidth());

        if(maskBoundary.getHeight() <= 0 || maskBoundary.getWidth() <= 0)
        {
            return null;
        }

        // Scaling without filtering makes each output pixel a copy of some mask pixel, so the
        // exact TRANSPARENT and WHITE comparisons below still match.
        Bitmap bmpReturn = Bitmap.createScaledBitmap(maskBitmap, maskBoundary.getWidth(), maskBoundary.getHeight(), false);
        if(bmpReturn != null)
        {
            // setPixel needs a mutable bitmap, and this copy gives one whatever createScaledBitmap
            // returned.
            bmpReturn = bmpReturn
                    .copy(maskBitmap.getConfig(), true);

            Log.v("MaskView","bmpReturn Height Width " + bmpReturn.getHeight() + ", " + bmpReturn.getWidth());
        }

        if(bmpReturn == null)
        {
            return null;
        }

        // The box's top and left are used as offsets into a copy of the photo scaled to its
        // on-screen size. For example, with the box at left 50 and top 20, mask pixel (0,0) reads
        // photo pixel (50,20).
        int yOffSet = maskBoundary.getTop();
        int xOffSet = maskBoundary.getLeft();

        // The photo is scaled with filtering to match what is shown, so sampled colours correspond
        // to on-screen positions.
        Bitmap bmpBaseResized = Bitmap.createScaledBitmap(baseBitmap, baseImageLayout.getWidth(), baseImageLayout.getHeight(), true);

        int intBmpBaseHeight = bmpBaseResized.getHeight();
        int intBmpBaseWidth = bmpBaseResized.getWidth();

        for (int width = 0; width < bmpReturn.getWidth(); width++) {
            for (int height = 0; height < bmpReturn.getHeight(); height++) {
                int intMaskPixel = bmpReturn.getPixel(width, height);
                // Base coordinates must be from 0 to size-1. Anything else becomes transparent.
                if ((width + xOffSet) >= 0 && (height + yOffSet) >= 0 && (width + xOffSet) < intBmpBaseWidth && (height + yOffSet) < intBmpBaseHeight) {
                    if (intMaskPixel == TRANSPARENT_COLOR) {
                        bmpReturn.setPixel(width, height,
                                Color.TRANSPARENT);
                    } else if (intMaskPixel == WHITE_COLOR) {
                        bmpReturn.setPixel(
                                width,
                                height,
                                bmpBaseResized.getPixel(width + xOffSet, height
                                        + yOffSet));
                    } else {
                        // A mask pixel that is neither fully transparent nor opaque white takes
                        // the photo's colour with the mask's alpha, but only when every channel is
                        // above 200. Darker pixels keep the mask's own colour.
                        int alpha         = Color.alpha(intMaskPixel);
                        int red           = Color.red(intMaskPixel);
                        int green         = Color.green(intMaskPixel);
                        int blue          = Color.blue(intMaskPixel);

                        if (red > 200 && green > 200 && blue > 200) {
                            int intBasePixel = bmpBaseResized.getPixel(
                                    width + xOffSet, height + yOffSet);
                            int alphaReturn = alpha;
                            int redReturn = Color.red(intBasePixel);
                            int greenReturn = Color.green(intBasePixel);
                            int blueReturn = Color.blue(intBasePixel);
                            int pixel = Color.argb(alphaReturn, redReturn,
                                    greenReturn, blueReturn);
                            bmpReturn.setPixel(width, height, pixel);
                        }
                    }
                } else {
                    bmpReturn.setPixel(width, height, Color.TRANSPARENT);
                }
            }
        }
        return bmpReturn;
    }

    /**
     * Fixes the photo's margins against boundaryLayout. On an axis where the photo is larger than
     * the container, both margins are held at or below 0 so no gap shows; where it fits, it is
     * centred. For example, with a 1080 container and a 1500 image, left +100 becomes 0 and left
     * -600 becomes -420.
     */
    public void clampBaseImagePosition(int topMargin, int leftMargin){
        int containerHeight = boundaryLayout.getHeight();
        int containerWidth = boundaryLayout.getWidth();

        int imgHeight = baseImageLayout.getHeight();
        int imgWidth = baseImageLayout.getWidth();
        int rightMargin;
        int bottomMargin;

        // The right and bottom gaps are calculated from the requested margins, before clamping,
        // and decide whether to snap to the far edge.
        rightMargin = containerWidth - leftMargin - imgWidth;
        bottomMargin = containerHeight - topMargin - imgHeight;

        if (imgWidth > containerWidth) {
            if (leftMargin > 0) {
                leftMargin = 0;
            }
            if (imgWidth > containerWidth && rightMargin > 0) {
                leftMargin = containerWidth - imgWidth;
                rightMargin = 0;
            }
        } else {
            leftMargin = (containerWidth - imgWidth) / 2;
            rightMargin = 0;
        }

        if (imgHeight > containerHeight) {
            if (topMargin > 0) {
                topMargin = 0;
            }
            if (imgHeight > containerHeight && bottomMargin > 0) {
                topMargin = containerHeight - imgHeight;
                bottomMargin = 0;
            }
        } else {
            topMargin = (containerHeight - imgHeight) / 2;
            bottomMargin = 0;
        }

        RelativeLayout.LayoutParams imgPrams = (RelativeLayout.LayoutParams) (baseImageLayout
                .getLayoutParams());

        imgPrams.topMargin = topMargin;
        imgPrams.leftMargin = leftMargin;
        imgPrams.rightMargin = rightMargin;
        imgPrams.bottomMargin = bottomMargin;

        baseImageLayout.setLayoutParams(imgPrams);
    }

    /**
     * Get current base image left margin.
     *
     * @return int
     */
    public int getBaseImageLeft() {
        // Returns the margin from layout params, which may not have been applied by layout yet.
        LayoutParams param = (LayoutParams) baseImageLayout.getLayoutParams();
        return param.leftMargin;
    }

    /**
     * Get current base image top margin.
     *
     * @return int
     */
    public int getBaseImageTop() {
        LayoutParams param = (LayoutParams) baseImageLayout.getLayoutParams();
        return param.topMargin;
    }

    /**
     * Get current Zoom Value.
     *
     * @return float
     */
    public float getZoomValue() {
        // Returns on-screen height over bitmap height, so 540 over 1000 gives 0.54. baseBitmap
        // must be loaded.
        LayoutParams param = (LayoutParams) baseImageLayout.getLayoutParams();
        float zoomGradient = (float) param.height /baseBitmap.getHeight();
        return zoomGradient;
    }

    /**
     * Resizes the photo to its bitmap size times scale while keeping its top-left margins, so
     * scaling is anchored at the top-left corner. The box's size and position are scaled by the
     * same factor to stay over the same part of the photo, and then the strips are re-laid.
     */
    public void applyBaseScale(float scale){

        //Compute new Height Scale.
        int newHeight = (int) ((baseBitmap.getHeight())* scale);
        int newWidth = (int) ((baseBitmap.getWidth())* scale);

        int containerHeight = boundaryLayout.getHeight(); ;
        int containerWidth  = boundaryLayout.getWidth();

        LayoutParams param = (LayoutParams) baseImageLayout
                .getLayoutParams();

        int currentHeight = param.height;
        int topMargin = param.topMargin;
        int leftMargin = param.leftMargin;
        param.height = newHeight;
        param.width = newWidth;

        param.topMargin = topMargin;
        param.leftMargin = leftMargin;

        // The right and bottom margins take up the rest of the container and go negative when the
        // photo overflows it.
        param.rightMargin = containerWidth - (leftMargin + param.width);
        param.bottomMargin = containerHeight - (topMargin + newHeight);
        baseImageLayout.setLayoutParams(param);

        // This is the old height over the new; dividing by it multiplies by new over old. For
        // example, going from 600 to 900 gives 0.667, so a box 200 tall at top 100 becomes 300
        // tall at top 150.
        float ratioDiff = (float)(currentHeight) / (float) (newHeight);

        RelativeLayout.LayoutParams maskViewLayoutParams = (RelativeLayout.LayoutParams) maskBoundary.getLayoutParams();

        maskViewLayoutParams.height = (int) (maskViewLayoutParams.height / ratioDiff);
        maskViewLayoutParams.width = (int) (maskViewLayoutParams.width / ratioDiff);
        maskViewLayoutParams.topMargin = (int) (maskViewLayoutParams.topMargin / ratioDiff);
        maskViewLayoutParams.leftMargin = (int) (maskViewLayoutParams.leftMargin / ratioDiff);

        maskBoundary.setLayoutParams(maskViewLayoutParams);

        layoutOverlays(newHeight, newWidth);
    }
    private MaskEventListener maskListener;

    /**
     * Loads the file asynchronously through Universal Image Loader, passing the screen size as the
     * target decode size. Load failure and cancellation are ignored, so the previous photo stays
     * in place.
     */
    public void setBaseImage(String imagePath) {

        baseImagePath = imagePath;
        imageLoader.loadImage("file://" + imagePath, new ImageSize(screenWidth, screenHeight), new ImageLoadingListener() {

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                Log.v("MaskView", "arg2 " + bitmap + " arg2 height " + bitmap.getHeight() + " arg2 Width " + bitmap.getWidth());
                baseBitmap = correctOrientation(baseImagePath , bitmap);

                Log.v("MaskView", "mbmpBase " + baseBitmap + " mbmpBase height " + baseBitmap.getHeight() + " mbmpBase Width " + baseBitmap.getWidth());

                if(baseBitmap != null)
                {
                    Log.v("MaskView", "Image Size " + baseBitmap.getHeight() + ", " + baseBitmap.getWidth());
                }

                // The photo is shown as the layout's background, so it stretches to whatever size
                // the layout params give.
                baseImageLayout.setBackground(new BitmapDrawable(getResources(), baseBitmap));
                // Fitting is posted 50 ms later rather than run inline; both fits read view sizes
                // that stay 0 until the view has been laid out.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fitBaseToContainer();
                        fitMaskToBoundary();
                    }
                }, 50);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

    }

    /**
     * Set mask image.
     *
     * @param bmpMask
     *            Bitmap
     */
    public void setMask(Bitmap bmpMask) {
        // The bitmap is kept by reference and rendered straight away as a preview, so it must not
        // be null; it should be set before a pending base-image fit runs.
        maskBitmap = bmpMask;
        updateMaskPreview();
    }
    /**
     * The listener hears onMaskPressed on a press inside the box and onMaskReleased on every
     * release; it may be null.
     */
    public void setMaskListener(MaskEventListener maskListener) {
        this.maskListener = maskListener;
    }
}
