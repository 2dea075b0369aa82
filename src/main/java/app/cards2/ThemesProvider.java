/*
 * Keeps the list of card themes as a JSON array from one of three sources: the bundled themes.js
 * asset, the copy cached in preferences, or a Volley download that asks for themes newer than a
 * stored timestamp. Each source replaces the whole list and calls the listener, which must be set
 * before load or update. A download that carries "data" is cached with its timestamp for the next
 * update call.
 */
package app.cards2;

import android.content.Context;

import bys.app.TheApp;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import preferences.AppPreferences;

public class ThemesProvider {

    private Context context;
    private AppPreferences prefs;
    private ThemesListener listener = null;
    /**
     * Null until a source parses; getThemes returns it as is, so callers get null before the first
     * load.
     */
    private JSONArray themes = null;

    public ThemesProvider(Context context) {
        this.context = context;
        prefs = new AppPreferences(context);
    }

    public void setListener(ThemesListener listener) {
        this.listener = listener;
    }

    public void load() {
        // If the read or the parse fails, themes keeps its previous value, yet the listener is
        // still notified.
        readAssetThemes();
        listener.onReady();
    }

    /**
     * With no cache, nothing is shown until the server replies. With a cache, the cached list is
     * shown and then refreshed. Both ask for themes newer than the stored timestamp, e.g. prefix +
     * "GET_THEMES&timestamp=0".
     */
    public void update(String strUrlPrefix) {
        String strJsonData = prefs.getString("pref_ThemeInfoJSON", "");

        if (strJsonData.length() == 0) {
            fetchThemes(strUrlPrefix + "GET_THEMES" + "&timestamp=" + prefs.getString("pref_ThemeInfoTimeStamp", "0"));
        } else {
            try {
                JSONObject joData = new JSONObject(strJsonData);
                // A cache without a "data" array skips both the notification and the refresh
                // request.
                themes = joData.getJSONArray("data");

                listener.onReady();
                fetchThemes(strUrlPrefix + "GET_THEMES" + "&timestamp=" + prefs.getString("pref_ThemeInfoTimeStamp", "0"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void readAssetThemes() {
        try {
            InputStream is = context.getAssets().open("themes.js");
            // available() sizes the buffer, and a single read fills it.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String strJsonData = new String(buffer);

            JSONObject joData = null;
            try {
                joData = new JSONObject(strJsonData);
                themes = joData.getJSONArray("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a null request body, Volley's JsonObjectRequest sends a GET. A reply without "data"
     * changes nothing, and network errors are ignored, so the current list stays.
     */
    private void fetchThemes(String apiUrl) {
        JsonObjectRequest request = new JsonObjectRequest(
                apiUrl,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject joData) {
                        if (joData.has("data")) {
                            try {
                                themes = joData.getJSONArray("data");
                                listener.onReady();

                                // The list and the listener are updated first; if the reply lacks
                                // "timestamp", the JSON is still cached but the stored timestamp
                                // keeps its old value.
                                prefs.putString("pref_ThemeInfoJSON", joData.toString());
                                prefs.putString("pref_ThemeInfoTimeStamp", joData.getString("timestamp"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        );

        TheApp.getRequestQueue().add(request);
    }

    public JSONArray getThemes() {
        return themes;
    }
}
