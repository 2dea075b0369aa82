/*
 * Application subclass that holds static shared helpers for the whole app: preferences, card data
 * source, cloud client, text styler and a Volley request queue. onCreate records the base context
 * and creates the preferences, styler and cloud client at once, while the card data source and
 * request queue are created on first use from that context. It also sets default image loader
 * options for caching.
 */
package bys.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.StrictMode;

import androidx.multidex.MultiDex;

import app.cards.CardDataSource;
import app.cards2.CloudClient;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

import org.json.JSONObject;

import preferences.AppPreferences;

import textstyle.TextStyler;

// The one application instance; maintain network requests in a queue
// and hold the shared helpers.
public class TheApp extends Application {
    private static RequestQueue networkClient;
    public static int generateCount;
    private static CardDataSource cardDataSource;
    private static CloudClient dataStore;
    private static TheApp instance;
    private static AppPreferences prefs;
    private static TextStyler syncManager;
    private static Context baseContext;

    public static JSONObject cardsData;

    public static final String TAG = "TheApp";
    /**
     * A raw map shared across the app; these getters do not synchronize access to it.
     */
    public static HashMap cardInfoCache = new HashMap();

    public static synchronized AppPreferences getPrefs() {
        if (prefs == null) {
            // The lazy getters build from baseContext, which is set in onCreate, so they must not
            // run before that.
            prefs = new AppPreferences(baseContext);
        }

        return prefs;
    }

    public static synchronized CloudClient getDataStore() {
        return dataStore;
    }

    public static synchronized CardDataSource getCardDataSource() {
        if (cardDataSource == null) {
            cardDataSource = new CardDataSource(baseContext);
        }

        return cardDataSource;
    }

    public static synchronized RequestQueue getRequestQueue() {
        if (networkClient == null) {
            // The keep-alive property is set before the queue is created, so connections are not
            // reused.
            System.setProperty("http.keepAlive", "false");
            networkClient = Volley.newRequestQueue(baseContext);
        }

        return networkClient;
    }

    public static synchronized TheApp getInstance() {
        return instance;
    }

    /**
     * Returns the same object as getDataStore.
     */
    public static synchronized CloudClient getAdminTool() {
        return dataStore;
    }

    public static synchronized TextStyler getTextStyler() {
        return syncManager;
    }

    public void addRequest(Request<?> req) {
        // Tagging every request with TAG lets Volley cancel them together.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before any class from a secondary dex file loads.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Replace the VM policy with an empty one, which turns its checks off
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // With no VM checks, the file URIs that ShareActivity sends on releases below Q are not
        // blocked.
        StrictMode.setVmPolicy(builder.build());

        // baseContext is set first because the helpers created next are built from it.
        baseContext = getBaseContext();
        prefs = new AppPreferences(baseContext);
        syncManager = new TextStyler(baseContext);
        dataStore = new CloudClient(baseContext);
        // Full-colour bitmaps cached in memory and on disk become the default for every image
        // load.
        DisplayImageOptions options = new
                DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options).build();
        ImageLoader.getInstance().init(config);
        // Set last, so getInstance returns null until onCreate has finished.
        instance = this;
    }
}
