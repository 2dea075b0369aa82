/*
 * Tracks which card background images have been reported for one category and publishes an image
 * at most once. The constructor wires two callbacks: when the CardDataStore singleton signals
 * readiness, CardInfoLoader fetches card info for this orientation and category. Each time that
 * info loads, the tracker rebuilds dataById, ids and the set of image ids found in the card list.
 * Sent image ids are kept per category in a JSON object saved in preferences, so the once-only
 * rule survives restarts. buildCardPayload turns a card's JSON text into a report object.
 */
package app.cards2;

import android.content.Context;
import android.content.res.Configuration;

import bys.app.TheApp;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import preferences.AppPreferences;

public class CardBackgroundTracker {
	String lastKeyword;
	String category;
	AppPreferences prefs = null;
	int orientation;
	JSONArray ids = null;
	JSONObject dataById = null;
	int appVersion = 0;
	JSONObject usedImageIds = null;
	CardDataStore syncer;
	CardInfoLoader cardLoader;
	JSONObject sentCards = null;
	private String userEmail;

	public CardBackgroundTracker(Context context, String category, int orientation) {
		this.cardLoader = new CardInfoLoader(context);
		this.syncer = CardDataStore.getInstance(context);
		this.category = category;
		this.orientation = orientation;
		// Runs on every load, and fetchCardInfo can fire it twice: once from the cache or the
		// current object, then again on the network response. On a JSON error, fields assigned
		// before the failure keep their new values and the rest keep their old ones.
		this.cardLoader.setCallback(new CardInfoCallback() {
			@Override
			public void onLoaded() {
				JSONObject cardInfo = cardLoader.getCardInfo();

				try {
					dataById = cardInfo.getJSONObject("data");
					ids = cardInfo.getJSONArray("ids");
					usedImageIds = collectCardImageIds();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		this.syncer.setListener(new CardUpdateListener() {
			@Override
			public void onReady() {
				// Only landscape maps to "l"; every other orientation value, including undefined,
				// maps to "p".
				String orientationCode = orientation == Configuration.ORIENTATION_LANDSCAPE ? "l" : "p";

				String server = syncer.getCardPart(8);

				cardLoader.fetchCardInfo(server, orientationCode, category);
			}
		});
		this.syncer.load();
		this.appVersion = AppVersions.getVersion(context);
		this.userEmail = TheApp.getPrefs().getString("pref_user_email", "");
		this.prefs = new AppPreferences(context);
		// The default "{}" gives an empty map on first run. If the stored text fails to parse,
		// sentCards stays null.
		String sent = this.prefs.getString("pref_sent_cards_background_ids", "{}");

		try {
			this.sentCards = new JSONObject(sent);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// Collects the background image ids of all known cards
	private JSONObject collectCardImageIds() {
		JSONObject result = new JSONObject();
		// Returns an empty object until both ids and dataById are set. Each data entry is itself a
		// JSON string that is parsed again, and a card that fails to parse or lacks bckimageid is
		// skipped. Duplicate image ids collapse into one key.
		if (this.ids != null && this.dataById != null) {
			for (int i = 0; i < this.ids.length(); ++i) {
				try {
					String id = this.ids.getString(i);
					String parsed = this.dataById.getString(id);
					JSONObject card = new JSONObject(parsed);
					String imageId = card.getString("bckimageid");
					result.put(imageId, 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	public JSONObject buildCardPayload(String cardInfo, String categoryName, String source) {
		JSONObject payload = new JSONObject();
		JSONObject cardObject = new JSONObject();
		String orientationCode = "p";
		try {
			cardObject = new JSONObject(cardInfo);
			// An unparsable cardInfo leaves an empty cardinfo and "p". A parsed card with a
			// missing or non-integer Orientation keeps its object but also falls back to "p".
			if (cardObject.getInt("Orientation") == Configuration.ORIENTATION_LANDSCAPE) {
				orientationCode = "l";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			payload.put("s", source);
			payload.put("o", orientationCode);
			payload.put("cardinfo", cardObject);
			// The version is sent as a string, so 42 becomes "42".
			payload.put("v", appVersion + "");
			payload.put("category", categoryName);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return payload;
	}

	public void reportCardOnce(JSONObject params, String imageId) {
		// Nothing is reported until card info has produced at least one image id. An id already
		// present in the current card list is skipped as well.
		if (this.usedImageIds == null || this.usedImageIds.length() == 0) return;

		if (this.usedImageIds.has(imageId)) return;

		if (this.sentCards.has(this.category)) try {
			JSONObject keywords = this.sentCards.getJSONObject(this.category);
			if (keywords.has(imageId)) return;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The image is recorded under its category, so it is reported once.
		this.lastKeyword = imageId;
		try {
			if (!this.sentCards.has(this.category)) this.sentCards.put(this.category, new JSONObject());
			this.sentCards.getJSONObject(this.category).put(imageId, 1);
			this.prefs.putString("pref_sent_cards_background_ids", this.sentCards.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String country = Locale.getDefault().toString();
		// The country sent is the default locale's toString form, such as "en_US".
		TheApp.getDataStore().publishCard(country, params);
	}
}
