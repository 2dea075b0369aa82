/*
 * Start screen. It sets up the toolbar, finds the theme list fragment and asks CardDataStore to
 * load; when the store reports ready, the fragment gets card part 11 as its theme URL. The search
 * box in the options menu forwards every query to the same fragment, so the fragment must be
 * looked up in onCreate, before the menu is built.
 */
package bys.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.cards2.CardDataStore;
import app.cards2.CardUpdateListener;

import bys.fragments.ThemeListFragment;

import res.LayoutIds;
import res.MenuIds;
import res.ViewIds;

/**
 * The start screen: the theme list under a toolbar with a search box.
 */
public class MainActivity extends AppCompatActivity {
    private ThemeListFragment themeList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_main);
        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
        themeList = (ThemeListFragment) getFragmentManager().findFragmentById(ViewIds.theme_list_fragment);

        // The listener is set before load() is called, so a ready signal raised during load()
        // already finds it in place.
        final CardDataStore dataStore = CardDataStore.getInstance(getApplicationContext());
        dataStore.setListener(new CardUpdateListener() {
            @Override
            public void onReady() {
                themeList.setThemeUrl(dataStore.getCardPart(11));
            }
        });
        dataStore.load();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.menu_main, menu);
        MenuItem searchItem = menu.findItem(ViewIds.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Both a submit and every text change filter the list, so results follow typing; returning
        // true marks each event as handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                themeList.applySearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                themeList.applySearchQuery(newText);
                return true;
            }
        });
        return true;
    }
}
