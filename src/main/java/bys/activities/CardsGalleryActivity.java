/*
 * Shows a theme's cards in Portrait and Landscape tabs once CardDataStore reports ready, and links
 * from the toolbar to saved cards, drafts, AI generation and the public gallery. The search box
 * passes each query to the current tab's fragment through removeCard. Queries with few results are
 * counted in keywordCounts, which KeywordStore merges on back press. A banner ad is shown once
 * loaded when pref_show_ads allows it, and an interstitial is preloaded for back presses. Two
 * fields track the tab position: currentTab steers the search, and orientation goes to AI
 * generation.
 */
package bys.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import bys.app.TheApp;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.tabs.TabLayout;

import app.bradetra.CardsGalleryFragment;

import org.json.JSONObject;

import app.cards.CardDataSource;

import app.cards2.CardDataStore;
import app.cards2.CardUpdateListener;
import app.cards2.KeywordStore;

import bys.R;

import app.themes.ThemeTabsAdapter;

public class CardsGalleryActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Toolbar toolbar;
    /**
     * Index of the selected page, set by the listener registered in onCreate; the search uses it
     * to pick the fragment, and it stays 0 until a page change is reported.
     */
    private int currentTab;
    private ThemeTabsAdapter pagerAdapter;
    /**
     * App-wide card store; countCards with type 1 is used for saved cards and type 2 for drafts,
     * the same numbers passed as ExtraType when opening those lists.
     */
    private CardDataSource savedCardStore;
    private CardDataStore cardsLoader;


    /**
     * Hides a menu entry when its list for this theme is empty. It runs when the menu is built and
     * on every resume, so coming back from a list refreshes both entries. The menu items are null
     * until onCreateOptionsMenu has run, or when the inflated menu lacks them.
     */
    private void updateMenuVisibility() {
        if (savedMenuItem != null) {
            if (savedCardStore.countCards(1, themeId) == 0) {
                savedMenuItem.setVisible(false);
            } else {
                savedMenuItem.setVisible(true);
            }
        }

        if (draftMenuItem != null) {
            if (savedCardStore.countCards(2, themeId) == 0) {
                draftMenuItem.setVisible(false);
            } else {
                draftMenuItem.setVisible(true);
            }
        }
    }

    /**
     * Runs from the data store's onReady, so tabs exist only after the first update. Until then
     * pagerAdapter is null, and the search listener checks for that.
     */
    private void setupTabs() {
        setSupportActionBar(toolbar);
        // The adapter takes the theme id and title at construction, so both must already be read
        // from the intent, which onCreate does before load.
        pagerAdapter = new ThemeTabsAdapter(getSupportFragmentManager(), themeId, themeTitle);
        pagerAdapter.setTitles(tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Initial fragment references from getItem; the search replaces them with
        // getCurrentFragment before each use.
        portraitFragment = (CardsGalleryFragment) pagerAdapter.getItem(0);
        landscapeFragment = (CardsGalleryFragment) pagerAdapter.getItem(1);

        // Maps the page to the orientation code for AI generation: page 0 gives "p" and any other
        // page gives "l".
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                orientation = (position == 0) ? "p" : "l";
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private String[] tabTitles = new String[]{
            "Portrait",
            "Landscape"
    };
    private int[] tabTitleResIds = new int[]{
            R.drawable.ic_portrait,
            R.drawable.ic_landscape
    };
    private MenuItem savedMenuItem;
    private MenuItem draftMenuItem;
    private CardsGalleryFragment portraitFragment = null;
    private CardsGalleryFragment landscapeFragment = null;
    private String themeId = "";
    private String themeTitle = "";
    /**
     * Query counts gathered by the search and merged under "crd" on back press.
     */
    private JSONObject keywordCounts = new JSONObject();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cards_gallery);


        // One request object serves both the interstitial load and the banner load.
        AdRequest adRequest = new AdRequest.Builder().build();

        // The interstitial is loaded on every create whatever pref_show_ads says; the preference
        // is checked only before showing the ad in onBackPressed.
        InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load leaves interstitialAd null, so the back press only logs
                        // that no ad was ready.
                        Log.i("CardsGalleryTabActivity", loadAdError.getMessage());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        onInterstitialLoaded(ad);
                    }

                    public void onInterstitialLoaded(InterstitialAd ia) {
                        // onAdShowedFullScreenContent below clears it again, so each loaded object
                        // is used at most once.
                        interstitialAd = ia;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                interstitialAd = null;
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                        Log.i("CardsGalleryTabActivity", "onAdLoaded");
                    }
                });

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        viewPager = (ViewPager) findViewById(R.id.view_pager);

        setSupportActionBar(toolbar);

        savedCardStore = TheApp.getCardDataSource();

        // Registered before any adapter exists and kept across setupTabs calls, so currentTab
        // follows every page change.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentTab = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The banner stays hidden until the listener's onAdLoaded makes it visible. With
        // pref_show_ads false it is never requested and stays hidden.
        AdView ad = (AdView) findViewById(R.id.ad_view);

        ad.setVisibility(View.GONE);

        // Ads are on unless pref_show_ads is stored as false.
        if (TheApp.getPrefs().getBoolean("pref_show_ads", Boolean.TRUE)) {
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    ad.setVisibility(View.VISIBLE);
                    Log.i("Ads", "onAdLoaded");
                }

                @Override
                public void onAdOpened() {
                    Log.i("Ads", "onAdOpened");
                }

                @Override
                public void onAdClosed() {
                    Log.i("Ads", "onAdClosed");
                }
            });
            ad.loadAd(adRequest);
        }

        Intent intent = getIntent();

        // Without these extras, themeId and themeTitle stay empty and the default title is kept.
        if (intent.hasExtra("extra_card_theme_id"))
            themeId = intent.getStringExtra("extra_card_theme_id");

        if (intent.hasExtra("extra_card_theme_title")) {
            themeTitle = intent.getStringExtra("extra_card_theme_title");
            setTitle(themeTitle);
        }

        // The listener is set before load so that its onReady, which builds the tabs, receives the
        // update.
        cardsLoader = CardDataStore.getInstance(getApplicationContext());

        cardsLoader.setListener(new CardUpdateListener() {
            @Override
            public void onReady() {
                setupTabs();
            }
        });

        cardsLoader.load();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Admin level 1 gets the alternate menu; both must have action_search, while the saved and
        // draft items are treated as optional.
        if (TheApp.getDataStore().getAdminLevel() != 1) {
            inflater.inflate(R.menu.cards_gallery, menu);
        } else {
            inflater.inflate(R.menu.cards_gallery_alt, menu);
        }

        savedMenuItem = menu.findItem(R.id.action_saved);

        draftMenuItem = menu.findItem(R.id.action_drafts);

        // Visibility is set here because the items did not yet exist when onResume last ran.
        updateMenuVisibility();

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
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
            // Before the first onReady there are no tabs, and the query is ignored without being
            // counted.
            if (pagerAdapter == null) {
                return false;
            }

            // cnt holds what removeCard returns for the query. The fragment gets the raw text,
            // while the counter gets it lower-cased. A null fragment or an unknown tab counts the
            // query without that check.
            int cnt = 0;
            switch (currentTab) {
                case 0:
                    // The fragment is re-read from the adapter on each change rather than taken
                    // from the reference stored by setupTabs.
                    portraitFragment = (CardsGalleryFragment) pagerAdapter.getCurrentFragment();
                    if (portraitFragment != null) {
                        cnt = portraitFragment.removeCard(q);
                    } else {
                        KeywordStore.countKeyword(keywordCounts, q.toLowerCase());
                        return false;
                    }
                    break;
                case 1:
                    landscapeFragment = (CardsGalleryFragment) pagerAdapter.getCurrentFragment();
                    if (landscapeFragment != null) {
                        cnt = landscapeFragment.removeCard(q);
                    } else {
                        KeywordStore.countKeyword(keywordCounts, q.toLowerCase());
                        return false;
                    }
                    break;
                default:
                    KeywordStore.countKeyword(keywordCounts, q.toLowerCase());
                    return false;
            }

            // The query is counted when fewer than three real cards remain: cnt 3 gives 2 and is
            // counted, cnt 4 gives 3 and is not.
            if (cnt - 1 < 3) { // cnt counts the "0000" sample too
                KeywordStore.countKeyword(keywordCounts, q.toLowerCase());
            }
            return false;
        }
    };

    /**
     * Orientation code sent to AI generation; it stays "p" until the page listener from setupTabs
     * reports a page.
     */
    private String orientation = "p";

    /**
     * Null until a load succeeds, after a failed load, and once an ad has shown.
     */
    private InterstitialAd interstitialAd;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // ExtraType 1 opens the saved list and 2 opens the drafts, both filtered by this theme.
        if (id == R.id.action_saved) {
            Intent intent = new Intent(CardsGalleryActivity.this, SavedCardListActivity.class);
            intent.putExtra("ExtraType", 1);
            intent.putExtra("ExtraCategory", themeId);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_drafts) {
            Intent intent = new Intent(CardsGalleryActivity.this, SavedCardListActivity.class);
            intent.putExtra("ExtraType", 2);
            intent.putExtra("ExtraCategory", themeId);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_ai_generate) {
            Intent intent = new Intent(CardsGalleryActivity.this, AIGenerateActivity.class);
            intent.putExtra("extra_image_category", themeId);
            intent.putExtra("extra_image_orientation", orientation);
            startActivity(intent);
            return true;
        }

        // Only the theme id is passed, so the public gallery gets no title extra and keeps its
        // default title.
        if (id == R.id.action_public_gallery) {
            Intent intent = new Intent(CardsGalleryActivity.this, CardsGalleryActivityPublic.class);
            intent.putExtra("extra_card_theme_id", themeId);
            startActivity(intent);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the saved and draft entries when the user returns from another screen.
        updateMenuVisibility();
    }

    @Override
    public void onBackPressed() {
        // super runs first and the query counts are merged next, so counts are saved on every back
        // press even when no ad follows.
        super.onBackPressed();

        KeywordStore countHandler = new KeywordStore(getApplicationContext());

        countHandler.mergeKeywordCounts("crd", themeId, keywordCounts);

        // The interstitial shows only when ads are enabled, the tabs are built, a current fragment
        // exists and its card viewer is open; if any condition fails, the method returns without
        // logging.
        if (!TheApp.getPrefs().getBoolean("pref_show_ads", Boolean.TRUE)) return;

        if (pagerAdapter == null) return;
        CardsGalleryFragment fragment = (CardsGalleryFragment) pagerAdapter.getCurrentFragment();
        if (fragment == null) return;

        if (fragment.isViewerOpened()) {
            if (interstitialAd != null) {
                interstitialAd.show(this);
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
        }
    }
}
