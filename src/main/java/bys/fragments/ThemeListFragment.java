/*
 * Shows a grid of card themes that a ThemesProvider loads. The themes are ordered by how close
 * their date is to today. While a search query of two or more characters is set, the grid narrows
 * to themes whose title, tags or formatted date match it. onCreateView builds the grid, the list
 * of bundled icon names, the font, the adapter and the provider. The provider's onReady callback
 * then stores the JSON array in cardsData, and filterCards rebuilds visibleCards before the
 * adapter is notified. applySearchQuery takes the same filter-then-notify path. The adapter and
 * the click handler both index visibleCards by grid position.
 */
package bys.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bys.activities.CardsGalleryActivity;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

import dates.MonthNames;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import text.TextMatcher;

import app.cards2.KeywordStore;
import app.cards2.ThemesListener;
import app.cards2.ThemesProvider;

public class ThemeListFragment extends Fragment {
    /**
     * Full JSON array of themes as last delivered by the provider; null until the first onReady.
     */
    private JSONArray cardsData = null;
    /**
     * JSONObjects shown in the grid, in display order; filterCards and groupAndSortCards replace
     * this list rather than editing it.
     */
    private List visibleCards = null;
    private CardThemeAdapter adapter = null;
    Typeface cursiveFont;
    private ImageLoader imageLoader;
    private ThemesProvider cardLoader = null;
    private AssetManager assets;
    /**
     * File names under the ThmIcons asset folder, used to choose between a bundled icon and a
     * remote one; stays null if listing the folder fails.
     */
    List iconNames;
    /*
	* Application context of the activity that contains this fragment
	*/
    private Context appContext;

    /**
     * One grid cell inflated from theme_list_item, starting with the placeholder icon; cursiveFont
     * must already exist, so cells can only be built after onCreateView has created it.
     */
    private class ThemeItemView extends LinearLayout {
        TextView titleView = null;
        TextView dateView = null;
        TextView tagsView = null;
        ImageView iconView;

