/*
 * Shows a theme's cards grouped by the value each card id maps to in one Firestore document, with
 * one grid cell per group. onCreateView sizes the grid, registers a CardDataStore listener and
 * calls load. Its onReady runs loadCardsFromFirestore, which reads the document, has
 * buildCardIndex group the ids by value and sort the groups by size, then hands the resulting
 * cardIds and previewData to the adapter. Each cell shows its group's card count as text over the
 * background named by the group key. A tap passes that key to the data source's uploadBackground
 * and opens the slider on the returned documents, with "0000" placed before their ids.
 */
package app.bradetra;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import bys.activities.BradeTraSliderActivity;
import bys.app.TheApp;

import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.cards2.AppVersions;
import app.cards2.CardDataStore;
import app.cards2.CardUpdateListener;

import app.themes.TemplateGridAdapter;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import res.LayoutIds;
import res.ViewIds;

public class FirestoreGalleryFragment extends Fragment {
    private FragmentActivity activity;
    private Context context;
    /**
     * Taps are ignored while this is visible; this class never changes its visibility.
     */
    private LinearLayout loadingLayout;
    /**
     * Default display, whose pixel width sizes the columns.
     */
    Display display;
    private CardDataStore settings;
    private String placeholderKey = "";
    private String themeId = "";
    private String themeTitle = "";
    JSONObject cardsData = null;
    private int deviceType;
    private int orientationType = Configuration.ORIENTATION_PORTRAIT;
    GridView cardGrid = null;
    /**
     * Created in onCreateView but attached to the grid only after a successful document read.
     */
    TemplateGridAdapter cardAdapter = null;
    /**
     * Group keys in descending order of group size, as built by buildCardIndex.
     */
    JSONArray cardIds = null;

    public FirestoreGalleryFragment() {
    }

