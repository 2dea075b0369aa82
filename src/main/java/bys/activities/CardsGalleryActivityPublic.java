/*
 * Shows a theme's public cards in Portrait and Landscape tabs built by StyleTabsAdapter, whose
 * pages are FirestoreGalleryFragment instances. The tabs are built at the end of onCreate from the
 * theme extras. The search box forwards each query to the current tab's fragment through
 * removeCard, with no keyword counting and no ads.
 */
package bys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.bradetra.FirestoreGalleryFragment;

import bys.R;

import app.themes.StyleTabsAdapter;

public class CardsGalleryActivityPublic extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Toolbar toolbar;
    /**
     * Selected page index from the listener in onCreate; it picks which fragment gets the search
     * query.
     */
    private int currentTab;
    private StyleTabsAdapter pagerAdapter;


    /**
     * Needs themeId and themeTitle already read, since the adapter takes them at construction.
     */
    private void setupPager() {
        setSupportActionBar(toolbar);
        pagerAdapter = new StyleTabsAdapter(getSupportFragmentManager(), themeId, themeTitle);
        pagerAdapter.setTitles(tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Starting references; the search reloads them from getCurrentFragment before use.
        portraitFragment = (FirestoreGalleryFragment) pagerAdapter.getItem(0);
        landscapeFragment = (FirestoreGalleryFragment) pagerAdapter.getItem(1);

    }

    private String[] tabTitles = new String[]{
            "Portrait",
            "Landscape"
    };
    private int[] tabTitleResIds = new int[]{
            R.drawable.ic_portrait,
            R.drawable.ic_landscape
    };

    private FirestoreGalleryFragment portraitFragment = null;
    private FirestoreGalleryFragment landscapeFragment = null;
    private String searchQuery = "";
    private String themeId = "";
    private String themeTitle = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cards_gallery);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        viewPager = (ViewPager) findViewById(R.id.view_pager);

        setSupportActionBar(toolbar);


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

        Intent intent = getIntent();

        // Missing extras leave the id and title empty and keep the default title.
        if (intent.hasExtra("extra_card_theme_id"))
            themeId = intent.getStringExtra("extra_card_theme_id");

        if (intent.hasExtra("extra_card_theme_title")) {
            themeTitle = intent.getStringExtra("extra_card_theme_title");
            setTitle(themeTitle);
        }

        // Runs after the extras are read so the adapter receives the theme.
        setupPager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Unlike the main gallery, no searchable configuration or IME flag is set; only the text
        // listener is attached.
        getMenuInflater().inflate(R.menu.cards_gallery_public, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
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
            // The query goes unchanged to the current fragment and removeCard's result is ignored;
            // a null fragment or any other tab leads to nothing.
            switch (currentTab) {
                case 0:
                    portraitFragment = (FirestoreGalleryFragment) pagerAdapter.getCurrentFragment();
                    if (portraitFragment != null) {
                        portraitFragment.removeCard(q);
                    }
                    break;
                case 1:
                    landscapeFragment = (FirestoreGalleryFragment) pagerAdapter.getCurrentFragment();
                    if (landscapeFragment != null) {
                        landscapeFragment.removeCard(q);
                    }
                    break;
                default:
            }
            return false;
        }
    };

}
