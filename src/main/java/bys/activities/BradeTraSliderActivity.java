/*
 * Shows one or more card designs in a lockable pager and lets the user edit the visible card
 * through chooser, cropper and picker activities. The user can save it as a card or a reminder,
 * share it, or, with a high enough admin level, update or delete the remote copy. onCreate copies
 * intent extras into fields, and configureViewer picks a mode from openedFrom. The adapter builds
 * one BradeTraFragment per card id, and its setPrimaryItem stores the visible page in
 * cardFragment, which nearly every action needs. Activity results are parked in three fields and
 * replayed by a polling runnable through handleActivityResult once cardFragment exists. Saving
 * needs a stored user email; without one, the card waits in pendingReminder until Google sign-in
 * succeeds.
 */
package bys.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.bradetra.BradeTraFragment;
import app.cards.CardData;
import app.cards.CardDataSource;
import app.cards2.CardBackgroundTracker;
import app.cards2.CardDataStore;
import app.cards2.KeywordStore;

import bys.app.TheApp;
import bys.customviews.LockablePagerView;
import bys.customviews.toolbar.CardSliderToolbarView;
import bys.services.AlarmService;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.storage.UploadTask;

import toolbarevents.CardToolbarListener;

import dialogs.DialogHelper;
import helpers.PopupMenuHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.google.android.gms.tasks.OnSuccessListener;

import crop.CropBuilder;

import res.AnimationIds;
import res.DrawableIds;
import res.LayoutIds;
import res.MenuIds;
import res.StringIds;
import res.ViewIds;

import preferences.AppPreferences;

public class BradeTraSliderActivity extends FragmentActivity {
    /**
     * Public static, so the animations loaded in onCreate can be read without a reference to this
     * activity; each onCreate loads them again.
     */
    public static Animation fadeInAnimation,fadeOutAnimation,bounceAnimation;
    private CardSliderToolbarView toolbarView;
    /**
     * Mode from the opened_from extra. 1, 2 and 3 show a single saved card looked up by cardId,
     * while 4, 5 and 6 page through the ids from cards_ids. In modes 2 and 3 a new reminder
     * overwrites the existing card. Mode 5 stores the last viewed index on back, and mode 6 keeps
     * the id list whole and records card_bck_url.
     */
    private int openedFrom;
    /**
     * Where a result in the 2404 branch goes: 100 is the selected card item, 101 the background
     * maker and 102 the clipart maker.
     */
    private int cropTarget;
    private String backgroundUrl;
    /**
     * Ids of the pageable cards in pager order. The adapter's page count is its length, and
     * cardData maps each id to the card's JSON, held either as an object or as a string that
     * parses to one.
     */
    private JSONArray cardIds=null;
    private JSONObject cardData=null;
    LockablePagerView cardPager=null;
    String themeId="";
    /**
     * Holds Configuration values, so the literal 1 tested elsewhere means portrait and anything
     * else is treated as landscape.
     */
    int orientation= Configuration.ORIENTATION_PORTRAIT;
    String defaultLocale="en_US";
    private CardDataSource cardDatabase =null;
    private String clipartThemeId="";
    private String cardThemeId="";
    private CardBackgroundTracker cardRenderer =null;
    private AppPreferences preferences;
    /**
     * saveMode is 0 when nothing was saved from this page, 1 after a card save and 2 after a
     * reminder save. cardId -1 means the page's card has no stored id yet, and both are reset on
     * every page change.
     */
    private int saveMode=0;
    private long cardId=-1,reminderTime=0;
    private int reminderType=0;
    private String themeTitle="",reminderTitle="";
    private BradeTraFragment cardFragment =null;
    private ProgressDialog progressDialog =null;
    /**
     * Field initialisers run in text order, so this manager exists before the adapter field below
     * is built with it.
     */
    private FragmentManager fragmentManager=getSupportFragmentManager();
    private ImageView menuButton;
    private GoogleApiClient apiClient;
    DisplayMetrics displayMetrics;
    /**
     * Set to 1 when sign-in was started to save a card and 2 for a reminder; handleSignInResult
     * passes it to saveCard as the save action.
     */
    private int signInPurpose=0;
    private CardData pendingReminder =null; //used to continue save after sign-in
    /**
     * Keys are background URLs. onDestroy hands every key still present to deleteImage, and
     * saveCard removes the current one so it is not passed there.
     */
    HashMap backgroundUrls=new HashMap();

