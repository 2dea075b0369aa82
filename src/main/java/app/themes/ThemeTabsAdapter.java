/*
 * Supplies a two-page pager for one theme whose pages are card gallery fragments. Each fragment
 * gets the theme id and title, with orientation_type 1 on the first page and 2 on the second. Each
 * fragment is created on first request and cached, and the fragment last made primary is kept for
 * getCurrentFragment.
 */
package app.themes;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.bradetra.CardsGalleryFragment;

public class ThemeTabsAdapter extends FragmentStatePagerAdapter {
    private Fragment currentFragment;
    private int pageCount = 2;
    private Fragment [] fragments = new Fragment[pageCount];

    private CharSequence[] titles;

    private String themeId;
    private String themeTitle;

    public ThemeTabsAdapter(FragmentManager fm, String themeId, String themeTitle) {
        super(fm);
        this.themeId = themeId;
        this.themeTitle = themeTitle;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        // Titles are turned into strings by concatenation. Positions past 1 get an empty string,
        // and setTitles must be called before the pager asks for titles.
        String s = "";
        if (i == 0) {
            s = s + titles[0];
        }
        else if (i == 1) {
            s = s + titles[1];
        }
        return s;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object fragment) {
        // Records the page's fragment as the current one before handing the call to the superclass.
        if (getCurrentFragment() != fragment) {
            this.currentFragment = (Fragment) fragment;
        }
        super.setPrimaryItem(container, position, fragment);
    }

    @Override
    public Fragment getItem(int i) {
        // Later calls for a position return the cached instance rather than a new fragment.
        if (this.fragments[i] == null) {
            Bundle bundle = new Bundle();
            bundle.putString("theme_id", this.themeId);
            bundle.putString("theme_title", this.themeTitle);
            if (i == 0) {
                bundle.putInt("orientation_type", 1);
            }
            else if (i == 1) {
                bundle.putInt("orientation_type", 2);
            }
            Fragment fragment = new CardsGalleryFragment();
            fragment.setArguments(bundle);
            this.fragments[i] = fragment;
        }
        return this.fragments[i];
    }

    public Fragment getCurrentFragment() {
        // Null until the pager first makes a page primary.
        return this.currentFragment;
    }

    public void setTitles(String [] titles) {
        this.titles = titles;
    }
}
