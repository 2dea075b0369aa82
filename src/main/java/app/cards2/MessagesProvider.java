/*
 * Supplies message lists, keyed by id, from a JSON object whose "data" member holds the arrays.
 * fetch shows the copy cached in preferences at once, then downloads newer data on a background
 * task; loadFromAssets reads the bundled messages.js instead. Each successful load replaces data
 * and calls the listener, which must be set first.
 */
package app.cards2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import preferences.AppPreferences;

public class MessagesProvider {

    private Context context;
    private AppPreferences prefs;
    private CardListener listener = null;
    private JSONObject data = null;

    public MessagesProvider(Context context) {
        this.context = context;
        prefs = new AppPreferences(context);
    }

    /**
     * Reads the whole asset in one read sized by available(), and returns "" if the asset can't be
     * opened or read.
     */
    private String readAssetMessages() {
        String strJsonData = "";
        try {
            InputStream is = context.getAssets().open("messages.js");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            strJsonData = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return strJsonData;
    }

    private void saveMessages(String strJsonData) {
        // An empty or blank download leaves the current data and the cache untouched and sends no
        // callback.
        if(strJsonData == null || strJsonData.trim().isEmpty())
            return;

        Log.v("MessagesProvider", "strJsonData " + strJsonData);

        try {
            JSONObject joData = new JSONObject(strJsonData);
            data = joData.getJSONObject("data");
            // The listener is told about the new data before it is cached; a parse failure or a
            // missing "data" calls onFailed instead and caches nothing.
            listener.onReady();
            prefs.putString("pref_MessageInfoJSON", strJsonData);

            if (joData.has("timestamp"))
                prefs.putString("pref_MessageInfoTimestamp", joData.getString("timestamp"));
        } catch(Exception e) {
            listener.onFailed();
            e.printStackTrace();
        }
    }

    /**
     * Returns null when data has no array under id.
     */
    public JSONArray getArray(String id) {
        JSONArray joArray = null;

        try {
            joArray = data.getJSONArray(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return joArray;
    }

    public void fetch(String strUrlPrefix) {
        String strJsonData = prefs.getString("pref_MessageInfoJSON", "");

        try {
            // With no cache the string is "", so parsing throws and no onReady is sent here; the
            // download below is then the only source.
            data = new JSONObject(strJsonData).getJSONObject("data");
            listener.onReady();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String strTimeStamp = prefs.getString("pref_MessageInfoTimestamp", "0");
        // With a stored timestamp of "42", the URL ends in "&timestamp=42".
        String apiUrl = strUrlPrefix + "&timestamp=" +strTimeStamp;

        new MessageFetchTask().execute(apiUrl);
    }

    public void loadFromAssets(String strUrlPrefix) {
        String strJsonData = readAssetMessages();

        if(strJsonData.length() > 0) {
            try {
                JSONObject joData = new JSONObject(strJsonData);
                data = joData.getJSONObject("data");
                listener.onReady();

                // Here the timestamp is read from inside "data", while downloads store the
                // top-level "timestamp".
                if(data.has("timestamp")) {
                    String newTimestamp = data.getString("timestamp");
                    prefs.putString("pref_MessageInfoTimestamp", newTimestamp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setListener(CardListener listener) {
        this.listener = listener;
    }

    class MessageFetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread; onPostExecute then passes the text to saveMessages on the
            // main thread.
            return HttpUtils.fetchText(params[0]);
        }

        @Override
        protected void onPostExecute(String strData) {
            saveMessages(strData);
        }
    }
}