        public ThemeItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(LayoutIds.theme_list_item, this);
            titleView = (TextView) findViewById(ViewIds.theme_title);
            dateView = (TextView) findViewById(ViewIds.theme_date);
            tagsView = (TextView) findViewById(ViewIds.theme_tags);
            iconView = (ImageView) findViewById(ViewIds.theme_icon);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iconView.setImageResource(DrawableIds.theme_icon_placeholder);
            titleView.setTypeface(cursiveFont);
        }
    }

    private class CardThemeAdapter extends BaseAdapter {
        private Context context;

        CardThemeAdapter(Context c) {
            super();
            context = c;
        }

        public int getCount() {
            // The grid shows nothing until visibleCards is set, and its size is the only source of
            // the count.
            return visibleCards == null ? 0 : visibleCards.size();
        }

        public Object getItem(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new item view is built for every position
            String title;
            String icon;
            String date;
            String tag;

            ThemeItemView itemView = new ThemeItemView(context, null);
            try {
                // title, imgkey, date and tags are all read with getString, so a missing one
                // throws JSONException; the exception is logged and the fields after it keep their
                // layout defaults.
                JSONObject jcard = (JSONObject) visibleCards.get(position);
                title = jcard.getString("title");
                TextMatcher.highlight(itemView.titleView, title, searchQuery);
                icon = jcard.getString("imgkey");
                // For imgkey "x" the asset "ThmIcons/x.png" is used if listed, otherwise themeUrl
                // + "GET_ICON&imgid=x" is loaded; with an empty themeUrl the placeholder stays.
                if (iconNames.contains(icon + ".png")) {
                    // Icon is bundled in the assets
                    try {
                        InputStream ims = assets.open("ThmIcons/" + icon + ".png");
                        Drawable d = Drawable.createFromStream(ims, null);
                        itemView.iconView.setImageDrawable(d);
                        ims.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                } else  if(themeUrl.length() > 0){
                    final String url = themeUrl + "GET_ICON&imgid="+icon;
                    imageLoader.displayImage(url, itemView.iconView);
                }
                date = jcard.getString("date");
                // "1970-01-01" marks an undated theme, whose date view keeps its layout
                // visibility.
                if (date.compareTo("1970-01-01") != 0) {
                    itemView.dateView.setVisibility(View.VISIBLE);
                    TextMatcher.highlight(itemView.dateView, MonthNames.formatDate(date), searchQuery);
                }
                tag = jcard.getString("tags");
                // Tags are shown only while a query of at least two characters matches them.
                if (searchQuery.length() > 1 && TextMatcher.matches(tag, searchQuery)) {
                    itemView.tagsView.setVisibility(View.VISIBLE);
                    TextMatcher.highlight(itemView.tagsView, tag, searchQuery);
                } else {
                    itemView.tagsView.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return itemView;
        }
    }

    /**
     * Returns the number of matches when searching; in grouped mode it returns 0 even though
     * visibleCards may hold items, and a null cardsData gives an empty grouped list.
     */
    private int filterCards() {
        int resultCount = 0;
        int i;

        if (searchQuery.length() > 1 && cardsData != null) {
            visibleCards = new ArrayList<JSONObject>();
            for (i = 0; i < cardsData.length(); i++) {
                try {
                    JSONObject card = cardsData.getJSONObject(i);
                    String title = card.getString("title");
                    String tag = card.getString("tags");
                    // The date is matched in the same formatted form the grid displays, not as the
                    // raw yyyy-MM-dd string.
                    String date = MonthNames.formatDate(card.getString("date"));

                    // The else-if chain adds each card at most once, and matches keep the order of
                    // cardsData.
                    if (TextMatcher.matches(title, searchQuery)) {
                        visibleCards.add(card);
                    } else if (TextMatcher.matches(tag, searchQuery)) {
                        visibleCards.add(card);
                    } else if (TextMatcher.matches(date, searchQuery)) {
                        visibleCards.add(card);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultCount = visibleCards.size();
        } else {
            visibleCards = groupAndSortCards(cardsData);
        }
        return resultCount;
    }

    /*
    * Upcoming themes first, then undated ones, then the rest of this year,
    * then those already past, moved to next year
    */
    private List groupAndSortCards(JSONArray js) {
        List t = new ArrayList<JSONObject>();
        List tu = new ArrayList<JSONObject>();
        List tl = new ArrayList<JSONObject>();
        List tn = new ArrayList<JSONObject>();
        JSONObject item;
        String date;
        int dif;

        // A null array yields an empty list, so the grid shows nothing.
        if (js == null) return t;

        for (int i = 0; i < js.length(); i++) {
            try {
                item = js.getJSONObject(i);
                date = item.getString("date");
                if (date.compareTo("1970-01-01") != 0) {
                    try {
                        // A date that fails to parse drops the item from every group.
                        Date o_date = dateFormat.parse(date);
                        Calendar c1 = Calendar.getInstance();
                        Calendar c2 = Calendar.getInstance();
                        int duration = 0;
                        int dayOfYear;
                        int dayDiff;
                        int year = c1.get(Calendar.YEAR);
                        c2.setTime(o_date);
                        if (item.has("dur")) {
                            duration = item.getInt("dur");
                        }
                        dayOfYear = c2.get(Calendar.DAY_OF_YEAR);
                        // Days from today to the theme's day of year; the year in the stored date
                        // is ignored, so a theme repeats yearly.
                        dayDiff = dayOfYear - c1.get(Calendar.DAY_OF_YEAR);
                        // Early-January dates seen near the end of the year count from next year
                        if ((dayOfYear < 10) && ((c1.get(Calendar.DAY_OF_YEAR)) > 256)) {
                            // Example: today is day 360 of a 365-day year and the theme is on day
                            // 5, so dayDiff = 5 - 360 + 365 = 10 and the theme counts for next
                            // year.
                            dayDiff = dayOfYear - c1.get(Calendar.DAY_OF_YEAR) + c1.getActualMaximum(Calendar.DAY_OF_YEAR);
                            year++;
                        }
                        // duration comes from "dur" and is 0 when absent. Example: a theme 3 days
                        // ahead with dur 2 gives dif = 3 - 1 + 2 = 4.
                        dif = dayDiff - 1 + duration;
                        // A past theme has its "date" rewritten in place, in the shared cardsData
                        // object, to the same month and day of next year; byDate and the grid then
                        // use the rewritten date.
                        if (dif < 0) {
                            c2.set(Calendar.YEAR, c1.get(Calendar.YEAR) + 1);
                            c2.set(Calendar.MONTH, c2.get(Calendar.MONTH));
                            c2.set(Calendar.DAY_OF_MONTH, c2.get(Calendar.DAY_OF_MONTH));
                            item.put("date", dateFormat.format(c2.getTime()));
                            tn.add(item);
                        } else if (dif <= 10 + duration) {
                            // year is the current year, or next year after the early-January
                            // adjustment.
                            c2.set(Calendar.YEAR, year);
                            item.put("date", dateFormat.format(c2.getTime()));
                            t.add(item);
                        } else {
                            c2.set(Calendar.YEAR, year);
                            c2.set(Calendar.MONTH, c2.get(Calendar.MONTH));
                            c2.set(Calendar.DAY_OF_MONTH, c2.get(Calendar.DAY_OF_MONTH));
                            item.put("date", dateFormat.format(c2.getTime()));
                            tl.add(item);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    tu.add(item);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The dated groups are sorted by their rewritten dates, while undated themes keep their
        // source order.
        Collections.sort(t, byDate);
        Collections.sort(tl, byDate);
        Collections.sort(tn, byDate);
        t.addAll(tu);
        t.addAll(tl);
        t.addAll(tn);
        return t;
    }

    /**
     * Compares dates as whole minutes; an item whose date is missing or unparsable keeps the
     * current time as its value.
     */
    private Comparator<JSONObject> byDate = new Comparator<JSONObject>() {
        public int compare(JSONObject obj1, JSONObject obj2) {
            int retValue = 0;
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            String date;

            try {
                date = obj1.getString("date");
                try {
                    cal1.setTime(dateFormat.parse(date));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                date = obj2.getString("date");
                try {
                    cal2.setTime(dateFormat.parse(date));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            retValue = (int) (cal1.getTimeInMillis() / (60 * 1000) - cal2.getTimeInMillis() / (60 * 1000));
            return retValue;
        }
    };

    public String getThemeUrl() {
        return themeUrl;
    }

    /**
     * cardLoader is only created in onCreateView, so calling this earlier dereferences a null
     * provider.
     */
    public void setThemeUrl(String themeUrl) {
        this.themeUrl = themeUrl;
        cardLoader.update(themeUrl);
    }

    /**
     * Prefix for remote icon URLs; while it is empty, only bundled icons are shown.
     */
    private String themeUrl = "";

    /**
     * Format of every "date" field, used both to parse them and to write the rewritten dates back.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView gv;
        Calendar c1 = Calendar.getInstance();
        long t1 = c1.getTimeInMillis();
        Log.v("ThemeListFragment", "onThemeUrlReceived  0");

        // The application context serves assets, the provider and the keyword store.
        appContext = getActivity().getApplicationContext();

        View v = inflater.inflate(LayoutIds.theme_list_fragment, container, false);
        imageLoader = ImageLoader.getInstance();
        gv = (GridView) v.findViewById(ViewIds.theme_grid);

        assets = appContext.getAssets();
        try {
            String[] list = assets.list("ThmIcons");
            iconNames = Arrays.asList(list);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Created before the adapter so that every ThemeItemView can apply it.
        cursiveFont = Typeface.createFromAsset(appContext.getAssets(), "Fonts/cursive 1.otf");
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent i = new Intent(getActivity(), CardsGalleryActivity.class);
                String card_theme_id;
                String card_theme_title;
                JSONObject jcard = null;

                try {
                    // position indexes visibleCards, the same list the adapter shows.
                    jcard = (JSONObject) visibleCards.get(position);
                    // The theme's "category" is passed as the theme id extra.
                    card_theme_id = jcard.getString("category");
                    card_theme_title = jcard.getString("title");
                    i.putExtra("extra_card_theme_id", card_theme_id);
                    i.putExtra("extra_card_theme_title", card_theme_title);
                    startActivity(i);
                    // Keywords are uploaded after each theme is opened.
                    KeywordStore keywordStore = new KeywordStore(appContext);
                    keywordStore.uploadKeywords(getString(StringIds.keywords));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        );

        // Created here, so setThemeUrl only works once the view exists.
        cardLoader = new ThemesProvider(appContext);

        // On first creation cardsData is null and the grid starts empty; grouping here does not
        // apply searchQuery.
        visibleCards = groupAndSortCards(cardsData);
        adapter = new CardThemeAdapter(getActivity());
        try {
            gv.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        c1 = Calendar.getInstance();
        Log.v("ThemeListFragment", "onThemeUrlReceived 2  " + (c1.getTimeInMillis() - t1));
        cardLoader.setListener(new ThemesListener() {
            @Override
            public void onReady() {
                // Each delivery replaces the whole data set and reapplies the current query.
                cardsData = cardLoader.getThemes();
                filterCards();
                adapter.notifyDataSetChanged();
            }
        });
        cardLoader.load();
        return v;
    }

    String searchQuery = "";

    /**
     * Stores the query, refilters and refreshes the grid. Returns the match count, which is 0 when
     * the query is shorter than two characters. Needs adapter, so onCreateView must have run.
     */
    public int applySearchQuery(String horoscope) {

        searchQuery = horoscope;
        int retCode = filterCards();

        adapter.notifyDataSetChanged();
        return retCode;
    }

}
