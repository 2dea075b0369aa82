/*
 * Lets the user pick a color and keywords, asks the data store for a generated background image,
 * shows it, and passes it to a card editor. The generate button runs generateImage. When no email
 * is stored, it launches Google sign-in instead, and that result returns through resultLauncher to
 * onSignInActivityResult and handleSignInResult, which stores the email and calls generateImage
 * again. Each successful generation pushes the previously shown URL into imageUrls, which
 * saveGeneratedUrls hands to the data store's deleteImage on save and in onDestroy. The static
 * TheApp.generateCount, shared across screens, decides when an interstitial ad replaces a
 * generation.
 */
package bys.activities;

import callbacks.ResultCallback;
import preferences.AppPreferences;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import bys.app.TheApp;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIGenerateActivity extends AppCompatActivity
{
    AppCompatEditText keywordsField;
    ImageView imageView;
    /**
     * Shared singleton loader; each generated URL is displayed into imageView through it, and its
     * callbacks close the progress dialog.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private GridView colorGrid;
    private Button colorButton;
    private Button generateButton;
    private Button saveButton;
    /**
     * URLs of generated images that were replaced by a newer one without being saved; they are
     * collected so saveGeneratedUrls can pass them to deleteImage in one batch.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();

    /**
     * A LinkedHashMap keeps insertion order, so the keySet and values arrays built in onCreate
     * line up index by index and the grid shows colors in this listing order. Values are hex
     * strings in the form Color.parseColor accepts.
     */
    private final LinkedHashMap<String, String> colorMap = new LinkedHashMap<String, String>() {{
        put("Alice Blue", "#F0F8FF");
        put("Antique White", "#FAEBD7");
        put("Aqua", "#00FFFF");
        put("Aquamarine", "#7FFFD4");
        put("Azure", "#F0FFFF");
        put("Beige", "#F5F5DC");
        put("Bisque", "#FFE4C4");
        put("Black", "#000000");
        put("Blanched Almond", "#FFEBCD");
        put("Blue", "#0000FF");
        put("Blue Violet", "#8A2BE2");
        put("Brown", "#A52A2A");
        put("Burly Wood", "#DEB887");
        put("Cadet Blue", "#5F9EA0");
        put("Chartreuse", "#7FFF00");
        put("Chocolate", "#D2691E");
        put("Coral", "#FF7F50");
        put("Cornflower Blue", "#6495ED");
        put("Cornsilk", "#FFF8DC");
        put("Crimson", "#DC143C");
        put("Cyan", "#00FFFF");
        put("Dark Blue", "#00008B");
        put("Dark Cyan", "#008B8B");
        put("Dark Golden Rod", "#B8860B");
        put("Dark Gray", "#A9A9A9");
        put("Dark Green", "#006400");
        put("Dark Khaki", "#BDB76B");
        put("Dark Magenta", "#8B008B");
        put("Dark Olive Green", "#556B2F");
        put("Dark Orange", "#FF8C00");
        put("Dark Orchid", "#9932CC");
        put("Dark Red", "#8B0000");
        put("Dark Salmon", "#E9967A");
        put("Dark Sea Green", "#8FBC8F");
        put("Dark Slate Blue", "#483D8B");
        put("Dark Slate Gray", "#2F4F4F");
        put("Dark Turquoise", "#00CED1");
        put("Dark Violet", "#9400D3");
        put("Deep Pink", "#FF1493");
        put("Deep Sky Blue", "#00BFFF");
        put("Dim Gray", "#696969");
        put("Dodger Blue", "#1E90FF");
        put("Fire Brick", "#B22222");
        put("Floral White", "#FFFAF0");
        put("Forest Green", "#228B22");
        put("Fuchsia", "#FF00FF");
        put("Gainsboro", "#DCDCDC");
        put("Ghost White", "#F8F8FF");
        put("Gold", "#FFD700");
        put("Golden Rod", "#DAA520");
        put("Gray", "#808080");
        put("Green", "#008000");
        put("Green Yellow", "#ADFF2F");
        put("Honey Dew", "#F0FFF0");
        put("Hot Pink", "#FF69B4");
        put("Indian Red", "#CD5C5C");
        put("Indigo", "#4B0082");
        put("Ivory", "#FFFFF0");
        put("Khaki", "#F0E68C");
        put("Lavender", "#E6E6FA");
        put("Lavender Blush", "#FFF0F5");
        put("Lawn Green", "#7CFC00");
        put("Lemon Chiffon", "#FFFACD");
        put("Light Blue", "#ADD8E6");
        put("Light Coral", "#F08080");
        put("Light Cyan", "#E0FFFF");
        put("Light Golden Rod Yellow", "#FAFAD2");
        put("Light Gray", "#D3D3D3");
        put("Light Green", "#90EE90");
        put("Light Pink", "#FFB6C1");
        put("Light Salmon", "#FFA07A");
        put("Light SeaGreen", "#20B2AA");
        put("Light SkyBlue", "#87CEFA");
        put("Light Slate Gray", "#778899");
        put("Light Steel Blue", "#B0C4DE");
        put("Light Yellow", "#FFFFE0");
        put("Lime", "#00FF00");
        put("Lime Green", "#32CD32");
        put("Linen", "#FAF0E6");
        put("Magenta", "#FF00FF");
        put("Maroon", "#800000");
        put("Medium Aqua Marine", "#66CDAA");
        put("Medium Blue", "#0000CD");
        put("Medium Orchid", "#BA55D3");
        put("Medium Purple", "#9370DB");
        put("Medium Sea Green", "#3CB371");
        put("Medium Slate Blue", "#7B68EE");
        put("Medium Spring Green", "#00FA9A");
        put("Medium Turquoise", "#48D1CC");
        put("Medium Violet Red", "#C71585");
        put("Midnight Blue", "#191970");
        put("Mint Cream", "#F5FFFA");
        put("Misty Rose", "#FFE4E1");
        put("Moccasin", "#FFE4B5");
        put("Navajo White", "#FFDEAD");
        put("Navy", "#000080");
        put("Old Lace", "#FDF5E6");
        put("Olive", "#808000");
        put("Olive Drab", "#6B8E23");
        put("Orange", "#FFA500");
        put("Orange Red", "#FF4500");
        put("Orchid", "#DA70D6");
        put("Pale Golden Rod", "#EEE8AA");
        put("Pale Green", "#98FB98");
        put("Pale Turquoise", "#AFEEEE");
        put("Pale Violet Red", "#DB7093");
        put("Papaya Whip", "#FFEFD5");
        put("Peach Puff", "#FFDAB9");
        put("Peru", "#CD853F");
        put("Pink", "#FFC0CB");
        put("Plum", "#DDA0DD");
        put("Powder Blue", "#B0E0E6");
        put("Purple", "#800080");
        put("Rebecca Purple", "#663399");
        put("Red", "#FF0000");
        put("Rosy Brown", "#BC8F8F");
        put("Royal Blue", "#4169E1");
        put("Saddle Brown", "#8B4513");
        put("Salmon", "#FA8072");
        put("Sandy Brown", "#F4A460");
        put("SeaGreen", "#2E8B57");
        put("SeaShell", "#FFF5EE");
        put("Sienna", "#A0522D");
        put("Silver", "#C0C0C0");
        put("SkyBlue", "#87CEEB");
        put("SlateBlue", "#6A5ACD");
        put("SlateGray", "#708090");
        put("Snow", "#FFFAFA");
        put("Spring Green", "#00FF7F");
        put("Steel Blue", "#4682B4");
        put("Tan", "#D2B48C");
        put("Teal", "#008080");
        put("Thistle", "#D8BFD8");
        put("Tomato", "#FF6347");
        put("Turquoise", "#40E0D0");
        put("Violet", "#EE82EE");
        put("Wheat", "#F5DEB3");
        put("White", "#FFFFFF");
        put("White Smoke", "#F5F5F5");
        put("Yellow", "#FFFF00");
        put("Yellow Green", "#9ACD32");
    }};

    //PRIVATE VARIABLES
    private String selectedColorName = "";
    /**
     * ARGB int used as the font color of the card's text box; the default is opaque black, and a
     * grid pick replaces it with the parsed hex.
     */
    private int selectedColor = 0xff000000;
    /**
     * Comes from the extra_image_category extra; it is sent as the "category" request parameter
     * and as card_theme_id when saving.
     */
    private String category = "";

    /**
     * URL of the image currently shown. It is null before the first success and after a save.
     */
    private String backgroundUrl;

    /**
     * Holds an ad between onAdLoaded and the moment it is shown; a failed load or a shown ad sets
     * it back to null.
     */
    private InterstitialAd interstitialAd;
    private InterstitialAdLoadCallback adLoadCallback;

    /**
     * Built once in onCreate and reused for every later interstitial load.
     */
    private AdRequest adRequest = null;

    /**
     * An empty value means not signed in. It is read from prefs in onCreate and, after sign-in,
     * holds the account email with the gmail suffix and all dots removed.
     */
    private String email = "";

    private AppPreferences prefs;

    /**
     * Stays null when Play services are unavailable; generateImage checks for this before starting
     * sign-in.
     */
    private GoogleApiClient signInClient;

    private Intent pendingIntent;

    /**
     * Registered in onCreate, because registerForActivityResult has to be called before the
     * activity is started.
     */
    private ActivityResultLauncher resultLauncher;

    /**
     * "p" means portrait; applyOrientation treats any other value as landscape, and save maps it
     * to card orientation 1 or 2.
     */
    private String orientation = "p";

    /**
     * Null whenever no dialog is on screen; showProgressDialog and hideProgressDialog keep it in
     * that state.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Passes the batch of replaced URLs to the data store's deleteImage under the key "urls", then
     * clears the list so the same URLs are not sent again; it does nothing when the list is empty.
     */
    private void saveGeneratedUrls()
    {
        if(imageUrls.size() > 0)
        {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("urls", imageUrls);
            TheApp.getDataStore().deleteImage(params);
            imageUrls.clear();
        }
    }

    private void generateImage()
    {
        // A missing email diverts this call into sign-in and returns; handleSignInResult calls
        // generateImage again after a successful sign-in, which completes the original click.
        if(email.isEmpty())
        {
            // Without Play services onCreate built no sign-in client, so sign-in cannot start.
            if(signInClient == null)
            {
                Toast.makeText(this, getString(StringIds.sign_in_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            pendingIntent = Auth.GoogleSignInApi.getSignInIntent(signInClient);
            resultLauncher.launch(pendingIntent);
            return;
        }

        // Show the loaded interstitial once enough images have been generated
        if(TheApp.generateCount > 9 && interstitialAd != null)
        {
            interstitialAd.show(this);
            TheApp.generateCount = 0;
        }
        else
        {
            // Reloads the ad when the count is 1. After a reset to 0, the next success raises the
            // count to 1, and the following click starts the load, so the next ad is ready well
            // before the count passes 9.
            if(TheApp.generateCount == 1)
                InterstitialAd.load(this, getString(StringIds.ad_unit_id), adRequest, adLoadCallback);

            // The request carries category, color name, an always-empty type, the trimmed keywords
            // and the orientation letter.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("category", category);
            params.put("color", selectedColorName);
            params.put("type", "");
            params.put("keywords", keywordsField.getText().toString().trim());
            params.put("orientation", orientation);
            // The dialog is not cancelable; onError or one of the image loader callbacks below
            // closes it.
            showProgressDialog();
            TheApp.getDataStore().generateImage(params, new ResultCallback() {
                @Override
                public void onError(String err)
                {
                    hideProgressDialog();
                    Toast.makeText(AIGenerateActivity.this, err, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(String imageUrl)
                {
                    Log.v("AIGenerateActivity", "Image Url " + imageUrl);
                    // Records the previous image only once a new one replaces it, so a failed
                    // request leaves the shown image out of the batch and no URL is queued twice.
                    if(backgroundUrl != null)
                        imageUrls.add(backgroundUrl);
                    backgroundUrl = imageUrl;
                    // The count rises once per successful generation, whether or not the image
                    // then loads into the view.
                    TheApp.generateCount++;
                    imageLoader.displayImage(imageUrl, imageView, new ImageLoadingListener() {
                        // Every loader callback except onLoadingStarted closes the dialog; only
                        // onLoadingComplete also enables saving.
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason reason) {
                            hideProgressDialog();
                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bmp) {
                            saveButton.setEnabled(true);
                            hideProgressDialog();
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            hideProgressDialog();
                        }
                    });
                }
            });
        }
    }

    private void handleSignInResult(GoogleSignInResult result)
    {
        // A null result and a failed result both end in the failure toast; no retry is attempted.
        if (result != null && result.isSuccess())
        {
            // Signed in successfully
            GoogleSignInAccount acc = result.getSignInAccount();
            if (acc != null)
            {
                String user_name = acc.getDisplayName();
                email = acc.getEmail();

                // A gmail address is reduced to its local part without dots; other addresses lose
                // only their dots. The stripped form is what gets saved and checked as the
                // signed-in marker.
                email = email.replace("@gmail.com", "");
                email = email.replace(".", "");
                prefs.putString("pref_user_name", user_name);
                prefs.putString("pref_user_email", email);

                // Resumes the generation that was interrupted by sign-in, now that email is
                // non-empty.
                generateImage();
            }
        }
        else
        {
            // Signed in failed
            Log.v("AIGenerateActivity", "Sign in reuslt " + result);
            Toast.makeText(AIGenerateActivity.this, getString(StringIds.sign_in_failed), Toast.LENGTH_SHORT).show();
        }
    }

    private void onSignInActivityResult(ActivityResult result)
    {
        // A cancelled or otherwise non-OK sign-in is ignored here with no toast, and no image is
        // generated.
        if (result.getResultCode() == RESULT_OK)
        {
            Intent intent = result.getData();
            GoogleSignInResult res = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            handleSignInResult(res);
        }
    }

    private void applyOrientation(String orient)
    {
        // compareTo returning 0 means the string equals "p"; every other value, such as "l",
        // selects landscape.
        if(orient.compareTo("p") == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Can be called more than once; after the first dismiss the field is null, so later calls only
     * log.
     */
    public void hideProgressDialog()
    {
        Log.v("AIGenerateActivity", "hideProgressDialog " + progressDialog);
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showProgressDialog()
    {
        // The null check stops repeated clicks from stacking dialogs, so one hide always closes
        // whatever is showing.
        if(progressDialog == null)
        {
            progressDialog = ProgressDialog.show(this, getString(StringIds.progress_title), getString(StringIds.progress_message), true);
            progressDialog.setCancelable(false);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open color grid and only leaves the screen when the grid is already
        // hidden.
        if(colorGrid.getVisibility() == View.VISIBLE)
        {
            colorGrid.setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_ai_generate);

        colorButton = findViewById(ViewIds.color_button);
        generateButton = findViewById(ViewIds.generate_button);
        saveButton = findViewById(ViewIds.save_button);
        imageView = findViewById(ViewIds.image_view);
        keywordsField = findViewById(ViewIds.keywords_field);
        colorGrid = findViewById(ViewIds.color_grid);

        final String[] colorNames = colorMap.keySet().toArray(new String[0]);
        final String[] colorHexes = colorMap.values().toArray(new String[0]);

        Intent intent = getIntent();
        setTitle(StringIds.ai_generate_title);
        if(intent.hasExtra("extra_image_category"))
            category = intent.getStringExtra("extra_image_category");

        // The orientation is applied only when the extra is present; otherwise the field keeps "p"
        // and the screen orientation is left unchanged.
        if(intent.hasExtra("extra_image_orientation"))
        {
            orientation = intent.getStringExtra("extra_image_orientation");
            applyOrientation(orientation);
        }

        // The same request and callback serve the initial load here and the reload in
        // generateImage.
        adRequest = new AdRequest.Builder().build();
        adLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd loadedAd)
            {
                AIGenerateActivity.this.interstitialAd = loadedAd;
                AIGenerateActivity.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent()
                    {
                        Log.d("TAG", "The ad was dismissed.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError)
                    {
                        Log.d("TAG", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent()
                    {
                        // Clearing the reference once the ad is shown keeps generateImage from
                        // showing the same ad twice; until the reload at count 1 finishes, clicks
                        // fall through to generation.
                        AIGenerateActivity.this.interstitialAd = null;
                        Log.d("TAG", "The ad was shown.");
                    }
                });

                Log.i("AIGenerateActivity", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError)
            {
                Log.i("AIGenerateActivity", loadAdError.getMessage());
                // A failed load leaves no ad, so the check in generateImage keeps generating past
                // a count of 9.
                AIGenerateActivity.this.interstitialAd = null;
            }
        };
        InterstitialAd.load(this, getString(StringIds.ad_unit_id), adRequest, adLoadCallback);

        // Forwards the sign-in activity's result to onSignInActivityResult.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> onSignInActivityResult(result));

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(this);
        // Without Play services an error dialog is shown with request code 10, and signInClient
        // stays null, so a later generate without a stored email shows the sign-in failure toast.
        if (resultCode != ConnectionResult.SUCCESS)
            availability.getErrorDialog(this, resultCode, 10).show();
        else
        {
            // Configure Google Sign in
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestProfile()
                    .requestEmail()
                    .build();

            signInClient = new GoogleApiClient.Builder(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        prefs = TheApp.getPrefs();
        // A previously stored email skips sign-in entirely on this visit.
        email = prefs.getString("pref_user_email", "");

        ColorAdapter adapter = new ColorAdapter(this, colorNames, colorHexes);
        colorGrid.setAdapter(adapter);

        int colorCount = colorMap.size();
        Log.v("AIGenerateActivity", "Color count " + colorCount);

        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes the parallel name and hex arrays built from colorMap.
                selectedColorName = colorNames[position];
                selectedColor = Color.parseColor(colorHexes[position]);
                colorGrid.setVisibility(View.GONE);
                colorButton.setBackgroundColor(selectedColor);
            }
        });

        // Starts from a random list color, so a generation without a grid pick still sends a color
        // name and the button shows that color.
        int colorIndex = (new Random()).nextInt(colorCount - 1);
        colorButton.setBackgroundColor(Color.parseColor(colorHexes[colorIndex]));
        selectedColorName = colorNames[colorIndex];
        colorButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button toggles the grid between shown and hidden; a grid pick or the back
                // key also hides it.
                if(colorGrid.getVisibility() == View.GONE)
                    colorGrid.setVisibility(View.VISIBLE);
                else
                    colorGrid.setVisibility(View.GONE);
            }
        });

        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateImage();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Flushes the URLs that were generated and discarded before leaving for the card
                // editor.
                saveGeneratedUrls();

                // Maps the orientation letter to the card's numeric form: "p" becomes 1 and
                // anything else becomes 2.
                int savedOrientation = Objects.equals(orientation, "p") ? 1 : 2;
                Intent intent = new Intent(AIGenerateActivity.this, BradeTraSliderActivity.class);
                intent.putExtra("opened_from", 6);
                intent.putExtra("card_theme_id", category);
                intent.putExtra("card_orientation", savedOrientation);
                intent.putExtra("card_bck_url", backgroundUrl);

                //Card ids
                intent.putExtra("cards_ids", "[\"0000\"]");

                //Generate card prat
                JSONObject cardsObject = new JSONObject();
                // Builds one card whose text box covers the middle half of the card: a quarter
                // inset from the left and top, half the width and half the height. It uses the
                // chosen font color and the default text.
                JSONObject card = new JSONObject();
                JSONObject textObject = new JSONObject();
                JSONArray textsArray = new JSONArray();
                try
                {
                    textObject.put("percHeight", 0.5);
                    textObject.put("percWidth", 0.5);
                    textObject.put("percLeft", 0.25);
                    textObject.put("percTop", 0.25);
                    textObject.put("intFontColor", selectedColor);
                    textObject.put("strMessageText", getString(StringIds.default_card_text));
                    textsArray.put(0, textObject);
                    card.put("FancyTexts", textsArray);
                    card.put("Orientation", savedOrientation);
                    card.put("bckimageurl", backgroundUrl);
                    cardsObject.put("0000", card);
                }
                catch (JSONException e)
                {
                    // org.json's put throws only for a null name or a non-finite number, and these
                    // literal keys and values rule both out.
                    throw new RuntimeException(e);
                }

                // The card JSON travels through the static TheApp.cardsData rather than the
                // intent; the cards_data extra set to true marks that it is there.
                TheApp.cardsData = cardsObject;
                intent.putExtra("cards_data", true);
                startActivity(intent);
                // Clearing the URL keeps the saved image out of the batch that the next
                // generated image or onDestroy sends for deletion; the card now uses it.
                backgroundUrl = null;
            }
        });
    }

    /**
     * Backs the color grid with parallel name and hex arrays; both must have the same length,
     * since getCount uses names and getView indexes both arrays.
     */
    public class ColorAdapter extends BaseAdapter
    {
        private final Context context;
        private final String[] names;
        private final String[] hexCodes;

        public ColorAdapter(Context context, String[] names, String[] hexCodes)
        {
            this.context = context;
            this.names = names;
            this.hexCodes = hexCodes;
        }

        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the hex string rather than the name; the click listener reads the arrays
            // directly, so nothing above uses this.
            return hexCodes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView view;
            // Reuses a recycled TextView when the grid offers one. New cells get a fixed 300 by
            // 200 size in pixels and extra left padding.
            if (convertView == null)
            {
                view = new TextView(context);
                view.setLayoutParams(new ViewGroup.LayoutParams(300, 200));
                view.setPadding(24, 8, 8, 8);
            }
            else
                view = (TextView) convertView;

            // Each bind re-parses the hex, colors the cell and shows the name and hex on two
            // lines.
            view.setBackgroundColor(Color.parseColor(hexCodes[position]));
            view.setText(names[position] + "\n" + hexCodes[position]);
            return view;
        }
    }

    @Override
    public void onDestroy()
    {
        // Dismissing the dialog first keeps an open dialog from outliving the activity window.
        hideProgressDialog();
        // The image still shown, unless it was just saved, joins the batch so that closing the
        // screen hands it to deleteImage along with the earlier replaced ones.
        if(backgroundUrl != null && !backgroundUrl.isEmpty())
            imageUrls.add(backgroundUrl);
        saveGeneratedUrls();
        super.onDestroy();
    }
}
