/*
 * Loads the card-info JSON for an orientation and category and notifies a single callback whenever
 * a version is in place. fetchCardInfo first serves the cached copy from preferences, or signals
 * with the current object when none exists. It then issues a Volley GET carrying the last stored
 * timestamp; a successful response replaces cardInfo, refreshes the cache and timestamp, and
 * signals again. loadDefaultCards instead reads a bundled asset, falling back to the "default"
 * category asset. setCallback must be called before either load method, because both invoke the
 * callback directly.
 */
package app.cards2;

import android.content.Context;

import bys.app.TheApp;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import preferences.AppPreferences;

public class CardInfoLoader {
	private String category;
	private String orientation;
	private CardInfoCallback callback = null;
	private Context context = null;
	private AppPreferences prefs;
	private JSONObject cardInfo = new JSONObject();

	public CardInfoLoader(Context context) {
		this.context = context;
		this.prefs = new AppPreferences(context);
	}

	private String readDefaultCardsAsset(String orientation, String category) {
		// For example, orientation "l" with category "news" reads DefaultCards/cards_l_news.js.
		String filename = "DefaultCards/cards_" + orientation + "_" + category + ".js";
		String result = "";

		try {
			InputStream is = this.context.getAssets().open(filename);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			result = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	public void loadDefaultCards(String orientation, String category) {
		String json = this.readDefaultCardsAsset(orientation, category);
		// A missing asset makes readDefaultCardsAsset return "", which triggers the fallback to
		// the "default" asset.
		if (json.length() == 0) {
			json = this.readDefaultCardsAsset(orientation, "default");
		}

		try {
			this.cardInfo = new JSONObject(json);
			this.callback.onLoaded();
			if (this.cardInfo.has("timestamp")) {
				String timestamp = this.cardInfo.getString("timestamp");
				// The key is built from the orientation and category fields set by fetchCardInfo,
				// not from this method's arguments.
				this.prefs.putString("pref_CardInfoTimestamp" + this.orientation + this.category, timestamp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public JSONObject getCardInfo() {
		return this.cardInfo;
	}

	public void fetchCardInfo(String server, String orientation, String category) {
		this.orientation = orientation;
		this.category = category;
		String configJson = this.prefs.getString("pref_CardInfoMasterData" + orientation + category, "");
		if (configJson.length() > 0) {
			try {
				this.cardInfo = new JSONObject(configJson);
				this.callback.onLoaded();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			this.callback.onLoaded();
		}

		// The stored timestamp, or "0" when none is stored, is sent along with the request.
		// Parameters are appended with "&", so server is expected to already contain a query
		// string.
		String request = server + "&orientation=" + orientation + "&category=" + category + "&timestamp=" + this.prefs.getString("pref_CardInfoTimestamp" + orientation + category, "0");
		JsonObjectRequest rScrCnfg = new JsonObjectRequest(Request.Method.GET, request, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The response replaces cardInfo and is cached, under the orientation and category
				// it was asked for, before listeners run.
				cardInfo = response;
				prefs.putString("pref_CardInfoMasterData" + orientation + category, cardInfo.toString());

				try {
					// A response without a timestamp still replaces the cache but keeps the old
					// stored timestamp.
					String timestamp = cardInfo.getString("timestamp");
					prefs.putString("pref_CardInfoTimestamp" + orientation + category, timestamp);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				callback.onLoaded();
			}
		}, new Response.ErrorListener() {
			// Errors are ignored, leaving the cached or previous cardInfo in place.
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		TheApp.getInstance().addRequest(rScrCnfg);
	}

	public void setCallback(CardInfoCallback callback) {
		this.callback = callback;
	}
}
