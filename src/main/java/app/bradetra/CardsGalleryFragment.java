/*
 * Shows one theme's card templates in a grid, sized for the portrait or landscape orientation
 * given in the fragment arguments. onCreateView reads those arguments, sizes the cells from the
 * screen width, creates the TemplateGridAdapter and starts a CardInfoLoader. The loader's onLoaded
 * callback puts a fixed sample card "0000" first and then the loaded ids into the adapter. A tap
 * on cell 0 opens the AI generation screen; any other tap opens the slider, with the card JSON
 * handed over through the static TheApp.cardsData. For admin levels 1 and 2 a context menu offers
 * remove, add and delete, each behind a confirm dialog, and its callbacks read the themeId and
 * orientation fields that onCreateView set.
 */
package app.bradetra;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import bys.activities.AIGenerateActivity;
import bys.activities.BradeTraSliderActivity;
import bys.activities.HtmlInfoActivity;
import bys.app.TheApp;

import com.google.firebase.storage.UploadTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.cards2.CardInfoCallback;
import app.cards2.CardDataStore;
import app.cards2.CardInfoLoader;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;

import res.MenuIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import app.themes.TemplateGridAdapter;

import dialogs.DialogHelper;

import com.google.android.gms.tasks.OnSuccessListener;

public class CardsGalleryFragment extends Fragment {
    private FragmentActivity activity;
    private Context context;
    private CardDataStore settings;
    /**
     * Card part 8 of the data store, set in onCreateView and passed to fetchCardInfo; reloadCards
     * uses the same part as its URL prefix.
     */
    private String cacheKey;
    private String themeId = "";
    private String themeTitle = "";
    CardInfoLoader cardCache;
    /**
     * Template JSON keyed by card id, including the sample entry "0000"; published as
     * TheApp.cardsData when the slider opens.
     */
    JSONObject cardsData = null;
    private int orientationType = Configuration.ORIENTATION_PORTRAIT;
    GridView cardGrid = null;
    TemplateGridAdapter cardAdapter = null;
    /**
     * Ordered ids for the grid, rebuilt on each onLoaded with "0000" always at position 0 and the
     * loaded ids after it.
     */
    JSONArray cardIds = null;
    /**
     * Only ever set to true, when the slider is launched; nothing in this class resets it.
     */
    private boolean viewerOpened = false;
    /**
     * "l" for landscape, otherwise "p"; sent to the loader, the add-card page and the AI screen.
     */
    private String orientation = null;
    /**
     * Admin level from the app data store; stays -1 until onCreateView, and only 1 or 2 turns on
     * the context menu.
     */
    private int layoutMode = -1;

    public CardsGalleryFragment() {
    }

