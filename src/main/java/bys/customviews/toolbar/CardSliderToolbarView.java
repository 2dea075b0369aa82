/*
 * Wraps an inflated layout holding a sliding panel of card actions (share, delete, move, edit,
 * undo, redo) and forwards each tap to a CardToolbarListener. showToolbar slides the panel back to
 * the translation it had when the view was built. hideToolbar, or the delayed hide task, slides it
 * down by 60 dp. The inner toolbar panel only changes through setToolbarPanelVisible while the
 * slider is enabled, so setSliderEnabled has to come before a show for that panel to appear.
 * setToolbarListener must be called before the first tap, because every click handler calls the
 * listener directly.
 */
package bys.customviews.toolbar;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import toolbarevents.CardToolbarListener;

import res.LayoutIds;
import res.ViewIds;

public class CardSliderToolbarView extends RelativeLayout{

    /**
     * Screen density, read once in the constructor; dpToPx multiplies by it.
     */
    private final float density;
    private RelativeLayout shareButtonLayout = null;
    private RelativeLayout deleteButtonLayout = null;
    private RelativeLayout moveButtonLayout = null;
    private RelativeLayout editButtonLayout = null;
    private LinearLayout sliderPanel = null;
    private LinearLayout toolbarPanel;

    private CardToolbarListener toolbarListener;
    Runnable hideRunnable = null;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * view; showToolbar schedules hideRunnable on it.
     */
    Handler hideHandler = new Handler();
    private ImageView undoImage;
    private ImageView redoImage;
    /**
     * Captured at the end of the constructor from the freshly inflated slider panel, before any
     * animation has moved it; showToolbar animates back to this value.
     */
    private float shownTranslationY;
    private boolean sliderEnabled;

    public CardSliderToolbarView( Context context, AttributeSet attrs ) {
        super(context,attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.card_slider_toolbar,this);
        density = context.getResources().getDisplayMetrics().density;

        sliderPanel    = (LinearLayout) findViewById(ViewIds.slider_panel);
        toolbarPanel   = (LinearLayout) findViewById(ViewIds.toolbar_panel);
        shareButtonLayout  = (RelativeLayout) findViewById(ViewIds.share_button_layout);
        deleteButtonLayout = (RelativeLayout) findViewById(ViewIds.delete_button_layout);
        moveButtonLayout   = (RelativeLayout) findViewById(ViewIds.move_button_layout);
        editButtonLayout   = (RelativeLayout) findViewById(ViewIds.edit_button_layout);
        undoImage = (ImageView)findViewById(ViewIds.undo_image);
        redoImage = (ImageView)findViewById(ViewIds.redo_image);

        // sliderEnabled is still false at this point, so this call returns at once and leaves the
        // toolbar panel as the layout inflated it.
        setToolbarPanelVisible(false);
        sliderEnabled = false;
        undoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarListener.onUndoClicked();
            }
        });

        redoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarListener.onRedoClicked();
            }
        });

        shareButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarListener.onShareClicked();
            }
        });

        editButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarListener.onEditClicked();
            }
        });

        deleteButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarListener.onDeleteClicked();
            }
        });

        moveButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarListener.onMoveClicked();
            }
        });

        hideRunnable = new Runnable() {
            @Override
            public void run() {
                // Slides down over 3000 ms, far slower than the 300 ms of hideToolbar; the panel
                // hide after it only takes effect while the slider is enabled.
                sliderPanel.animate().translationY(dpToPx(60)).setDuration(3000);
                setToolbarPanelVisible(false);
            }
        };

        // translation of the panel while it is shown
        shownTranslationY = sliderPanel.getTranslationY();
    }

    /**
     * Converts dp to whole pixels; with density 2.0, 60 dp gives 120 px.
     */
    private int dpToPx(float dp) {
        return Math.round(dp * density);
    }

    public void setSliderEnabled( final boolean p_enabled ){
        sliderEnabled = p_enabled;
    }

    /**
     * Unlike setToolbarPanelVisible, the last step hides the toolbar panel even when the slider is
     * disabled. A hide already posted by showToolbar(true) is not cancelled and still runs later.
     */
    public void hideToolbar(){
        sliderPanel.animate().translationY(dpToPx(60)).setDuration(300);
        setToolbarPanelVisible(false);
        toolbarPanel.setVisibility(View.GONE);
    }

    public boolean isSliderHidden( ){
        // Compares the float translation with the rounded pixel offset, so this is true only once
        // the slide-down has ended at exactly that offset; during the animation it is false.
        return  sliderPanel.getTranslationY()==dpToPx(60);
    }

    public void setUndoVisible( boolean p_visiblity ){
        if(p_visiblity)
            undoImage.setVisibility(View.VISIBLE);
        else
            undoImage.setVisibility(View.GONE);
    }

    /**
     * Does nothing while the slider is disabled, so the panel keeps whatever visibility it last
     * had.
     */
    public void setToolbarPanelVisible( boolean p_visiblity ){
        if(!sliderEnabled)
            return;
        if(p_visiblity)
            toolbarPanel.setVisibility(View.VISIBLE);
        else
            toolbarPanel.setVisibility(View.GONE);
    }

    public void setRedoVisible( boolean p_visiblity ){
        if(p_visiblity)
            redoImage.setVisibility(View.VISIBLE);
        else
            redoImage.setVisibility(View.GONE);
    }

    public void showToolbar(boolean hide) {
        sliderPanel.setVisibility(View.VISIBLE);
        setToolbarPanelVisible(true);
        if( sliderEnabled )
            toolbarPanel.setVisibility(View.VISIBLE);
        sliderPanel.animate().translationY(shownTranslationY).setDuration(300);
        // removeCallbacks first drops any pending hide, so each call restarts a full 2500 ms
        // countdown on the uptime clock instead of queuing several hides.
        if(hide){
            hideHandler.removeCallbacks(hideRunnable);
            hideHandler.postAtTime(hideRunnable, SystemClock.uptimeMillis()+2500);
        }
    }

    public void setToolbarListener(CardToolbarListener toolbarListener ) {
        this.toolbarListener = toolbarListener;
    }
}
