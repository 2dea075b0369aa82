/*
 * Holds one card record as a JSON object for the whole process and tells a CardUpdateListener when
 * it is usable. load takes the first source that has data: the object already in memory, then the
 * JSON string saved in preferences, then a one-time server lookup started through the app data
 * store's watchMediaRouter. The getters read named keys from whichever object was loaded, and
 * setCardData can replace that object directly. A listener must be set before load, because every
 * ready path calls it without a check.
 */
package app.cards2;

import android.content.Context;

import bys.app.TheApp;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;


import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import preferences.AppPreferences;

public class CardDataStore {

    /**
     * Single shared instance, created by the first getInstance call with that call's Context;
     * Contexts passed to later calls are ignored.
     */
    private static CardDataStore instance = null;

    private AppPreferences prefs;
    private CardUpdateListener listener = null;
    private Context context;
    /**
     * Null until load or setCardData fills it; while it is null, getAllText and getCardPart return
     * "".
     */
    private JSONObject cardData = null;

    private CardDataStore(Context context) {
        this.context = context;
        prefs = new AppPreferences(context);
    }

    /**
     * synchronized so that two threads making the first call at the same time cannot each build an
     * instance.
     */
    public synchronized static CardDataStore getInstance(Context context) {
        if (instance == null) {
            instance = new CardDataStore(context);
        }
        return instance;
    }

    public void load() {
        // The record is already in memory in this process, so the listener is told at once with no
        // disk or network access.
        if (cardData != null) {
            listener.onReady();
        } else {
            // Reads the copy that the server branch below caches; "" means nothing has been cached
            // yet.
            String strData = prefs.getString("pref_last_updated_card_id", "");
            if (!strData.isEmpty()) {
                try {
                    cardData = new JSONObject(strData);
                    // A record without "theme" is kept in cardData, but the listener is not told;
                    // a later load call then notifies at once through the first branch.
                    if (cardData.has("theme")) {
                        listener.onReady();
                    }
                } catch (JSONException e) {
                    // On malformed JSON cardData stays null, so the next load call reads this
                    // cache again.
                    e.printStackTrace();
                }
            } else {
                // Neither memory nor the cache has data, so the server is asked; the callback runs
                // later, after load has returned.
                TheApp.getDataStore().watchMediaRouter(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError error) {
                        // Do Nothing
                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // Firebase returns a JSON object node as a HashMap; a missing node gives
                        // null, and then nothing happens.
                        HashMap hmData = (HashMap) snapshot.getValue();
                        if (hmData != null) {
                            cardData = new JSONObject(hmData);
                            if (cardData.has("theme")) {
                                // The record is stored before the listener is told, so a later
                                // process start reads it from preferences instead of asking the
                                // server.
                                prefs.putString("pref_last_updated_card_id", cardData.toString());
                                listener.onReady();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Writes each key as "key = value" followed by a blank line; for example {"msg":"Hi"} gives
     * "msg = Hi\n\n".
     */
    public String getAllText() {
        if(cardData == null) {
            return "";
        }

        Iterator<String> keys = cardData.keys();
        StringBuilder sbText = new StringBuilder();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                sbText.append(key + " = " + cardData.getString(key) + "\n\n");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return sbText.toString();
    }

    /**
     * Maps a part number to a key: 1 to 3 are clplist, clpthumb and clpfull; 4 to 6 are bcklist,
     * bckthumb and bckfull; 8 is cards; 10 is msg; 11 is theme; 12 is faq; 13 is policy. Any other
     * number, a missing key or no loaded record gives "".
     */
    public String getCardPart(int cardPart) {
        if(cardData != null) {
            switch (cardPart) {
                case 1:
                    try {
                        return cardData.getString("clplist");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A missing key ends up here and falls through to the final "" return.
                    break;
                case 2:
                    try {
                        return cardData.getString("clpthumb");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        return cardData.getString("clpfull");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        return cardData.getString("bcklist");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    try {
                        return cardData.getString("bckthumb");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        return cardData.getString("bckfull");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 8:
                    try {
                        return cardData.getString("cards");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 10:
                    try {
                        return cardData.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 11:
                    try {
                        return cardData.getString("theme");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 12:
                    try {
                        return cardData.getString("faq");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 13:
                    try {
                        return cardData.getString("policy");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        return "";
    }

    public void setListener(CardUpdateListener listener) {

        this.listener = listener;
    }

    /**
     * Replaces the record without notifying the listener and without touching the preference
     * cache.
     */
    public void setCardData(JSONObject cardData) {
        this.cardData = cardData;
    }
}