    /**
     * Queues a GET on the shared Volley queue: card part 8 followed by the category, orientation
     * and reload=true. For example, theme "t7" with "p" appends
     * "category=t7&orientation=p&reload=true". Both outcomes are only logged, so the grid itself
     * is not refreshed here.
     */
    private void reloadCards(String mstrThemeId, String strOrientation) {
        CardDataStore common = CardDataStore.getInstance(context);

        String strUrl = common.getCardPart(8) + "category=" + mstrThemeId + "&orientation=" + strOrientation + "&reload=true";
        Log.v("CardsGalleryActivity", "strUrl " + strUrl);
        JsonObjectRequest clearCacheRequest = new JsonObjectRequest(Request.Method.GET, strUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.v("CardsGalleryActivity", "Clear Cache Successfully");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("CardsGalleryActivity", "Clear Cache failed");
            }
        });

        TheApp.getRequestQueue().add(clearCacheRequest);
    }

    public boolean isViewerOpened() {
        return viewerOpened;
    }

    /**
     * Returns the count that the adapter's text filter reports for this id, then redraws the grid
     * with the filtered list.
     */
    public int removeCard(String id) {
        int count = cardAdapter.applyTextFilter(id);
        cardAdapter.notifyDataSetChanged();
        return count;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A detached fragment has no activity for dialogs or getString, so the item is declined.
        if (!isAdded())
            return false;

        // The menu is registered only on the GridView, so its info is an AdapterContextMenuInfo
        // and position indexes the adapter's id list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final String id = cardAdapter.getIdAt(info.position);

        // Remove: after confirmation the card goes to the data source's removeCard, and only its
        // success callback triggers the server reload and the toast.
        if (item.getItemId() == ViewIds.menu_remove_card) {
            DialogHelper.showConfirmDialog(getActivity(), getString(StringIds.confirm_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Worked out on confirm from orientationType: portrait gives "p", every other
                    // value gives "l". This local hides the orientation field inside the callback.
                    final String orientation = (orientationType == Configuration.ORIENTATION_PORTRAIT) ? "p" : "l";
                    TheApp.getCardDataSource().removeCard(themeId, orientation, id, new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot params) {
                            // Runs only after the repository reports a successful delete. The
                            // toast needs the fragment still attached.
                            reloadCards(themeId, orientation);
                            if (isAdded())
                                Toast.makeText(getActivity(), getString(StringIds.card_removed), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else if (item.getItemId() == ViewIds.menu_add_card) {
            // Add: after confirmation a web page opens in HtmlInfoActivity, with the theme, the
            // orientation field and the card id in its query string.
            DialogHelper.showConfirmDialog(getActivity(), getString(StringIds.confirm_add), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(context, HtmlInfoActivity.class);
                    intent.putExtra("web_url", "https://cards-api.example/uploadCard/" + "?category=" + themeId + "&orientation=" + orientation + "&cardid=" + id);
                    intent.putExtra("web_title", "Adding Card");
                    startActivity(intent);
                }
            });
        } else if (item.getItemId() == ViewIds.menu_delete_card) {
            DialogHelper.showConfirmDialog(getActivity(), getString(StringIds.confirm_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Delete: the page URL is the cards server string resource plus
                    // delete_card.php, with the card id as its only parameter.
                    String strCardEditUrl = getString(StringIds.cards_server_url) + "delete_card.php";

                    Intent intent = new Intent(context, HtmlInfoActivity.class);
                    intent.putExtra("web_url", strCardEditUrl + "?cardid=" + id);
                    intent.putExtra("web_title", "Deleting Card");

                    startActivity(intent);
                }
            });
        }

        // Every item falls through to the base class, so the return value is the base Fragment's,
        // which is false, even for handled items.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Uses the activity cached in onCreateView, so this menu needs the view created first.
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(MenuIds.card_context_menu, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutIds.cards_gallery, container, false);
        activity = getActivity();
        // The application context outlives the activity; it is null if the fragment is not
        // attached, and the adapter, loader and store all receive it.
        context = activity != null ? activity.getApplicationContext() : null;
        Resources res = getResources();
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        float dpi = displayMetrics.density;

        int screenWidth;

        GridView card_view;

        card_view = view.findViewById(ViewIds.cards_grid);

        layoutMode = TheApp.getDataStore().getAdminLevel();
        screenWidth = displayMetrics.widthPixels;

        final int itemWidth;
        final int itemHeight;
        int colCount = 0;

        Bundle args = getArguments();

        // Without arguments the defaults stay: portrait, and an empty theme id and title.
        if (args != null) {
            orientationType = args.getInt("orientation_type");
            themeId = args.getString("theme_id");
            themeTitle = args.getString("theme_title");

        }

        // Same level test as in onDestroyView; the two must match so the grid is unregistered
        // exactly when it was registered.
        if (layoutMode == 1 ||
                layoutMode == 2)

        {

            registerForContextMenu(card_view);
        }

        // Columns are the whole number of fixed-width cells (158 dp landscape, 100 dp portrait)
        // that fit the width, and cell height keeps a 768:500 ratio. At 1080 px and density 3,
        // landscape gives 1080/474 = 2 columns of 540 px, each 540*500/768 = 351 px tall. Portrait
        // gives 1080/300 = 3 columns of 360 px, each 360*768/500 = 552 px tall.
        if (orientationType != Configuration.ORIENTATION_PORTRAIT) {
            if (orientationType == Configuration.ORIENTATION_LANDSCAPE) { // landscape
                colCount = (int) ((float) screenWidth / (158.0f * dpi));
                itemWidth = screenWidth / colCount;
                itemHeight = itemWidth * 500 / 768;

                cardAdapter = new TemplateGridAdapter(context, itemWidth, itemHeight, orientationType);
            }
        } else {
            colCount = (int) ((float) screenWidth / (100.0f * dpi));
            itemWidth = screenWidth / colCount;
            itemHeight = itemWidth * 768 / 500;

            cardAdapter = new TemplateGridAdapter(context, itemWidth, itemHeight, orientationType);
        }

        card_view.setNumColumns(colCount);
        card_view.setAdapter(cardAdapter);
        cardGrid = card_view;

        // The callback is set here so it is in place before either load below starts; each
        // onLoaded reads getCardInfo afresh.
        cardCache = new CardInfoLoader(context);
        cardCache.setCallback(new CardInfoCallback() {
            @Override
            public void onLoaded() {
                JSONObject cardInfo = cardCache.getCardInfo();

                try {
                    // A result without "data" still yields an empty template map, so the sample
                    // card can be added.
                    if (cardInfo.has("data"))
                        cardsData = cardInfo.getJSONObject("data");
                    else
                        cardsData = new JSONObject();

                    // Fixed sample template for id "0000": one FancyTexts box and a background id.
                    // It sits at grid index 0, which the item click sends to the AI screen.
                    JSONObject samples = new JSONObject();

                    samples.put("FancyTexts", new JSONArray("[{\"percHeight\":0.4846597462514418,\"percWidth\":0.7129094412331407," +
                            "\"percTop\":0.236239907727797,\"percLeft\":0.15510597302504817," +
                            "\"intFontColor\":-14737551,\"intFontSize\":55.0," +
                            "\"strFontName\":\"8.ttf\",\"strMessageText\":\"\u2606*\nUse AI\"," +
                            "\"alignment\":17,\"rotation\":0,\"z\":0}]"));
                    samples.put("bckimageid", "0269437001422032953");

                    cardsData.put("0000", samples);
                    cardIds = new JSONArray();
                    cardIds.put("0000");

                    // A result without an "ids" array leaves only the sample card in the grid.
                    if (cardInfo.has("ids")) {
                        JSONArray ids = cardInfo.getJSONArray("ids");

                        for (int i = 0; i < ids.length(); i++) {

                            cardIds.put(ids.get(i));
                        }
                    }

                    // Templates are parsed before setSource so the adapter has them when it builds
                    // cells for the ids.
                    cardAdapter.parseTemplates(cardsData);

                    // parse the card list
                    CardDataStore settings = CardDataStore.getInstance(context);
                    // Card parts 5 and 2 are handed to the adapter as image base and card base.
                    String strImageBase = settings.getCardPart(5);
                    String strCardBase = settings.getCardPart(2);
                    cardAdapter.setSource(cardIds, strImageBase, strCardBase);
                    cardAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        settings = CardDataStore.getInstance(context);
        cacheKey = settings.getCardPart(8);
        orientation = (orientationType == Configuration.ORIENTATION_LANDSCAPE) ? "l" : "p";

        Log.v("onCardsInfoListReceived", "mstrOrientation " + orientation + " mstrThemeId " + themeId + ": " + cacheKey);

        cardCache.loadDefaultCards(orientation, themeId);

        cardCache.fetchCardInfo(cacheKey, orientation, themeId);

        card_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int index,
                                    long id) {
                Log.v("CardsGalleryActivity", "Card index " + index);

                // Cell 0 is the sample card, so it opens AI generation with the theme and
                // orientation code instead of the slider.
                if (index == 0) {
                    Intent intent = new Intent(activity, AIGenerateActivity.class);
                    intent.putExtra("extra_image_category", themeId);
                    intent.putExtra("extra_image_orientation", orientation);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, BradeTraSliderActivity.class);
                    intent.putExtra("opened_from", 4);
                    intent.putExtra("card_theme_id", themeId);
                    intent.putExtra("card_orientation", orientationType);
                    intent.putExtra("theme_title", themeTitle);
                    // The ids come from the adapter, while the full template JSON is passed
                    // through the static TheApp.cardsData; the intent carries only a true flag
                    // under cards_data.
                    intent.putExtra("cards_ids", cardAdapter.getIdsAsJson());
                    TheApp.cardsData = cardsData;
                    intent.putExtra("cards_data", true);

                    intent.putExtra("card_index", index);

                    viewerOpened = true;

                    startActivity(intent);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registration test in onCreateView.
        if (layoutMode == 1 ||
                layoutMode == 2)

            unregisterForContextMenu(cardGrid);

        super.onDestroyView();
    }
}
