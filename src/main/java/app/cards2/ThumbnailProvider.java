/*
 * Serves thumbnail image ids and card titles for two catalogs, backgrounds and cliparts, parsed
 * from JSON text found in SharedPreferences or downloaded. loadBackgrounds and loadCliparts each
 * parse the cached copy first, then start a background fetch that carries the stored timestamp.
 * The shared isBackground flag picks which parser handles the reply, and the parsers store the
 * text and timestamp back. Both catalogs write into the same categories, cards and root fields, so
 * the getters reflect whichever catalog was parsed last.
 */
package app.cards2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import res.StringIds;

public class ThumbnailProvider {

    /**
     * Names of the common categories whose images are appended to every lookup result.
     */
    private JSONArray categories = null;
    /**
     * Maps each card id to its title.
     */
    private JSONObject cards = null;
    private JSONObject portraitImages = null;
    private JSONObject landscapeImages = null;
    /**
     * Clipart ids per card id or per category, taken from "imageids".
     */
    private JSONObject imageIds = null;

    private SharedPreferences prefs;
    private JSONObject root = null;
    private ThumbnailListener listener = null;

    /**
     * Read when a fetch finishes, not when it starts, so the most recent load call decides how
     * every pending reply is parsed.
     */
    private boolean isBackground = true;

    public ThumbnailProvider(Context context) {
        prefs = context.getSharedPreferences(context.getString(StringIds.prefsName), Context.MODE_PRIVATE);
    }

