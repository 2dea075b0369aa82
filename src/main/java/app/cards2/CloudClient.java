/*
 * Wraps the app's Firebase Realtime Database and Storage handles, and the Volley request queue,
 * for card-related server calls. The constructor gathers device facts (Android ID, network
 * country, version code). When a user email is stored, it also starts an admin-level lookup and
 * stamps a usage record. Later methods reuse those facts when they write tokens and published
 * cards. Image generation and deletion work by writing a command map under Commands; generation
 * then reads its reply from a Response path keyed by the same millisecond time.
 */
package app.cards2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import bys.app.TheApp;

import callbacks.ArrayCallback;
import callbacks.ResultCallback;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import dates.MonthNames;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mapping.JsonMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import preferences.AppPreferences;
import res.StringIds;
import routing.ServerRouter;

public class CloudClient {

    private DatabaseReference database = null;
    private FirebaseStorage storage = null;

    private static String projectId = "your-project-id";
    private final String androidId;

    private static String baseUrl = "https://" + projectId + ".firebaseio.com/";
    /**
     * Filled once from the network country ISO code; postFcmToken turns an empty value into "-"
     * for good, and publishCard then writes that value too.
     */
    private String countryCode = "";
    private int versionCode;

    /**
     * Stays -1 until the Admins lookup answers, and keeps that value when the user has no admin
     * entry or no email is stored.
     */
    private int adminLevel = -1;


    public CloudClient(Context context) {
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        countryCode += tm.getNetworkCountryIso();

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Stays 0 if the package lookup fails.
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        database = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(StringIds.databaseUrl));
        storage = FirebaseStorage.getInstance(context.getString(StringIds.storageUrl));

