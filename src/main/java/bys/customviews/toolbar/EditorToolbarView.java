/*
 * Wraps an inflated editor toolbar layout and forwards taps on its share, delete and edit buttons
 * to an EditorToolbarListener. The more button builds a fresh popup menu on each tap, and
 * menuItemListener maps the chosen item to replace, move or copy on the same listener.
 * setToolbarListener must be called before any tap, because the handlers call the listener
 * directly.
 */
package bys.customviews.toolbar;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.PopupMenu;

import toolbarevents.EditorToolbarListener;

import helpers.PopupMenuHelper;

import res.LayoutIds;
import res.MenuIds;
import res.ViewIds;

public class EditorToolbarView extends RelativeLayout{

    /**
     * Kept for the more button's popup menu, which needs a context when it is built inside the
     * click handler.
     */
    private final Context context;
    private RelativeLayout shareLayout = null;
    private RelativeLayout moreLayout;
    private RelativeLayout deleteLayout = null;
    private RelativeLayout editLayout = null;
    private LinearLayout toolbarPanel = null;
    private EditorToolbarListener toolbarListener;

    Runnable hideRunnable = null;
    Handler hideHandler = new Handler();

    public EditorToolbarView( Context context, AttributeSet attrs ) {
        super(context,attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.editor_toolbar,this);

        // Looked up by the same slider panel id that CardSliderToolbarView uses, but within this
        // view's own inflated layout.
        toolbarPanel = (LinearLayout)    findViewById(ViewIds.slider_panel);
        shareLayout  = (RelativeLayout) findViewById(ViewIds.editor_share_layout);
        deleteLayout = (RelativeLayout) findViewById(ViewIds.editor_delete_layout);
        moreLayout   = (RelativeLayout) findViewById(ViewIds.editor_more_layout);
        editLayout   = (RelativeLayout) findViewById(ViewIds.editor_edit_layout);

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarListener.onShareClicked();
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarListener.onDeleteClicked();
            }
        });

        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarListener.onEditClicked();
            }
        });

        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup anchored to the more button is built on every tap, so no menu state
                // carries over between taps. PopupMenuHelper.showIcons is applied to it before the
                // menu resource is inflated into it.
                PopupMenu popupMenu = new PopupMenu(context, moreLayout);
                Menu menu = popupMenu.getMenu();
                PopupMenuHelper.showIcons(popupMenu);
                MenuInflater menuInflater =  popupMenu.getMenuInflater();
                menuInflater.inflate(MenuIds.editor_more_menu, menu);

                popupMenu.setOnMenuItemClickListener(menuItemListener);
                popupMenu.show();
            }
        });

    }

    public void setToolbarListener(EditorToolbarListener toolbarListener ) {
        this.toolbarListener = toolbarListener;
    }

    /**
     * Assigned by a field initializer, which runs after the super call and before the constructor
     * body, so it is already set when the first popup is built.
     */
    private PopupMenu.OnMenuItemClickListener menuItemListener =
            new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int id = menuItem.getItemId();
                    if( id == ViewIds.editor_menu_replace) {
                        toolbarListener.onReplaceClicked();
                    }
                        else
                    if( id == ViewIds.editor_menu_move) {
                        toolbarListener.onMoveClicked();
                    }
                        else
                    if( id == ViewIds.editor_menu_copy) {
                        toolbarListener.onCopyClicked();
                    }
                    // Returns true for every item, including ids that match none of the three
                    // branches, so each click counts as handled.
                    return true;
                }
            };
}