    /**
     * "portrait" and "landscape" are required; if either is missing, the exception skips the
     * notification and the cache write, but root and categories keep the values set before it.
     */
    private void parseBackgrounds(String strData) {
        try {
            root = new JSONObject(strData);
            if (root.has("comcat")) {
                categories = root.getJSONArray("comcat");
            } else {
                // A background catalog with no "comcat" gets an empty list, so no common images
                // are appended.
                categories = new JSONArray();
            }

            if (root.has("cards")) {
                cards = root.getJSONObject("cards");
            }
            portraitImages = root.getJSONObject("portrait");
            landscapeImages = root.getJSONObject("landscape");

            listener.onReady();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Key_backgroundThumbnailsMasterData", strData);
            // The text is committed before the timestamp is read, so a reply without "timestamp"
            // is cached but its timestamp is not, and the next fetch sends the old one again.
            editor.commit();

            editor.putString("Key_BackgroundThumbnailsListTimeStamp", root.getString("timestamp"));
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseCliparts(String strData) {
        try {
            root = new JSONObject(strData);
            // Unlike the background parser, a missing "comcat" keeps the previous categories,
            // which may come from the background catalog.
            if (root.has("comcat")) {
                categories = root.getJSONArray("comcat");
            }

            if (root.has("cards")) {
                cards = root.getJSONObject("cards");
            }
            imageIds = root.getJSONObject("imageids");

            listener.onReady();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Key_ClipartThumbnailsMasterData", strData);
            editor.commit();

            editor.putString("Key_ClipartThumbnailsListTimeStamp", root.getString("timestamp"));
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the array for id through a string round-trip, so appending does not change the stored
     * catalog, then appends each common category's images in order. For portrait data
     * {"a":["x"],"gen":["y","z"]} with comcat ["gen"], id "a" gives ["x","y","z"], and an unknown
     * id gives ["y","z"]. Any other orientation, or a category missing from the map, returns null.
     */
    public JSONArray getImageUrls(int orientation, String id) {
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                try {
                    JSONArray joResult = new JSONArray();
                    if (portraitImages.has(id)) {
                        joResult = new JSONArray(portraitImages.getJSONArray(id).toString());
                    }

                    for (int i = 0; i < categories.length(); i++) {
                        String strCategory = categories.getString(i);

                        JSONArray joImages = portraitImages.getJSONArray(strCategory);

                        for (int j = 0; j < joImages.length(); j++) {
                            joResult.put(joImages.getString(j));
                        }
                    }
                    return joResult;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                try {
                    JSONArray joResult = new JSONArray();
                    if (landscapeImages.has(id)) {
                        joResult = new JSONArray(landscapeImages.getJSONArray(id).toString());
                    }

                    for (int i = 0; i < categories.length(); i++) {
                        String strCategory = categories.getString(i);

                        JSONArray joImages = landscapeImages.getJSONArray(strCategory);

                        for (int j = 0; j < joImages.length(); j++) {
                            joResult.put(joImages.getString(j));
                        }
                    }
                    return joResult;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        return null;
    }

    public JSONObject getCards() {
        return cards;
    }

    /**
     * Returns the card ids sorted by title; for example, {"c1":"Birthday","c2":"Anniversary"}
     * gives ["c2","c1"]. Returns null until a catalog with "cards" is loaded.
     */
    public String[] getCardIds() {

        // Getting Card IDs
        List<JSONObject> lstJoCardIds = new ArrayList<JSONObject>();
        if (cards != null) {
            Iterator<String> keys = cards.keys();
            while (keys.hasNext()) {
                try {
                    String strCardId = keys.next();
                    String strCardTitle = cards.getString(strCardId);
                    JSONObject cardInfo = new JSONObject().put("id", strCardId).put("title", strCardTitle);
                    lstJoCardIds.add(cardInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Collections.sort(lstJoCardIds, new Comparator<JSONObject>() {

                public int compare(JSONObject o1, JSONObject o2) {
                    // A title that can't be read compares as the empty string, so it sorts first.
                    String name1 = new String();
                    String name2 = new String();
                    try {
                        name1 = (String) o1.get("title");
                        name2 = (String) o2.get("title");
                    } catch (JSONException e) {
                    }
                    return name1.compareTo(name2);
                }
            });

            String[] cardIds = new String[lstJoCardIds.size()];
            for (int i = 0; i < lstJoCardIds.size(); i++) {
                JSONObject joCardInfo = lstJoCardIds.get(i);
                try {
                    cardIds[i] = joCardInfo.getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return cardIds;
        }
        return null;
    }

    public String getCardTitle(String cardId) {
        if(cards != null) {
            try {
                return cards.getString(cardId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Does the same merge as getImageUrls, but over imageIds: the card's own clipart ids, then
     * every common category's ids. Returns null when a common category has no entry.
     */
    public JSONArray getClipartsFor(String cardId) {

        try {
            JSONArray joResult = new JSONArray();
            if (imageIds.has(cardId)) {
                joResult = new JSONArray(imageIds.getJSONArray(cardId).toString());
            }

            for (int i = 0; i < categories.length(); i++) {
                String strCategory = categories.getString(i);

                JSONArray joImages = imageIds.getJSONArray(strCategory);

                for (int j = 0; j < joImages.length(); j++) {
                    joResult.put(joImages.getString(j));
                }
            }
            return joResult;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the first clipart id of a category, or "" if the category is missing or its array is
     * empty.
     */
    public String getFirstClipart(String category) {
        try {
            JSONArray joImages = imageIds.getJSONArray(category);
            return joImages.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void loadBackgrounds(String strUrlPrefix) {
        String data = prefs.getString("Key_backgroundThumbnailsMasterData", "");
        if (data.length() > 0) {
            parseBackgrounds(data);

            listener.onReady();
        }

        isBackground = true;
        // The stored timestamp, "0" before any successful fetch, is appended so the server can
        // send only newer data; for example, prefix + "&timestamp=0".
        new ThumbnailFetchTask().execute(strUrlPrefix + "&timestamp=" + prefs.getString("Key_BackgroundThumbnailsListTimeStamp", "0"));
    }

    public void loadCliparts(String strUrlPrefix) {
        String data = prefs.getString("Key_ClipartThumbnailsMasterData", "");
        if (data.length() > 0) {
            parseCliparts(data);

            listener.onReady();
        }

        isBackground = false;
        new ThumbnailFetchTask().execute(strUrlPrefix + "&timestamp=" + prefs.getString("Key_ClipartThumbnailsListTimeStamp", "0"));
    }

    public void setListener(ThumbnailListener listener) {
        this.listener = listener;
    }

    class ThumbnailFetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return HttpUtils.fetchText(params[0]);
        }

        @Override
        protected void onPostExecute(String strData) {
            // A reply that can't be parsed fails inside the parser before root is replaced, so the
            // data already loaded stays in place.
            if (isBackground) {
                parseBackgrounds(strData);
            } else {
                parseCliparts(strData);
            }
        }
    }
}