    private BradeTraAdapter adapter =new BradeTraAdapter(fragmentManager);
    /**
     * Handles the card popup menu. Both items act on the remote copy of the card at cardIndex and,
     * once the remote task succeeds, call clearCardCache for the current theme and orientation.
     */
    private PopupMenu.OnMenuItemClickListener menuItemListener =new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int id = menuItem.getItemId();
            if (id == ViewIds.deleteMenuItem){
                DialogHelper.showConfirmDialog(BradeTraSliderActivity.this, getString(StringIds.confirmDelete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String strOrientation = "";
                                // Same rule as clearCardCache: 1 gives "p", and any other
                                // orientation gives "l".
                                if (orientation == 1) {
                                    strOrientation = "p";
                                } else {
                                    strOrientation = "l";
                                }
                                try {
                                    // cardIndex follows the selected page, so this is the id on
                                    // screen. A JSONException is only logged, and then nothing is
                                    // removed.
                                    String strCardDataId = cardIds.getString(cardIndex);
                                    cardDatabase.removeCard(themeId, strOrientation, strCardDataId, new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                            clearCardCache(themeId, orientation);
                                            Toast.makeText(BradeTraSliderActivity.this, getString(StringIds.cardDeleted), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    Toast.makeText(BradeTraSliderActivity.this, getString(StringIds.cardDeleted), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

            }else if(id == ViewIds.saveMenuItem){
                // Built from the visible fragment, with its category forced to the activity's
                // theme before the remote update.
                CardData cardData=cardFragment.buildCardData();
                cardData.category= themeId;
                try {
                    String strCardDataId=cardIds.getString(cardIndex);
                    cardDatabase.updateCardInfo(strCardDataId, cardData, new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            clearCardCache(themeId,orientation);
                            Toast.makeText(BradeTraSliderActivity.this, getString(StringIds.cardUpdated), Toast.LENGTH_SHORT).show();
                        }
                    });

                    // Shown at once; the remote update finishes later, and its own toast comes
                    // from onSuccess.
                    Toast.makeText(BradeTraSliderActivity.this, getString(StringIds.savingCard), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    };

    /**
     * Scales by the display density and rounds to whole pixels. Example: 728 dp at density 2.0
     * gives 1456 px, and at 3.0 gives 2184 px.
     */
    private int dpToPx(float dp) {
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Toolbar callbacks. The delete button runs onSaveRequested, redo and undo move the pager one
     * page forward or back with smooth scrolling, and move opens the reminder picker.
     */
    private CardToolbarListener toolbarListener = new CardToolbarListener() {
        @Override
        public void onDeleteClicked() {
            onSaveRequested();
        }

        @Override
        public void onRedoClicked() {
            // ViewPager clamps the target index, so stepping past the last or first page leaves
            // the pager where it is.
            cardPager.setCurrentItem(cardPager.getCurrentItem() + 1, true);
        }

        @Override
        public void onUndoClicked() {
            cardPager.setCurrentItem(cardPager.getCurrentItem() - 1, true);
        }

        @Override
        public void onMoveClicked() {
            openReminderPicker();
        }

        @Override
        public void onShareClicked() {
            // Leaves edit mode first, writing any reminder change, so the image exported by
            // shareCard is not in editing state.
            unlockViewer();
            shareCard();
        }

        @Override
        public void onEditClicked() {
            if (cardFragment != null) {
                cardFragment.setEditMode(true);
                cardPager.setLocked(true);
                // The previous/next arrows lie over the editing tools: they hide until unlockViewer.
                toolbarView.setToolbarPanelVisible(false);
                // In landscape, or on screens shorter than 728 dp, the whole toolbar goes while
                // editing. Example: 1280 px tall at density 2.0 is below 1456 px, so the toolbar
                // is gone.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE || displayMetrics.heightPixels < dpToPx(728)) {
                    toolbarView.setVisibility(View.GONE);
                }
                menuButton.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Index of the selected page. It starts from card_index, lowered by one unless in mode 6, and
     * both menu actions use it to pick the id in cardIds.
     */
    private int cardIndex =0;
    /**
     * Keeps the previous and next arrows and cardIndex in step with the page on screen.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            cardIndex = position;
            // Example with 3 pages: position 0 shows only next, 1 shows both and 2 shows only
            // previous. With a single page, or none, both arrows stay hidden.
            if (adapter.getCount() < 2) {
                toolbarView.setUndoVisible(false);
                toolbarView.setRedoVisible(false);
            } else if (position == 0) {
                toolbarView.setUndoVisible(false);
                toolbarView.setRedoVisible(true);
            } else if (position < adapter.getCount() - 1) {
                toolbarView.setUndoVisible(true);
                toolbarView.setRedoVisible(true);
            } else if (position == adapter.getCount() - 1) {
                toolbarView.setUndoVisible(true);
                toolbarView.setRedoVisible(false);
            }
            // The new page has not been saved in this session, so updateReminder must not write
            // its content under the previous page's id.
            saveMode = 0;
            cardId = -1;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    Handler handler=new Handler();
    /**
     * Only the latest result is kept, so a second result that arrives before delivery replaces the
     * first.
     */
    int lastRequestCode,lastResultCode;
    Intent lastResultData;


    /**
     * Dispatches on request code. Codes started here are 5264 sign-in, 2 canned text, 100 image
     * cropper, 1 clipart chooser, 0 background chooser, 4 reminder picker, 8 clipart maker and 7
     * background maker. 2404 takes crop output and is also reached from case 0.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode) {
            case 5264:
                handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // -1 when the ExtraTextType extra is missing, and that value is passed on as
                    // is.
                    int textType=-1;
                    if(data.hasExtra("ExtraTextType")){
                        textType=data.getIntExtra("ExtraTextType",-1);
                    }
                    if (data.hasExtra("message_string") && cardFragment!=null) {
                        String strNewMessage=data.getStringExtra("message_string");
                        cardFragment.setTextIntoSelected(strNewMessage,textType);
                    }
                }
                break;
            case 100:
                if (resultCode == Activity.RESULT_OK){
                    if(data.hasExtra("image_path")){
                        String strFilePath=data.getStringExtra("image_path");
                        int intCropType=data.getIntExtra("crop_type",0);
                        if(cardFragment!=null){
                            cardFragment.loadFileIntoSelected(strFilePath,intCropType);
                        }
                    }
                }
                break;
            // Clipart chooser result, where action_done picks what to do. 1 opens the camera
            // cropper as request 100, 2 starts CropBuilder bound for the clipart maker, and 3
            // places the chosen clipart. A missing or unknown action does nothing.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    int actionId=0;
                    if(data.hasExtra("action_done")){
                        actionId=data.getIntExtra("action_done",0);
                    }
                    switch (actionId) {
                        case 1:
                            cropTarget=100;
                            Intent cropIntent=new Intent(getApplicationContext(), ImageCroperActivity.class);
                            cropIntent.putExtra("extra_capture_source",1);
                            startActivityForResult(cropIntent, 100);
                            break;
                        case 2:
                            // A picked photo goes to the clipart maker (cropTarget 102).
                            cropTarget=102;
                            CropBuilder.create(this).start();
                            break;
                        case 3:
                            if(data.hasExtra("image_id")){
                                String strBackgroundImageUrl=data.getStringExtra("image_base_url");
                                // Read from the chooser's static field and passed with the URL as
                                // the image to show.
                                Drawable defImgDrawable=ClipartChooserActivity.selectedDrawable;
                                String cardBackgroundId=data.getStringExtra("image_id");
                                // Remembered so the next openClipartChooser opens on this theme.
                                clipartThemeId=data.getStringExtra("clp_theme_id");
                                if(cardFragment!=null){
                                    cardFragment.loadImageIntoSelected(strBackgroundImageUrl, defImgDrawable, cardBackgroundId);
                                }
                            }
                            break;
                    }
                }
                break;
            // Background chooser result. Actions 1 and 2 crop from the camera or the gallery with
            // a shape set by orientation, 3 applies the chosen background, and 4 hands the same
            // data to the 2404 branch.
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    int actionId=0;
                    if(data.hasExtra("action_done")){
                        actionId=data.getIntExtra("action_done",0);
                    }
                    switch (actionId) {
                        case 1:
                            cropTarget=101;
                            if(orientation==Configuration.ORIENTATION_LANDSCAPE){
                                // Landscape asks for a 728:460 crop and portrait for 460:728, both
                                // with a minimum size of 1024 and a 1080 by 1080 output.
                                CropBuilder.create(this).cameraOnly().setAspectRatio(728.0F,460.0F).setMinSize(1024).setOutputSize(1080,1080).start();
                            }else{
                                CropBuilder.create(this).cameraOnly().setAspectRatio(460.0F,728.0F).setMinSize(1024).setOutputSize(1080,1080).start();
                            }
                            break;
                        case 2:
                            cropTarget=101;
                            if(orientation==Configuration.ORIENTATION_LANDSCAPE){
                                CropBuilder.create(this).galleryOnly().setAspectRatio(728.0F,460.0F).setMinSize(1024).setOutputSize(1080,1080).start();
                            }else{
                                CropBuilder.create(this).galleryOnly().setAspectRatio(460.0F,728.0F).setMinSize(1024).setOutputSize(1080,1080).start();
                            }
                            break;
                        case 3:
                            if(data.hasExtra("image_id")){
                                String strBackgroundImageUrl=data.getStringExtra("image_base_url");
                                String cardBackgroundId=data.getStringExtra("image_id");
                                // Remembered so the next openBackgroundChooser opens on this
                                // theme.
                                cardThemeId=data.getStringExtra("card_theme_id");
                                if(cardFragment!=null){
                                    cardFragment.setBackgroundImage(strBackgroundImageUrl,  cardBackgroundId);
                                }
                            }
                            break;
                        case 4:
                            cropTarget=101;
                            // Recursive call with the same result code and data. cropTarget 101
                            // sends a returned Uri to the background maker and an image_path to
                            // loadBackgroundFile.
                            handleActivityResult(2404, resultCode, data);
                            break;
                    }
                }
                break;
            case 2404:
                // A cancelled crop may come back with no data, and nothing is to be done then.
                if(resultCode==Activity.RESULT_CANCELED){
                    break;
                }
                // The returned Uri path goes to the clipart maker (102), the selected item (100) or
                // the background maker (101); the image_path extra to the item or background.
                Uri srcImg=data.getData();
                if(srcImg!=null){
                    try{
                        if(cropTarget==102){
                            startActivityForResult(new Intent(this, ClipartMakerActivity.class).putExtra("start_image_file", srcImg.getPath()), 8);
                        }else if(cropTarget==100){
                            int intCropType=data.getIntExtra("crop_type",0);
                            if(cardFragment!=null){
                                cardFragment.loadFileIntoSelected(srcImg.getPath(), intCropType);
                            }
                        }else if(cropTarget==101){
                            // The background maker gets 2 for landscape and 1 otherwise; its
                            // output comes back as request 7.
                            startActivityForResult(new Intent(this, BackgroundMakerActivity.class).putExtra("start_image_file", srcImg.getPath()).putExtra("card_orientation_type", orientation==Configuration.ORIENTATION_LANDSCAPE?2:1), 7);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(this, "Whoops - your device doesn't support the crop action!", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(this, "Error processing image", Toast.LENGTH_SHORT).show();
                }

                // A missing extra gives a null path, which is passed to the fragment as is.
                String strFilePath=data.getStringExtra("image_path");
                if(cropTarget==100){
                    if(cardFragment!=null){
                        cardFragment.loadFileIntoSelected(strFilePath, -1);
                    }
                }else if(cropTarget==101){
                    if(cardFragment!=null){
                        cardFragment.loadBackgroundFile(strFilePath);
                    }
                }
                break;
            // Reminder picker result: the time, type and title go into fields, and then the card
            // is saved as a reminder.
            case 4:
                if (resultCode == Activity.RESULT_OK){
                    if(data.hasExtra("reminder_time")){
                        reminderTime=data.getLongExtra("reminder_time",0);
                    }
                    if(data.hasExtra("reminder_type")){
                        reminderType=data.getIntExtra("reminder_type",1);
                    }
                    // The title is read under the reminder_time check, so a result without
                    // reminder_time keeps the previous title.
                    if(data.hasExtra("reminder_time")){
                        reminderTitle=data.getStringExtra("reminder_title");
                    }
                    if(cardFragment!=null){
                        CardData cardData=cardFragment.buildCardData();
                        cardData.category = themeId;
                        cardData.title=reminderTitle;
                        cardData.schedule=reminderTime;
                        cardData.reminderType=reminderType;
                        // Modes 2 and 3 opened a saved card, so the reminder overwrites it through
                        // updateReminder under cardId. Other modes save a new card, or overwrite
                        // the one already saved from this page.
                        if(openedFrom ==3 || openedFrom ==2){
                            saveMode=2;
                            updateReminder(cardFragment);
                        }else {
                            String email=preferences.getString("pref_user_email", "");
                            // With no stored email the card is parked with purpose 2 and sign-in
                            // starts; handleSignInResult completes the save.
                            if(email.isEmpty()){
                                signInPurpose=2;
                                pendingReminder=cardData;
                                startGoogleSignIn();
                            }else{
                                saveCard(cardData,2);
                            }
                        }
                        // Started whenever a reminder result reaches a live fragment, whichever
                        // save path was taken.
                        Intent timerService = new Intent(getApplicationContext(), AlarmService.class);
                        startService(timerService);
                    }
                }
                break;
            case 8:
                if (resultCode == Activity.RESULT_OK && data.hasExtra("image_file")){
                    String strImageFile = data.getStringExtra("image_file");
                    if(cardFragment!=null){
                        cardFragment.loadFileIntoSelected(strImageFile,-1) ;
                    }
                }
                break;
            case 7:
                if (resultCode == Activity.RESULT_OK && data.hasExtra("image_file")){
                    String strImageFile = data.getStringExtra("image_file");
                    if(cardFragment!=null){
                        cardFragment.loadBackgroundFile(strImageFile) ;
                    }
                }
                break;
        }
    }

    // retries until a card fragment is available to receive the result
    Runnable deliverResultRunnable=new Runnable() {
        @Override
        public void run() {
            // Polls every 100 ms while no fragment exists, then delivers once and stops reposting.
            // awaitingResult starts true and nothing shown clears it, so delivery depends only on
            // cardFragment.
            if(cardFragment != null && awaitingResult){
                handleActivityResult(lastRequestCode,lastResultCode,lastResultData);
            }else{
                handler.postDelayed(this,100);
            }
        }
    };
    private boolean awaitingResult=true;

    /**
     * Delivery goes through the handler, so a result that arrives before the pager has a primary
     * fragment is held until one exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        lastRequestCode=requestCode;
        lastResultCode=resultCode;
        lastResultData=data;
        handler.post(deliverResultRunnable);
    }

    /**
     * On success, stores the name and a shortened email in preferences, loads user preferences for
     * that key and completes the parked save, using signInPurpose as the action. A null or failed
     * result only shows a toast, and the parked card stays unsaved.
     */
    private void handleSignInResult(GoogleSignInResult result) {

        if (result != null && result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            if(acct!=null){
                String strUsersName=acct.getDisplayName();
                String strEmailAddress=acct.getEmail();

                // "@gmail.com" is cut out and then every "." is dropped, so the stored key
                // contains no periods.
                strEmailAddress=strEmailAddress.replace("@gmail.com","");
                strEmailAddress=strEmailAddress.replace(".","");
                preferences.putString("pref_user_name", strUsersName);
                preferences.putString("pref_user_email", strEmailAddress);

                CardDataSource cardDataSource=TheApp.getCardDataSource();
                cardDataSource.loadUserPrefs(strEmailAddress);
                // When pendingReminder is null, saveCard returns without saving but still sets
                // saveMode.
                saveCard(pendingReminder,signInPurpose);
            }
        } else {
            Log.v("BradeTraSlider","Sign in reuslt " + result);
            Toast.makeText(this, getString(StringIds.signInFailed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs Play services. Without them the library's error dialog is shown with request code 10,
     * no sign-in result arrives and the parked card is not saved.
     */
    private void startGoogleSignIn(){
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            // A new client is built for each sign-in and kept in apiClient.
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            Intent crntIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
            startActivityForResult(crntIntent, 5264);
        } else {
            Dialog dlg = availability.getErrorDialog(this, resultCode, 10);
            dlg.show();
        }
    }


    /**
     * For modes 1 to 3, fetches the card by cardId and wraps it as a one-entry cardIds and
     * cardData, so the adapter treats it like a list of one. The card's own "Orientation" field
     * replaces the orientation from the intent. A null card leaves every field unchanged.
     */
    private void loadCardData(){
        CardData savedCard = null;
        if(openedFrom==1){
            savedCard = cardDatabase.getCard(cardId);
        }else if(openedFrom ==2 || openedFrom ==3){
            Log.v("BradeTraSlider","OPENED_FROM_SCHEDULED mlngCardId " + cardId);
            savedCard = cardDatabase.getCard(cardId);
        }

        if(savedCard !=null){
            cardIds=new JSONArray();
            // The key is the id as text, for example 42 becomes "42", which is what getItem looks
            // up.
            cardIds.put(""+cardId);
            cardData =new JSONObject();
            try {
                JSONObject objInfo=new JSONObject(savedCard.data);
                orientation=objInfo.getInt("Orientation");
                cardData.put(""+cardId, objInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }

            reminderTime = savedCard.schedule;
            reminderType = savedCard.reminderType;
            // A schedule of 0 marks a plain card, whose title is the theme title; any other value
            // marks a reminder, whose title is the reminder title.
            if(reminderTime==0){
                themeTitle = savedCard.title;
            }else{
                reminderTitle = savedCard.title;
            }
            themeId = savedCard.category;
            // Both choosers then open on the card's own category.
            clipartThemeId =themeId;
            cardThemeId =themeId;
        }
    }

    /**
     * In modes 1 to 3, loadCardData runs before applyOrientation because it may change
     * orientation. The adapter is set last because getCount reads cardIds.
     */
    private void configureViewer(){
        switch (openedFrom) {
            case 1:
            case 2:
                loadCardData();
                applyOrientation();
                toolbarView.setSliderEnabled(false);
                cardPager.setAdapter(adapter);
                break;
            case 3:
                loadCardData();
                applyOrientation();
                toolbarView.setSliderEnabled(false);
                cardPager.setAdapter(adapter);
                break;
            // onPageSelected is called directly so the arrows and cardIndex match the starting
            // page. Any openedFrom outside 1 to 6 leaves the pager with no adapter.
            case 4:
                toolbarView.setSliderEnabled(true);
                applyOrientation();
                cardPager.setAdapter(adapter);
                cardPager.setCurrentItem(cardIndex);
                pageChangeListener.onPageSelected(cardPager.getCurrentItem());
                break;
            case 5:
            case 6:
                toolbarView.setSliderEnabled(true);
                applyOrientation();
                cardPager.setAdapter(adapter);
                cardPager.setCurrentItem(cardIndex);
                pageChangeListener.onPageSelected(cardPager.getCurrentItem());
                break;
        }
    }

    /**
     * Sends a GET with reload=true for the theme and orientation. Example: theme "t" with
     * orientation 2 appends "category=t&orientation=l&reload=true" to card part 8. Success and
     * failure are only logged, with no retry.
     */
    private void clearCardCache(String strThemeId, int intOrientation){
        String strOrientation="";
        if(intOrientation==1){
            strOrientation="p";
        }else{
            strOrientation="l";
        }
        CardDataStore cardDataStore=CardDataStore.getInstance(getApplicationContext());
        String strUrl = cardDataStore.getCardPart(8) + "category=" + strThemeId +"&orientation="+strOrientation+"&reload=true";
        Log.v("BradeTraSlider","strUrl " + strUrl);
        JsonObjectRequest clearCacheRequest=new JsonObjectRequest(Request.Method.GET, strUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("BradeTraSlider","Clear Cache Successfully");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("BradeTraSlider","Clear Cache failed");
            }
        });


        TheApp.getRequestQueue().add(clearCacheRequest);
    }

    /**
     * saveMode is set first, even for a null card. A known cardId is overwritten with a toast. At
     * -1 a new card is stored and its returned id kept, so later saves and updateReminder
     * overwrite it. Action 1 shows the card message, and any other value the reminder message.
     */
    private void saveCard(CardData cardData, int intAction){
        saveMode=intAction;
        if(cardData==null){
            return;
        }

        if(backgroundUrl!=null){
            backgroundUrls.remove(backgroundUrl);
        }

        String strMessage="";
        if(cardId!=-1){
            cardDatabase.saveCard(cardId,intAction, cardData);
            strMessage=getString(StringIds.changesSaved);
            Toast.makeText(this, strMessage, Toast.LENGTH_SHORT).show();
        }else{
            cardId = cardDatabase.saveNewCard(intAction, cardData);
            strMessage = (intAction==1)?getString(StringIds.saveCardMessage):getString(StringIds.reminderSavedMessage);
            DialogHelper.show(this,getString(StringIds.saveDialogTitle), strMessage, DrawableIds.notificationIcon,null);
        }
    }

    /**
     * Writes only once this page has been saved, meaning saveMode is non-zero and cardId is set.
     * The theme title is the default, and mode 2 replaces it with the reminder title and adds the
     * schedule and type.
     */
    private void updateReminder(BradeTraFragment bradeTraFragment){
        if(saveMode!=0 && cardId!=-1){
            CardData cardData=bradeTraFragment.buildCardData();
            cardData.category= themeId;
            cardData.title=themeTitle;

            if(saveMode==2){
                cardData.schedule=reminderTime;
                cardData.reminderType=reminderType;
                cardData.title=reminderTitle;
            }
            cardDatabase.saveCard(cardId,saveMode, cardData);
        }
    }

    /**
     * Locks the screen to the card's orientation; any value other than the two constants leaves
     * the request unchanged.
     */
    private void applyOrientation(){
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }

        // Example at density 3.0: 728 dp is 2184 px, so a 2400 px tall portrait screen gets 65 dp
        // of bottom padding and a 1920 px one does not. This test is the exact opposite of
        // isCompactLayout in portrait.
        if(orientation==Configuration.ORIENTATION_PORTRAIT && displayMetrics.heightPixels>dpToPx(728)){
            cardPager.setPadding(0, 0, 0, dpToPx(65));
            toolbarView.showToolbar(false);
        }
    }

    private boolean isCompactLayout() {
        Log.v("BradeTraSlider","Heighr " + displayMetrics.heightPixels + " Width " + displayMetrics.widthPixels);
        // True when the screen is at most 728 dp tall or the card is not portrait. The result is
        // passed to showToolbar in onCreate, unlockViewer and updateToolbarVisibility.
        return displayMetrics.heightPixels <= dpToPx(728) || orientation != Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Builds a payload from the card's data, the theme and the stored email (empty when none) and
     * passes it, with the background id, to reportCardOnce. cardRenderer must already exist, and
     * shareCard creates it first.
     */
    private void prepareCardData(BradeTraFragment bradeTraFragment){
        String email=TheApp.getPrefs().getString("pref_user_email","");
        CardData cardData=bradeTraFragment.buildCardData();
        JSONObject objCardInfo=cardRenderer.buildCardPayload(cardData.data,themeId,email);
        cardRenderer.reportCardOnce(objCardInfo,bradeTraFragment.getBackgroundImageId());
    }

    /**
     * Copies every key into a list under "urls" for deleteImage; an empty map still makes the
     * call, with an empty list.
     */
    private void persistBackgroundUrls(){
        HashMap<String,Object> eventValues=new HashMap<String, Object> ();

        ArrayList<String> bckUrls=new ArrayList<>();
        for (Object entry : backgroundUrls.entrySet()) {
            String key = (String)((Map.Entry)entry).getKey();
            bckUrls.add(key);
        }
        eventValues.put("urls",bckUrls);
        TheApp.getDataStore().deleteImage(eventValues);
    }

    /**
     * Called on back from edit mode and before sharing.
     */
    public void unlockViewer(){
        cardPager.setLocked(false);
        toolbarView.setVisibility(View.VISIBLE);
        // This undoes onEditClicked: the pager is unlocked, the toolbar shown again and edit mode
        // ended. Then any reminder change is written.
        toolbarView.showToolbar(isCompactLayout());
        if(cardFragment !=null){
            cardFragment.setEditMode(false);
            updateReminder(cardFragment);
        }
        // The card menu is offered only from admin level 1 up.
        if(TheApp.getDataStore().getAdminLevel()>=1){
            menuButton.setVisibility(View.VISIBLE);
            // The click listener is replaced on each unlock, and every click inflates a new popup
            // wired to menuItemListener.
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(BradeTraSliderActivity.this, menuButton);
                    Menu menu = popup.getMenu();
                    PopupMenuHelper.showIcons(popup);
                    MenuInflater menuInflater = popup.getMenuInflater();
                    menuInflater.inflate(MenuIds.cardMenu, menu);
                    popup.setOnMenuItemClickListener(menuItemListener);
                    popup.show();
                }
            });
        }
    }

    /**
     * Clears the field after dismissing, so later calls do nothing.
     */
    public void hideProgressDialog(){
        Log.v("BradeTraSlider","hideProgressDialog " + progressDialog);
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog =null;
        }
    }

    /**
     * The result comes back as request 0 and is handled by the background branch.
     */
    public void openBackgroundChooser(){
        Intent backgroundChooserIntent = new Intent(getApplicationContext(), BackgroundChooserActivity.class);
        backgroundChooserIntent.putExtra("card_orientation_type", orientation);
        backgroundChooserIntent.putExtra("card_theme_id", cardThemeId);
        backgroundChooserIntent.putExtra("card_theme_title", themeTitle);
        startActivityForResult(backgroundChooserIntent, 0);
    }

    /**
     * mode becomes cropTarget. The result returns as request 100, whose image_path goes straight
     * to the selected item, so cropTarget matters only if a later result arrives through 2404.
     */
    public void openCropFromCamera(int mode){
        cropTarget=mode;
        Intent captureIntent = new Intent(getApplicationContext(), ImageCroperActivity.class);
        captureIntent.putExtra("extra_capture_source", 1);
        startActivityForResult(captureIntent, 100);
    }

    public void openClipartChooser() {
        Intent clipartChooserIntent = new Intent(getApplicationContext(), ClipartChooserActivity.class);
        clipartChooserIntent.putExtra("card_orientation_type",orientation);
        clipartChooserIntent.putExtra("clp_theme_id",clipartThemeId);
        clipartChooserIntent.putExtra("card_theme_title", themeTitle);

        startActivityForResult(clipartChooserIntent, 1);
    }

    /**
     * Fills defaults before opening the picker. An empty title becomes the theme title, a space
     * and the default string. A zero time becomes now plus 600000 ms, which is ten minutes, and
     * the Calendar round trip leaves that value unchanged. The result arrives as request 4.
     */
    public void openReminderPicker() {
        if(reminderTitle.length()==0){
            reminderTitle=themeTitle + " " + getString(StringIds.defaultReminderTitle);
        }
        if(reminderTime==0){
            Calendar calendar = Calendar.getInstance();
            reminderTime = calendar.getTimeInMillis() + 600000;
            calendar.setTimeInMillis(reminderTime);
            reminderTime = calendar.getTimeInMillis();
        }
        Intent dateTimePickerIntent = new Intent(getApplicationContext(), DateAndTimePickerActivity.class);
        dateTimePickerIntent.putExtra("reminder_title", reminderTitle);
        dateTimePickerIntent.putExtra("reminder_type", reminderType);
        dateTimePickerIntent.putExtra("reminder_time", reminderTime);

        startActivityForResult(dateTimePickerIntent, 4);
    }

    /**
     * Same as openCropFromCamera, but with capture source 2.
     */
    public void openCropFromGallery(int mode){
        cropTarget=mode;
        Intent galleryChooserIntent = new Intent(getApplicationContext(), ImageCroperActivity.class);
        galleryChooserIntent.putExtra("extra_capture_source", 2);
        startActivityForResult(galleryChooserIntent, 100);
    }

    /**
     * The orientation extra is sent only for landscape, so for portrait the chooser receives none.
     */
    public void openCannedTextChooser(){
        Intent cannedTextChooserIntent = new Intent(getApplicationContext(), CannedTextChooserActivity.class);
        if(orientation==Configuration.ORIENTATION_LANDSCAPE){
            cannedTextChooserIntent.putExtra("card_orientation_type", Configuration.ORIENTATION_LANDSCAPE);
        }
        cannedTextChooserIntent.putExtra("card_theme_id", themeId);
        startActivityForResult(cannedTextChooserIntent, 2);
    }

    /**
     * While the card is editable, the toolbar is hidden only on landscape or short screens.
     * Otherwise it is shown, sized by isCompactLayout and brought to the front so the pager does
     * not cover it.
     */
    public void updateToolbarVisibility(){
        if(cardFragment==null){
            return;
        }
        if(cardFragment.isEditable()){
            if(orientation==Configuration.ORIENTATION_LANDSCAPE || displayMetrics.heightPixels<dpToPx(728)){
                toolbarView.setVisibility(View.GONE);
            }
        }else{
            toolbarView.setVisibility(View.VISIBLE);
            toolbarView.showToolbar(isCompactLayout());
            toolbarView.bringToFront();
        }
    }

    public void onSaveRequested() {
        if (cardFragment == null) {
            return;
        }
        CardData cardData = cardFragment.buildCardData();
        cardData.category = themeId;
        cardData.title = themeTitle;
        String email = preferences.getString("pref_user_email", "");
        if (email.isEmpty()) {
            signInPurpose = 1;
            pendingReminder = cardData;
            startGoogleSignIn();
        } else {
            saveCard(cardData, 1);
        }
    }

    /**
     * Returning false means no options menu is shown; the call is used only to refresh toolbar
     * visibility.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        updateToolbarVisibility();
        return false;
    }

    /**
     * Builds a new tracker for each share from the current theme and orientation. It then turns
     * the watermark on, waits 200 ms, exports the image and turns the watermark off again.
     */
    public void shareCard(){
        cardRenderer =new CardBackgroundTracker(getApplicationContext(),themeId, orientation);
        if(cardFragment!=null){
            cardFragment.setWatermarkVisible(true);
            Handler delayHandler=new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int sessionCount=TheApp.getDataStore().getAdminLevel();
                    // Card data is not reported when the admin level is 1 or 2.
                    if(sessionCount!=1 && sessionCount!=2){
                        prepareCardData(cardFragment);
                    }

                    String strImagePath=cardFragment.exportCardImage(true,themeId);
                    cardFragment.setWatermarkVisible(false);
                    // A null export path shows the failure toast, and no share screen opens.
                    if(strImagePath==null){
                        Toast.makeText(BradeTraSliderActivity.this, "Failed to prepare card.", Toast.LENGTH_LONG).show();
                    }else{
                        String bgImageId=cardFragment.getBackgroundImageId();
                        String strCardId=null;
                        try {
                            // The current pager item indexes cardIds. A JSONException leaves
                            // strCardId null, and keyword uses are still recorded.
                            strCardId=cardIds.getString(cardPager.getCurrentItem());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        KeywordStore keywordStore=new KeywordStore(getApplicationContext());
                        keywordStore.recordKeywordUses(themeId,bgImageId,cardFragment.getClipartIds(),strCardId);
                        Intent shareIntent = new Intent(getApplicationContext(), ShareActivity.class);
                        shareIntent.putExtra("extra_image_path", strImagePath);
                        shareIntent.putExtra("extra_share_title", themeTitle);
                        startActivity(shareIntent);
                    }
                }
            },200);
        }
    }

    /**
     * Each back press does one step. It clears the current editing if any, else leaves edit mode,
     * else hides a visible slider on landscape or short screens, else closes the screen, first
     * storing the index in mode 5.
     */
    @Override
    public void onBackPressed() {
        if(cardFragment!=null){
            if(cardFragment.clearEditing()){
                return;
            }else if(cardFragment.isEditable()){
                unlockViewer();
                return;
            }
        }

        if(!toolbarView.isSliderHidden() && (orientation==Configuration.ORIENTATION_LANDSCAPE  || displayMetrics.heightPixels<dpToPx(728))){
            Log.v("BradeTraSlider","mViewerToolbar.isToolVisible() " + toolbarView.isSliderHidden());
            toolbarView.hideToolbar();
            return;
        }

        if(openedFrom==5){
            int selCardIndex=cardPager.getCurrentItem();
            // The key joins the theme id and orientation with no separator, for example theme "t"
            // in portrait gives "pref_last_public_card_indext1". The index is stored as text.
            preferences.putString("pref_last_public_card_index" +themeId + orientation, "" + selCardIndex);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(LayoutIds.bradeTraLayout);
        menuButton=(ImageView)findViewById(ViewIds.menuButton);

        displayMetrics = getResources().getDisplayMetrics();
        preferences =TheApp.getPrefs();
        try{
            fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AnimationIds.fadeIn);
            fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AnimationIds.fadeOut);
            bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AnimationIds.bounce);
        }catch (Exception e){}

        cardPager = (LockablePagerView)findViewById(ViewIds.cardPager);
        toolbarView = (CardSliderToolbarView) findViewById(ViewIds.cardToolbar);
        cardPager.setLocked(false);
        cardDatabase =TheApp.getCardDataSource();
        cardPager.addOnPageChangeListener(pageChangeListener);
        toolbarView.setToolbarListener(toolbarListener);

        // The order of extras matters. opened_from is read before cards_ids because that block
        // tests for mode 6, and card_id is read last, just before configureViewer, whose
        // loadCardData needs it.
        Intent basket=getIntent();

        if(basket.hasExtra("card_notification_id")){
            int notificationId=basket.getIntExtra("card_notification_id",0);
            // Only positive ids are cancelled; the default 0 means no notification.
            if(notificationId>0){
                NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(notificationId);
                }
            }
        }

        if(basket.hasExtra("card_orientation")){
            orientation=basket.getIntExtra("card_orientation",Configuration.ORIENTATION_PORTRAIT);
        }
        if(basket.hasExtra("card_theme_id")){
            themeId=basket.getStringExtra("card_theme_id");
            clipartThemeId=themeId;
            cardThemeId =themeId;
        }

        if(basket.hasExtra("theme_title")){
            themeTitle=basket.getStringExtra("theme_title");
        }
        if(basket.hasExtra("opened_from")){
            openedFrom=basket.getIntExtra("opened_from",0);
            saveMode=0;
        }

        if(basket.hasExtra("card_index")){
            cardIndex=basket.getIntExtra("card_index",0);
        }

        if(basket.hasExtra("cards_ids")){
            String strCardIds=basket.getStringExtra("cards_ids");
            try {
                cardIds=new JSONArray(strCardIds);
                if(openedFrom==6){
                    toolbarView.setUndoVisible(false);
                    toolbarView.setRedoVisible(false);
                    if(basket.hasExtra("card_bck_url")){
                        backgroundUrl=basket.getStringExtra("card_bck_url");
                        backgroundUrls.put(backgroundUrl,true);
                    }
                }else{
                    // Example: ids ["x","a","b"] with card_index 2 become ["a","b"] with index 1,
                    // which still points at "b".
                    cardIds.remove(0);
                    cardIndex--;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(basket.hasExtra("cards_data")){
            boolean blnCardCached=basket.getBooleanExtra("cards_data",false);
            // Card data is taken from TheApp.cardsData only when the flag is true. Otherwise
            // cardData stays null for modes 4, 5 and 6.
            if(blnCardCached){
                cardData =TheApp.cardsData;
            }
        }

        // Without this extra, cardId stays -1, so the card counts as unsaved.
        if(basket.hasExtra("card_id")){
            cardId=basket.getLongExtra("card_id",0);
        }
        configureViewer();
        toolbarView.showToolbar(isCompactLayout());
    }

    /**
     * Stops the result poller, dismisses any progress dialog and sends the remaining background
     * URLs to deleteImage.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(deliverResultRunnable);
        hideProgressDialog();
        persistBackgroundUrls();
        super.onDestroy();
    }

    /**
     * Creates a new BradeTraFragment for each id. Being a state adapter, it lets off-screen pages
     * be destroyed and their state saved.
     */
    private class BradeTraAdapter extends FragmentStatePagerAdapter {
        Fragment[] fragments=null;

        BradeTraAdapter(FragmentManager fm) {
            super(fm);
            Log.v("BradeTraSlider","BradeTraFragmentAdaptor ");
        }

        @Override
        public int getItemPosition(Object object){
            // POSITION_NONE makes every notifyDataSetChanged rebuild all pages.
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The only place cardFragment is set, to the pager's current page; the result poller
            // and most actions wait on this.
            cardFragment =(BradeTraFragment)object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Reallocates the array on each call with the length of cardIds, and a null or empty
            // list gives 0 pages.
            fragments=null;
            int length=(cardIds!=null)?cardIds.length():0;
            if(length>0){
                fragments=new Fragment[length];
            }
            return fragments!=null?fragments.length:0;
        }

        @Override
        public Fragment getItem(int position) {
            // The card JSON is cached in TheApp.cardInfoCache, and the fragment gets only the key
            // and the orientation; mode 4 also passes the id as the thumbnail id.
            Fragment newFragment = new BradeTraFragment();
            try {
                String strCardDataId=cardIds.getString(position);
                Object objCardData= cardData.get(strCardDataId);
                JSONObject objCardInfo = null;
                if(objCardData instanceof JSONObject){
                    try {
                        objCardInfo=cardData.getJSONObject(strCardDataId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if(objCardData instanceof String){
                    String strCardInfo= cardData.getString(strCardDataId);
                    try {
                        objCardInfo=new JSONObject(strCardInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(objCardInfo!=null){
                    Bundle args = new Bundle();
                    Random rand = new Random();
                    // The key is the time in ms plus a random int, which may be negative. Example:
                    // a time of 1000 plus -3 gives "997".
                    String int_random = String.valueOf(Calendar.getInstance().getTimeInMillis()+rand.nextInt());
                    TheApp.cardInfoCache.put(int_random,objCardInfo);
                    args.putString("card_info_id", int_random);
                    if(openedFrom==4){
                        args.putString("card_thumbnail_id",strCardDataId);
                    }
                    args.putInt("orientation_type", orientation);
                    newFragment.setArguments(args);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This write relies on getCount() having sized the array to at least position + 1.
            fragments[position]=newFragment;
            return newFragment;
        }
    }
}
