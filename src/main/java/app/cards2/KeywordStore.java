/*
 * Keeps keyword usage counters in a private SharedPreferences file, one JSON string per statistic
 * under "pref_keyword_sroew_" plus a suffix. countKeyword tallies keywords into a caller-owned
 * object, folding a keyword's shorter prefix into it. mergeKeywordCounts and mergeThemeCounts add
 * such tallies to the stored per-category or flat totals, and recordKeywordUses counts keywords
 * per image id. uploadKeywords gathers the eight stores and posts them once they hold at least ten
 * top-level entries in total. resetKeywordCounts empties the stores only after the server answers
 * successfully, so a failed post keeps the counts.
 */
package app.cards2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import bys.app.TheApp;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import res.StringIds;

public class KeywordStore {
	private final String countryIso;
	private SharedPreferences prefs;
	private int versionCode;

	public KeywordStore(Context context) {
		this.prefs = context.getSharedPreferences(context.getString(StringIds.preferencesFileName), Context.MODE_PRIVATE);
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// getNetworkCountryIso gives a lowercase ISO code such as "us", or an empty string when
		// unknown; it is sent as "c".
		this.countryIso = telephonyManager.getNetworkCountryIso();

		try {
			PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// If the package lookup fails, versionCode stays 0 and the upload URL ends in
			// "v0.json".
			this.versionCode = pkg.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void countKeyword(JSONObject keywordsObj, String keyword) {
		// Keywords shorter than three characters are ignored.
		if (keyword.length() < 3) return;

		// For example, with {"cats":1} already stored, countKeyword("cat") changes nothing.
		if (hasPrefixedKeyword(keywordsObj, keyword)) return;

		// Replace the entry for the keyword without its last character
		String wildcard = keyword.substring(0, keyword.length() - 1);
		// With {"cat":2}, counting "cats" removes "cat" and stores "cats":1. The prefix's old
		// count is dropped, not carried over.
		keywordsObj.remove(wildcard);
		if (keywordsObj.has(keyword)) try {
			int count = keywordsObj.getInt(keyword);
			keywordsObj.put(keyword, count + 1);
		} catch (JSONException e) {
			e.printStackTrace();
		} else try {
			keywordsObj.put(keyword, 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// True when some longer key starts with the keyword
	private static boolean hasPrefixedKeyword(JSONObject keywordsObj, String keyword) {
		// Scans every key without stopping early. Keys of equal or shorter length, including the
		// keyword itself, never match.
		boolean result = false;

		Iterator<String> it = keywordsObj.keys();

		while (it.hasNext()) {
			String prevKey = it.next();
			if (keyword.length() < prevKey.length()) {
				String prevSubKey = prevKey.substring(0, keyword.length());
				if (prevSubKey.compareTo(keyword) == 0) result = true;
			}
		}

		return result;
	}

	private int loadKeywordCounts(JSONObject keysAll, String stat) {
		int keysCnt = 0;
		String keysJson = this.prefs.getString("pref_keyword_sroew_" + stat, "");
		// A missing or unparsable store adds nothing and counts 0. A stored "{}" is added to
		// keysAll as an empty object and also counts 0.
		if (keysJson.length() > 0) try {
			JSONObject keysJsonObj = new JSONObject(keysJson);
			keysAll.put(stat, keysJsonObj);
			keysCnt = keysJsonObj.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return keysCnt;
	}

	protected void resetKeywordCounts() {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString("pref_keyword_sroew_bck", "{}");
		editor.putString("pref_keyword_sroew_clp", "{}");
		editor.putString("pref_keyword_sroew_thm", "{}");
		editor.putString("pref_keyword_sroew_crd", "{}");
		editor.putString("pref_keyword_sroew_msg", "{}");
		editor.putString("pref_keyword_sroew_bckid", "{}");
		editor.putString("pref_keyword_sroew_clpid", "{}");
		editor.putString("pref_keyword_sroew_crdid", "{}");
		// commit writes synchronously. Stores are set to "{}" rather than removed, so later reads
		// parse an empty object.
		editor.commit();
	}

	/**
	 * Each of the three id stores maps an image id to an object of keyword counts; recording "sun"
	 * for image "12" twice gives {"12":{"sun":2}}. All edits go through one editor and are saved
	 * by the single commit at the end.
	 */
	public void recordKeywordUses(String imageId, String bkgKeyword, List<String> clpKeywords, String crdKeyword) {
		SharedPreferences.Editor editor = this.prefs.edit();
		int i;
		JSONObject keywordUsesBkgIds;
		if (bkgKeyword != null) {
			String keywordUsesBkgJson = this.prefs.getString("pref_keyword_sroew_bckid", "{}");

			try {
				keywordUsesBkgIds = new JSONObject(keywordUsesBkgJson);
				if (keywordUsesBkgIds.has(imageId)) {
					JSONObject keywords = keywordUsesBkgIds.getJSONObject(imageId);
					if (keywords.has(bkgKeyword)) {
						i = keywords.getInt(bkgKeyword);
						keywords.put(bkgKeyword, i + 1);
					} else {
						keywords.put(bkgKeyword, 1);
					}
				} else {
					keywordUsesBkgIds.put(imageId, new JSONObject().put(bkgKeyword, 1));
				}

				editor.putString("pref_keyword_sroew_bckid", keywordUsesBkgIds.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String keywordUsesClpJson = this.prefs.getString("pref_keyword_sroew_clpid", "{}");
		// From here keywordUsesBkgIds holds the parsed clpid store, not the bckid one.
		keywordUsesBkgIds = null;

		try {
			keywordUsesBkgIds = new JSONObject(keywordUsesClpJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject keywordUsesCrdIds;
		String clpKeyword;
		// clpKeywords must not be null, and null entries are skipped. A keyword listed twice is
		// counted twice. If the store fails to parse, the loop and its write are both skipped.
		if (keywordUsesBkgIds != null) for (int iclp = 0; iclp < clpKeywords.size(); ++iclp) {
			clpKeyword = clpKeywords.get(iclp);
			// The first clip keyword for a new image creates the image's object in the else
			// branch, so later keywords in the loop take the has(imageId) path.
			if (clpKeyword != null) if (keywordUsesBkgIds.has(imageId)) try {
				keywordUsesCrdIds = keywordUsesBkgIds.getJSONObject(imageId);
				if (keywordUsesCrdIds.has(clpKeyword)) {
					int clpKeywordUses = keywordUsesCrdIds.getInt(clpKeyword);
					keywordUsesCrdIds.put(clpKeyword, clpKeywordUses + 1);
				} else {
					keywordUsesCrdIds.put(clpKeyword, 1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} else try {
				keywordUsesCrdIds = new JSONObject();
				keywordUsesCrdIds.put(clpKeyword, 1);
				keywordUsesBkgIds.put(imageId, keywordUsesCrdIds);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (keywordUsesBkgIds != null) editor.putString("pref_keyword_sroew_clpid", keywordUsesBkgIds.toString());

		// Inside this block keywordUsesCrdIds is rebound to the parsed crdid store.
		if (crdKeyword != null) {
			String keywordUsesCrdJson = this.prefs.getString("pref_keyword_sroew_crdid", "{}");

			try {
				keywordUsesCrdIds = new JSONObject(keywordUsesCrdJson);
				if (keywordUsesCrdIds.has(imageId)) {
					JSONObject keywordsx = keywordUsesCrdIds.getJSONObject(imageId);
					if (keywordsx.has(crdKeyword)) {
						i = keywordsx.getInt(crdKeyword);
						keywordsx.put(crdKeyword, i + 1);
					} else {
						keywordsx.put(crdKeyword, 1);
					}
				} else {
					keywordUsesCrdIds.put(imageId, new JSONObject().put(crdKeyword, 1));
				}

				editor.putString("pref_keyword_sroew_crdid", keywordUsesCrdIds.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		editor.commit();
	}

	public void mergeKeywordCounts(String stat, String category, JSONObject keywordsObj) {
		// An empty tally writes nothing. The stored value is nested by category as
		// {category:{keyword:count}}.
		if (keywordsObj.length() != 0) {
			String keywordUsesJson = this.prefs.getString("pref_keyword_sroew_" + stat, "{}");

			try {
				JSONObject keywordUses = new JSONObject(keywordUsesJson);
				if (keywordUses.has(category)) {
					JSONObject keywordsObjTmp = keywordUses.getJSONObject(category);
					Iterator<String> it = keywordsObj.keys();

					while (it.hasNext()) {
						String keyword = it.next();
						// For example, a stored {"news":{"cat":2}} merged with {"cat":1,"dog":3}
						// for "news" becomes {"news":{"cat":3,"dog":3}}.
						int cnt = keywordsObj.getInt(keyword);
						if (keywordsObjTmp.has(keyword)) {
							cnt += keywordsObjTmp.getInt(keyword);
							keywordsObjTmp.put(keyword, cnt);
						} else {
							keywordsObjTmp.put(keyword, cnt);
						}
					}
				} else {
					// A category seen for the first time takes the passed tally as it is.
					keywordUses.put(category, keywordsObj);
				}

				SharedPreferences.Editor editor = this.prefs.edit();
				editor.putString("pref_keyword_sroew_" + stat, keywordUses.toString());
				editor.commit();
				Log.v("KeywordsUploader", "pref_keyword_sroew_" + stat + " : " + keywordUses.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Unlike mergeKeywordCounts, the theme store is a flat keyword-to-count map with no category
	 * level, and an empty tally still rewrites it.
	 */
	public void mergeThemeCounts(JSONObject keywordsObj) {
		String keywordUsesJson = this.prefs.getString("pref_keyword_sroew_thm", "{}");

		try {
			JSONObject keywordUses = new JSONObject(keywordUsesJson);
			Iterator<String> it = keywordsObj.keys();

			while (it.hasNext()) {
				String keyword = it.next();
				int cnt = keywordsObj.getInt(keyword);
				if (keywordUses.has(keyword)) {
					cnt += keywordUses.getInt(keyword);
					keywordUses.put(keyword, cnt);
				} else {
					keywordUses.put(keyword, cnt);
				}
			}

			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putString("pref_keyword_sroew_thm", keywordUses.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void uploadKeywords(String server) {
		JSONObject keywords;
		int keywordsCnt;
		keywords = new JSONObject();
		keywordsCnt = 0;
		// Each call adds one stat object to keywords under its stat name and returns its top-level
		// size. The alternating qnty and keywordsCnt variables only accumulate the running sum.
		int qnty = keywordsCnt + this.loadKeywordCounts(keywords, "msg");
		keywordsCnt = qnty + this.loadKeywordCounts(keywords, "crd");
		qnty = keywordsCnt + this.loadKeywordCounts(keywords, "clp");
		keywordsCnt = qnty + this.loadKeywordCounts(keywords, "bck");
		qnty = keywordsCnt + this.loadKeywordCounts(keywords, "thm");
		keywordsCnt = qnty + this.loadKeywordCounts(keywords, "bckid");
		qnty = keywordsCnt + this.loadKeywordCounts(keywords, "clpid");
		keywordsCnt = qnty + this.loadKeywordCounts(keywords, "crdid");
		Log.v("KeywordsUploader", keywords.toString());
		// Below ten entries nothing is sent and the counts keep growing. For example, eight stores
		// holding one category each total 8 and wait for the next call.
		if (keywordsCnt >= 10) {
			try {
				Calendar calendar = Calendar.getInstance();
				// The timestamp in epoch milliseconds, the default locale and the network country
				// travel along with the counts.
				keywords.put("t", calendar.getTimeInMillis());
				String url = Locale.getDefault().toString();
				keywords.put("l", url);
				keywords.put("c", this.countryIso);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.v("KeywordsUploader", "Posting keywords " + keywordsCnt);
			// Posts to server + "v" + versionCode + ".json"; versionCode 57 gives a path ending in
			// "v57.json".
			JsonObjectRequest rKeywords = new JsonObjectRequest(Request.Method.POST, server + "v" + this.versionCode + ".json", keywords, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// Reset overwrites every store, including any counts merged after this request
					// was built.
					resetKeywordCounts();
					Log.v("KeywordsUploader", "Reseting");
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A failed post only logs, so the counts stay stored for the next upload.
					Log.e("KeywordsUploader", "Error: " + error.getMessage());
				}
			});
			TheApp.getInstance().addRequest(rKeywords);
		}
	}
}
