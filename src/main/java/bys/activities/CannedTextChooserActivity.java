/*
 * Lets the user pick one piece of canned text from a grid and returns it to the caller as
 * message_string, together with the text type, in the result intent. The ExtraTextType extra picks
 * the starting list: 0 shows the fixed openings and 2 the fixed closings. Any other value loads
 * the theme's messages through MessagesProvider, first from assets and then, once CardDataStore
 * reports ready, by fetch. The buttons, the search box and the loader all replace currentItems,
 * the one array the adapter draws from. Searches that find fewer than three items are counted and
 * merged into KeywordStore when the activity is destroyed.
 */
package bys.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import bys.app.TheApp;

import dialogs.DialogHelper;

import text.TextMatcher;

import app.cards2.CardDataStore;
import app.cards2.CardListener;
import app.cards2.CardUpdateListener;
import app.cards2.KeywordStore;
import app.cards2.MessagesProvider;

import preferences.AppPreferences;

import bys.R;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CannedTextChooserActivity extends AppCompatActivity {

    private GridView gridView = null;
    private CannedTextAdapter adapter = null;
    /**
     * The array the grid shows, read by the adapter, the click handler and the search. Code
     * replaces it rather than editing it in place. It can become null when it is set from a null
     * allItems, and getCount then shows an empty grid.
     */
    private JSONArray currentItems = new JSONArray();
    /**
     * The theme's messages as returned by textRepository.getArray. It stays an empty array in the
     * opening and closing modes, which return before loading, and becomes null if getArray returns
     * null.
     */
    private JSONArray allItems = new JSONArray();
    private MessagesProvider textRepository = null;
    private LinearLayout loadingView;
    /**
     * Theme id from the card_theme_id extra, empty when the extra is absent; it selects the
     * messages to load and keys the keyword counts.
     */
    String themeId = "";
    SearchView searchView = null;
    AppPreferences localStore;
    /**
     * Lower-cased search text, kept so the adapter can highlight matches in every row it draws.
     */
    String query = "";
    /**
     * Counts of search queries that found fewer than three items, filled by
     * KeywordStore.countKeyword while the user types.
     */
    private JSONObject customTexts = new JSONObject();

    @Override
    protected void onDestroy() {
        // Merges the collected query counts under the "msg" category for this theme before the
        // activity goes away; with no searches the object passed is still the empty one created
        // with the field.
        KeywordStore countHandler = new KeywordStore(getApplicationContext());
        countHandler.mergeKeywordCounts("msg", themeId, customTexts);

        super.onDestroy();
    }

    /**
     * Fixed closings shown when textType is 2, both at start and from the closing button.
     */
    private String[] closings = new String[]{
            "All the best",
            "Best Wishes",
            "Best Regards",
            "Cheers!",
            "Rgds",
            "Regards",
            "Warm Regards",
            "Warmest Regards",
            "Thx",
            "Thanks",
            "Thanks!",
            "Thank you!",
            "Many thanks",
            "Love",
            "Lots of love",
            "Hugs",
            "Yours",
            "Yours Truly",
            "Very Truly Yours",
            "Sincerely",
            "Sincerely Yours"
    };

    /**
     * Fixed openings shown when textType is 0.
     */
    private String[] openings = new String[]{
            "Dear",
            "Hi",
            "Hey",
            "Hello",
            "To",
            "To my dearest",
            "Hi there",
            "Hi everyone"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_canned_text_chooser);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        gridView = (GridView) findViewById(R.id.grid_view);

        loadingView = (LinearLayout) findViewById(R.id.loading_layout);

        final Button allButton = (Button) findViewById(R.id.btn_all);
        final Button openingButton = (Button) findViewById(R.id.btn_opening);
        final Button closingButton = (Button) findViewById(R.id.btn_closing);

        // Switches to the full message list. getColor(int, Theme) needs API 23, so on older
        // devices the pressed button keeps its current color while the other two turn white.
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textType = 1;
                openingButton.setTextColor(Color.WHITE);
                closingButton.setTextColor(Color.WHITE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    allButton.setTextColor(getResources().getColor(R.color.accent, null));
                }

                // Shares the allItems reference rather than copying it; in the opening and closing
                // start modes nothing was loaded, so this shows an empty grid.
                currentItems = allItems;
                adapter.notifyDataSetChanged();
            }
        });

        openingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textType = 0;
                allButton.setTextColor(Color.WHITE);
                closingButton.setTextColor(Color.WHITE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    openingButton.setTextColor(getResources().getColor(R.color.accent, null));
                }

                // Rebuilt from the fixed array on every click, so the list shown is complete even
                // if a search had narrowed it before.
                currentItems = new JSONArray();
                for (int i = 0; i < openings.length; i++) {
                    currentItems.put(openings[i]);
                }
                adapter.notifyDataSetChanged();
            }
        });

        closingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textType = 2;
                allButton.setTextColor(Color.WHITE);
                openingButton.setTextColor(Color.WHITE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    closingButton.setTextColor(getResources().getColor(R.color.accent, null));
                }

                currentItems = new JSONArray();
                for (int i = 0; i < closings.length; i++) {
                    currentItems.put(closings[i]);
                }
                adapter.notifyDataSetChanged();
            }
        });

        adapter = new CannedTextAdapter(this);

        localStore = new AppPreferences(getApplicationContext());

        Intent intent = getIntent();

        // Only orientation type 2 forces landscape; any other value, or no extra, leaves the
        // orientation to the system.
        if (intent.hasExtra("card_orientation_type")) {
            int orientationType = intent.getIntExtra("card_orientation_type", 0);
            if (orientationType == 2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        if (intent.hasExtra("card_theme_id")) {
            themeId = intent.getStringExtra("card_theme_id");
        }

        try {
            gridView.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The position indexes currentItems, the same array the adapter drew, so after a search
        // the picked row maps into the filtered list. If getString fails, no result is set and
        // finish still runs, so the caller gets the default canceled result.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                Intent resultIntent = new Intent();
                try {
                    resultIntent.putExtra("message_string", currentItems.getString(position));
                    resultIntent.putExtra("ExtraTextType", textType);
                    setResult(Activity.RESULT_OK, resultIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });

        // The start mode sets the textType field, which the click handler sends back; the buttons
        // change it later.
        textType = 1;
        if (intent.hasExtra("ExtraTextType")) {
            textType = intent.getIntExtra("ExtraTextType", 1);
        }

        // The opening and closing modes end onCreate here, so textRepository and textSyncManager
        // are never created for them and nothing is fetched.
        if (textType == 2) {

            currentItems = new JSONArray();
            for (int i = 0; i < closings.length; i++) {
                currentItems.put(closings[i]);
            }

            loadingView.setVisibility(View.GONE);
            // searchView is only assigned in onCreateOptionsMenu, so it may still be null at this
            // point.
            if (searchView != null) {
                searchView.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            return;
        } else if (textType == 0) {
            currentItems = new JSONArray();
            for (int i = 0; i < openings.length; i++) {
                currentItems.put(openings[i]);
            }
            loadingView.setVisibility(View.GONE);
            if (searchView != null) {
                searchView.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            return;
        }

        // Message mode: the listener is set before any loading starts, so whatever loadFromAssets
        // and the later fetch report reaches it.
        textRepository = new MessagesProvider(getApplicationContext());

        textRepository.setListener(new CardListener() {
            @Override
            public void onReady() {
                // Each report reloads allItems for the theme and shows it in full, dropping any
                // search filter in effect. The search box is hidden for short lists: 9 messages
                // hide it, 10 show it.
                allItems = textRepository.getArray(themeId);
                if (allItems != null) {
                    currentItems = allItems;
                    loadingView.setVisibility(View.GONE);
                    if (searchView != null) {
                        if (allItems.length() < 10) {
                            searchView.setVisibility(View.GONE);
                        } else {
                            searchView.setVisibility(View.VISIBLE);
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // A null array hides the spinner and the search box, while currentItems keeps
                    // whatever it held before.
                    loadingView.setVisibility(View.GONE);
                    if (searchView != null) {
                        searchView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailed() {
                // A failure is shown to the user only when nothing is on screen yet, so a failed
                // fetch after a successful asset load stays silent.
                if ((allItems == null) || (allItems.length() == 0)) {
                    loadingView.setVisibility(View.GONE);
                    DialogHelper.show(CannedTextChooserActivity.this, getString(R.string.dialog_title), getString(R.string.dialog_message), 0, null);
                }
            }
        });

        textRepository.loadFromAssets(themeId);

        // Its onReady passes getCardPart(10) as the version for textRepository.fetch, and brings
        // the spinner back only if the asset load left the list empty.
        textSyncManager = CardDataStore.getInstance(getApplicationContext());

        textSyncManager.setListener(new CardUpdateListener() {
            @Override
            public void onReady() {
                String version = textSyncManager.getCardPart(10);
                if ((allItems == null) || (allItems.length() == 0)) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                textRepository.fetch(version);
            }
        });


        // Called after setListener so its report reaches the listener set above.
        textSyncManager.load();

    }

    CardDataStore textSyncManager;

    /**
     * 0 means openings, 1 all messages, 2 closings; sent back as ExtraTextType and used by the
     * search to choose its source list.
     */
    private int textType = 1;

    /**
     * Draws currentItems from the enclosing activity on each call, so a list change only needs
     * that field replaced and notifyDataSetChanged called.
     */
    private class CannedTextAdapter extends BaseAdapter {
        private Context context;

        public CannedTextAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return currentItems == null ? 0 : currentItems.length();
        }

        @Override
        public Object getItem(int pos) {
            // Rows are looked up in currentItems by position in the click handler, not through
            // getItem or getItemId, which both return 0.
            return 0;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new item view is inflated for every row and convertView is ignored, so no tinted
            // background from an odd row can carry over to an even one.
            CannedTextItemView itemView = new CannedTextItemView(context, null);
            try {
                // Line breaks become spaces: replacing "\n\r" first turns "a\n\rb" into "a b",
                // while "a\r\nb" passes the first step unchanged and ends as "a  b" with two
                // spaces.
                String uiText = currentItems.getString(position).replace("\n\r", " ").replace("\n", " ").replace("\r", " ");
                TextMatcher.highlight(itemView.textView, uiText, query);
                // Odd rows get a black tint at alpha 25 of 255, about 10 percent, striping the
                // grid; even rows keep the layout's background.
                if (position % 2 == 1) {
                    itemView.textView.setBackgroundColor(Color.argb(25, 0, 0, 0));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return itemView;
        }
    }

    /**
     * Inflates item_canned_text into itself and keeps its text_view for the adapter to fill.
     */
    private class CannedTextItemView extends LinearLayout {
        private TextView textView = null;

        public CannedTextItemView(Context context, AttributeSet attrs) {
            super(context, attrs);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            inflater.inflate(R.layout.item_canned_text, this);

            textView = (TextView) findViewById(R.id.text_view);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Admin level 1 gets the alternate menu; both menus must provide action_search, which is
        // read below.
        if (TheApp.getDataStore().getAdminLevel() != 1) {
            inflater.inflate(R.menu.canned_text, menu);
        } else {
            inflater.inflate(R.menu.canned_text_alt, menu);
        }

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Kept in a field so the list loaders can show or hide the box once it exists.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Stops the full-screen extract editor that keyboards can use in landscape from covering
        // the grid while typing.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(queryListener);

        return super.onCreateOptionsMenu(menu);
    }

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String q) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String q) {
            // The lower-cased text is kept in query for highlighting and is also used for
            // matching.
            query = q.toLowerCase();
            // The search works on the shown list: the openings, the closings or the theme's messages.
            JSONArray items = textType == 0 ? new JSONArray(Arrays.asList(openings))
                    : textType == 2 ? new JSONArray(Arrays.asList(closings)) : allItems;
            // Filtering starts at two characters: "h" restores the whole list, while "hi" keeps
            // only the entries TextMatcher.matches accepts.
            if (query.length() > 1) {
                currentItems = new JSONArray();
                // With allItems null, the new empty array stays unseen, since this returns before
                // notifyDataSetChanged.
                if (items == null) {
                    return false;
                }
                for (int i = 0; i < items.length(); i++) {
                    try {
                        if (TextMatcher.matches(items.getString(i), query)) {
                            currentItems.put(items.getString(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Queries that find 0, 1 or 2 items are counted. The count runs on each keystroke,
                // so typing "abc" can count both "ab" and "abc".
                if (currentItems.length() < 3) {
                    KeywordStore.countKeyword(customTexts, query);
                }
            } else {
                // Under two characters the whole source list returns. That list is null if
                // allItems is null, and getCount treats null as empty.
                currentItems = items;
            }
            adapter.notifyDataSetChanged();
            return false;
        }
    };
}