    /**
     * Reads the document for this theme and orientation type through the data source. A failed
     * task or a missing document is only logged, and the grid stays without an adapter.
     */
    private void loadCardsFromFirestore() {
        TheApp.getCardDataSource().uploadCardIds(themeId, orientationType, new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = (DocumentSnapshot) task.getResult();
                    if (document.exists()) {
                        // buildCardIndex casts every key and value of this map to String.
                        HashMap rawData = (HashMap) document.getData();

                        buildCardIndex(rawData);

                        String strImageBase = settings.getCardPart(5);
                        String strCardBase = settings.getCardPart(2);
                        // previewData and cardIds are the fields buildCardIndex has just replaced,
                        // so the call order here matters.
                        cardAdapter.parseTemplates(previewData);
                        cardAdapter.setSource(cardIds, strImageBase, strCardBase);

                        // Setting the adapter on each read makes the grid rebuild its cells from
                        // the new source.
                        cardGrid.setAdapter(cardAdapter);

                        Log.d("CardsGalleryActivity", "DocumentSnapshot data: " + rawData);
                    } else {
                        Log.d("CardsGalleryActivity", "No such document");
                    }
                } else {
                    Log.d("CardsGalleryActivity", "get failed with ", task.getException());
                }
            }
        });
    }

    /**
     * Preview template per group key: one FancyTexts box showing the group's count, with the key
     * itself as bckimageid.
     */
    JSONObject previewData;

    /**
     * Wraps one text box in an array: 0.8 by 0.8 of the cell at top 0.2 and left 0.4, font size
     * 48, grey from Color.rgb(128, 128, 128), which packs to 0xFF808080, i.e. -8355712.
     */
    private JSONArray buildPreviewJson(String strMessage) {
        JSONArray previews = new JSONArray();

        try {
            JSONObject jsonPreview = new JSONObject();

            jsonPreview.put("percHeight", 0.8);
            jsonPreview.put("percWidth", 0.8);
            jsonPreview.put("percTop", 0.2);
            jsonPreview.put("percLeft", 0.4);
            jsonPreview.put("intFontColor", Color.rgb(128, 128, 128));
            jsonPreview.put("intFontSize", 48);
            jsonPreview.put("strMessageText", strMessage);

            previews.put(jsonPreview);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return previews;
    }

    /**
     * Subtracts a's count from b's, giving descending order: counts 3 for a and 7 for b yield 7 -
     * 3 = 4, so b sorts first. A missing count compares as equal.
     */
    private static int compareByCount(JSONObject a, JSONObject b) {
        int iResult;

        try {
            iResult = b.getInt("count") - a.getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
            iResult = 0;
        }

        return iResult;
    }

    /**
     * Inverts the card-id-to-key map into groups and counts them. For {c1:"m1", c2:"m1", c3:"m2"}
     * it builds m1 [c1, c2] and m2 [c3], then cardIds ["m1", "m2"] and previewData with text "2"
     * for m1 and "1" for m2.
     */
    private void buildCardIndex(HashMap rawData) {
        ArrayList<JSONObject> allCards = new ArrayList<>();

        Hashtable<String, ArrayList<String>> cardIndex = new Hashtable<>();

        for (Object key : rawData.keySet()) {
            String mstrId = (String) key;
            String mstrKey = (String) rawData.get(key);
            ArrayList<String> mstrEntry;

            if (cardIndex.containsKey(mstrKey)) {
                mstrEntry = cardIndex.get(mstrKey);
                mstrEntry.add(mstrId);
            } else {
                mstrEntry = new ArrayList<>();
                mstrEntry.add(mstrId);
            }

            // The put also runs for an existing key; it re-stores the same list, whose add has
            // already taken effect.
            cardIndex.put(mstrKey, mstrEntry);
        }

        // Hashtable key order is unspecified and Collections.sort is stable, so groups with equal
        // counts keep that unspecified order.
        Set set = cardIndex.keySet();

        for (Object o : set) {
            String mstrKey = (String) o;
            int mintCount = cardIndex.get(mstrKey).size();
            JSONObject jsonEntry = new JSONObject();

            try {
                jsonEntry.put("id", mstrKey);
                jsonEntry.put("count", mintCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            allCards.add(jsonEntry);
        }

        Collections.sort(allCards, (o1, o2) -> compareByCount(o1, o2));

        // Both outputs are replaced, not merged, so each read shows only the latest document.
        cardIds = new JSONArray();
        previewData = new JSONObject();

        for (int i = 0; i < allCards.size(); i++) {
            JSONObject entry = allCards.get(i);

            try {
                String mstrId = entry.getString("id");
                String mstrCount = "" + entry.getInt("count");

                cardIds.put(mstrId);
                // The group key doubles as the background image id of its preview cell.
                previewData.put(mstrId, new JSONObject().put("FancyTexts", buildPreviewJson(mstrCount)).put("bckimageid", mstrId));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns nothing, unlike the other gallery's removeCard; the grid redraws with the adapter's
     * filtered list.
     */
    public void removeCard(String id) {
        cardAdapter.applyTextFilter(id);
        cardAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutIds.cards_gallery, container, false);
        activity = getActivity();
        // Assumes the fragment is attached; activity must not be null here.
        context = activity.getApplicationContext();
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = window.getDefaultDisplay();

        Resources res = getResources();
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        float dpi = displayMetrics.density;

        int screenWidth;

        loadingLayout = view.findViewById(ViewIds.loading_layout);

        GridView card_view;

        card_view = view.findViewById(ViewIds.cards_grid);

        deviceType = AppVersions.getDeviceType(context);

        // Width in pixels comes from the display, while density comes from resources.
        screenWidth = display.getWidth();

        final int itemWidth;
        final int itemHeight;
        int colCount = 0;

        Bundle args = getArguments();

        if (args != null) {
            orientationType = args.getInt("orientation_type");
            themeId = args.getString("theme_id");
            themeTitle = args.getString("theme_title");
        }

        // Same sizing as the other gallery. Portrait at 720 px and density 2 gives 720/200 = 3
        // columns of 240 px, each 240*768/500 = 368 px tall; landscape uses 158 dp cells with
        // height at 500/768 of the width.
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

        // No adapter yet; it is attached in loadCardsFromFirestore.
        card_view.setNumColumns(colCount);

        cardGrid = card_view;

        settings = CardDataStore.getInstance(context);
        // The listener is set before load() is called, so onReady can trigger the first read.
        settings.setListener(new CardUpdateListener() {
            @Override
            public void onReady() {
                loadCardsFromFirestore();
            }
        });

        settings.load();

        card_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Builds the slider's id list with "0000" first and each returned document id after
            // it, plus a data map from document id to its fields; opened_from is 5 here.
            private void openCard(final int index, Task task) {
                if (task.isSuccessful()) {
                    JSONArray keysArray = new JSONArray();
                    JSONObject dataObject = new JSONObject();
                    // The viewer drops the first id and lowers the index, as for CardsGalleryFragment.
                    keysArray.put("0000");

                    // The result is cast to a QuerySnapshot; an empty result leaves only "0000" in
                    // the list.
                    for (QueryDocumentSnapshot document : (QuerySnapshot) task.getResult()) {
                        HashMap rawData = (HashMap) document.getData();
                        // JSONObject(Map) wraps the document's field map.
                        JSONObject cardData = new JSONObject(rawData);
                        Log.d("CardsGalleryActivity", document.getId() + " => " + document.getData());

                        String cardId = document.getId();

                        try {
                            dataObject.put(cardId, cardData);
                            keysArray.put(cardId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Intent intent = new Intent(activity, BradeTraSliderActivity.class);
                    intent.putExtra("opened_from", 5);
                    intent.putExtra("card_theme_id", themeId);
                    intent.putExtra("card_orientation", orientationType);
                    intent.putExtra("theme_title", themeTitle);
                    // The JSON is passed through the static field; only a true flag goes in the
                    // intent.
                    TheApp.cardsData = dataObject;
                    intent.putExtra("cards_data", true);
                    intent.putExtra("cards_ids", keysArray.toString());
                    // The group opens at its first card, after the placeholder, unless the user
                    // has left the gallery meanwhile.
                    intent.putExtra("card_index", 1);

                    if (isAdded())
                        startActivity(intent);

                } else {
                    Log.d("CardsGalleryActivity", "Error getting documents: ", task.getException());
                }
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int index,
                                    long id) {

                // While the loading layout is visible a tap starts no query.
                if (loadingLayout.getVisibility() == View.VISIBLE)
                    return;

                // The tapped cell's id, from the grid's list as the search left it. If the read
                // fails, strMonth is empty and the query still runs.
                String strMonth = cardAdapter.getIdAt(index);

                // The query takes the orientation type and the tapped cell's key; its task,
                // successful or not, goes to openCard.
                TheApp.getCardDataSource().uploadBackground(orientationType, strMonth, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        openCard(index, task);
                    }
                });
            }
        });

        return view;
    }
}