        // Only a user with a stored email gets the admin lookup and the usage stamp.
        String email = TheApp.getPrefs().getString("pref_user_email", "");
        if(!email.isEmpty()) {
            loadAdminLevel(email);

            // t is the current time in milliseconds, v the app version code and p the device SDK
            // level; updateChildren sets just these three children and leaves the others under the
            // user's node.
            HashMap map = new HashMap();
            map.put("t", Calendar.getInstance().getTimeInMillis());
            map.put("v", versionCode);
            map.put("p", Build.VERSION.SDK_INT);
            database.child("UData").child(email).updateChildren(map);
        }
    }

    public void loadAdminLevel(String email) {

        DatabaseReference dbAdmins = database.child("Admins").child(email);
        dbAdmins.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                // Do nothing
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Firebase returns a JSON object node as a map and its numbers as Long, hence the
                // cast before narrowing to int.
                HashMap admin = (HashMap)snapshot.getValue();
                if(admin != null && admin.containsKey("level")) {
                    Long level = (Long) admin.get("level");
                    adminLevel = level.intValue();
                }
            }
        });

    }

    /**
     * Reads the router node once. When its "t" string differs from the value stored under
     * pref_router_timestamp (default "0"), it stores the new value, splits "i" on "-" into two
     * ints and lets ServerRouter.pickIndex choose an index. eventListener then gets a one-time
     * read of MediaServersV35/<index>. If "t" equals the stored value, eventListener is never
     * called.
     */
    public void watchMediaRouter(final ValueEventListener eventListener) {
        DatabaseReference fbServerRouter = database.child("MediaRouterV35");
        fbServerRouter.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                // Do nothing
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                HashMap hmData = (HashMap)snapshot.getValue();
                if(hmData != null) {
                    String gsTimestamp = (String) hmData.get("t");

                    AppPreferences prefs = TheApp.getPrefs();
                    String lastTimestamp = prefs.getString("pref_router_timestamp", "0");
                    if(lastTimestamp.compareTo(gsTimestamp) != 0) {
                        prefs.putString("pref_router_timestamp", gsTimestamp);

                        // For example, "i" = "3-7" gives pickIndex(3, 7), and an index of 2 sends
                        // the read to MediaServersV35/2.
                        String[] buckets = ((String) hmData.get("i")).split("-");
                        ServerRouter router = new ServerRouter();
                        int index = router.pickIndex(Integer.parseInt(buckets[0]), Integer.parseInt(buckets[1]));

                        Log.v("MobCon", "ServerRouterIndex " + index);

                        DatabaseReference fbMediaServers = database.child("MediaServersV35" + "/" + index);
                        fbMediaServers.addListenerForSingleValueEvent(eventListener);
                    }
                }
            }
        });
    }

    /**
     * Adds the user email as "id" to the caller's map, then writes {api:"delimage", param, time}
     * to the user's command slot. setValue replaces whatever command was there, including a
     * pending genimage.
     */
    public void deleteImage(HashMap param) {
        String email = TheApp.getPrefs().getString("pref_user_email", "");
        param.put("id", email);

        HashMap hmData = new HashMap();
        long time = Calendar.getInstance().getTimeInMillis();

        hmData.put("api", "delimage");
        hmData.put("param", param);
        hmData.put("time", time);

        database.child("Commands").child("CardjiAI").child(email).setValue(hmData);
    }

    /**
     * Writes a genimage command to the user's command slot. Once that write completes, it watches
     * Response/CardjiAI/<email>/<time>/resp, where time is the same millisecond value placed in
     * the command. The watcher is never removed, so the callback can fire again each time that
     * node changes.
     */
    public void generateImage(HashMap param, final ResultCallback callback) {
        final String email = TheApp.getPrefs().getString("pref_user_email", "");
        param.put("id", email);

        HashMap hmData = new HashMap();
        final long time = Calendar.getInstance().getTimeInMillis();

        hmData.put("api", "genimage");
        hmData.put("param", param);
        hmData.put("time", time);

        database.child("Commands").child("CardjiAI").child(email).setValue(hmData, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                // "" + time turns the long into the path segment; for example, time 123 gives
                // ".../123/resp".
                DatabaseReference dbStatus = database.child("Response").child("CardjiAI").child(email).child("" + time).child("resp");
                dbStatus.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError cancelError) {
                        callback.onError(cancelError.getMessage());
                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        Object value = snapshot.getValue();
                        // Until the server writes a reply the node is null and the event is
                        // ignored; only a map reply is acted on.
                        if (value != null && value instanceof HashMap) {
                            HashMap response = (HashMap) value;
                            Log.v("MobCon", response.toString());

                            if(response.containsKey("data")) {
                                String img = (String)response.get("data");
                                callback.onSuccess(img);
                            } else {
                                // A reply without "data" is reported as the server not responding.
                                callback.onError("AI Server is not responding. Try after sometime !!!");
                            }
                        }
                    }
                });
            }
        });
    }

    public int getAdminLevel() {
        return adminLevel;
    }

    public DatabaseReference getDatabase() {
        return database;
    }

    public FirebaseStorage getStorage() {
        return storage;
    }

    /**
     * GETs the saved-card list for a user and save type; for example, userid "u1" and type "fav"
     * append "getSavedCardsList/?userid=u1&savetype=fav" to the configured server URL. The
     * callback gets the JSON array, and on a network error it is not called at all.
     */
    public void fetchSavedCards(String strUserId, String strType, final ArrayCallback callback) {
        String apiUrl = TheApp.getInstance().getString(StringIds.cards_server_url) + "getSavedCardsList/?userid=" + strUserId + "&savetype=" + strType;

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, apiUrl, null,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    callback.onResult(response);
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

    /**
     * Stores the push token with the time, locale, country and version code, plus the display name
     * when one is set. Users with a stored email are keyed by email under AccountWiseFCMT, others
     * by Android ID under FCMTokens. updateChildren replaces only that one key, so other users'
     * entries are left alone.
     */
    public void postFcmToken(String strToken) {
        AppPreferences prefs = TheApp.getPrefs();
        String userId = prefs.getString("pref_user_email", "");
        String strDispName = prefs.getString("pref_user_name", "");
        String userLoc = Locale.getDefault().toString();
        // An empty locale or country becomes "-", so those children are always written with a
        // non-empty value.
        if(userLoc.isEmpty()) {
            userLoc = "-";
        }

        if(countryCode.isEmpty()) {
            countryCode = "-";
        }

        Map<String, Object> userTokenMap = new HashMap();
        Map<String, Object> userTokenInfo = new HashMap<>();

        long timestamp = Calendar.getInstance().getTimeInMillis();
        userTokenInfo.put("t", timestamp);

        userTokenInfo.put("o", strToken);
        userTokenInfo.put("l", userLoc);
        userTokenInfo.put("c", countryCode);
        userTokenInfo.put("v", versionCode);

        if(!strDispName.isEmpty()) {
            userTokenInfo.put("n", strDispName);
        }

        DatabaseReference fbTokenRoot = null;
        if(userId != null && !userId.isEmpty()) {
            fbTokenRoot = database.child("AccountWiseFCMT");
            userTokenMap.put(userId, userTokenInfo);
            Log.v("MobCon", "hmGCMTokenPost");
        } else {
            fbTokenRoot = database.child("FCMTokens");
            userTokenMap.put(androidId, userTokenInfo);
        }

        fbTokenRoot.updateChildren(userTokenMap);
    }

    /**
     * Files the card under PublicCards/<month name><year>, using Calendar's zero-based month as
     * the index into MonthNames.names; for example, month 0 takes names[0]. push() creates a new
     * unique child, so repeated calls add entries instead of overwriting.
     */
    public void publishCard(String strUserId, JSONObject joCardInfo) {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        String key = MonthNames.names[month] + year;

        try {
            // Adds the user id as "l" and the country as "c" to the caller's own object, so the
            // caller sees both keys afterwards.
            joCardInfo.put("l", strUserId);
            joCardInfo.put("c", countryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonMapper mapper = new JsonMapper();
        // Round-trips through a JSON string to get a plain map that the database client can store.
        HashMap hmData = (HashMap) mapper.parse(joCardInfo.toString(), HashMap.class);
        database.child("PublicCards").child(key).push().setValue(hmData);
    }
}
