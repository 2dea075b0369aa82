/*
 * Signs the user in with Google, keeps a reduced form of their account id in preferences, and
 * shows that user's saved cards of one type in the list fragment. onCreate reads the card type and
 * category from the launching intent; a stored id leads straight to the list, while an empty one
 * starts sign-in, whose result comes back through onActivityResult into handleSignInResult. The
 * first time a type and user pair is seen, startDownload asks the card data source to sync, and
 * downloadListener reports progress through snackbars placed in snackbarHost. The snackbar field
 * and the two download counters are shared between startDownload and those callbacks.
 */
package bys.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import bys.app.TheApp;
import bys.fragments.CardListFragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.material.snackbar.Snackbar;

import dialogs.DialogHelper;

import callbacks.CardIdCallback;

import preferences.AppPreferences;

import res.LayoutIds;
import res.MenuIds;
import res.StringIds;
import res.ViewIds;

/*
Initialize Google sign-in, load the card list fragment, download saved cards from the cloud,
set up ads, and handle searching and menus.
*/
public class SavedCardListActivity extends AppCompatActivity {
    // Sign-in parameters
    private GoogleApiClient signInClient;
    private AppPreferences prefs;
    private CardListFragment cardListFragment = null;
    private String category = null;
    /**
     * Card type 1 selects the sync, title and download flag for one family of cards; every other
     * value selects the other family.
     */
    private int cardType;
    /**
     * The snackbar on screen now; each progress step replaces it with a new one, and onFailed
     * dismisses whichever one is current.
     */
    Snackbar snackbar;
    /**
     * Every change to the search text filters the fragment's list at once; returning false from
     * both methods leaves the SearchView's own handling in place.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            cardListFragment.setSearchQuery(newText);
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

    };
    private LinearLayout snackbarHost;
    /**
     * The sync calls onCount once with the total, then onLoaded or onFailed for each card, and
     * these calls update the shared counters.
     */
    private CardIdCallback downloadListener = new CardIdCallback() {

        @Override
        public void onCount(int totalItems) {
            downloadTotal = totalItems;
            // The count starts at 1, so it numbers the card now arriving. With 3 cards the
            // snackbar shows "1 of 3", the first load makes it "2 of 3", the second "3 of 3", and
            // the third pushes the count to 4, which is past the total and shows the completion
            // message.
            downloadedCount = 1;
            String userId = prefs.getString("pref_user_email", "");
            // The download is marked done for this type and stored user id as soon as the total
            // arrives, before any card loads, so onCreate and handleSignInResult will not start it
            // again even if it stops part way.
            prefs.putString("pref_saved_cards_downloaded" + cardType + userId, "y");
            if (totalItems == 0) {
                // With nothing to fetch, a timed message is shown instead of a progress bar that
                // would never be replaced.
                snackbar = Snackbar.make(snackbarHost, getString(StringIds.no_cards_to_download), Snackbar.LENGTH_LONG);
            } else {
                snackbar = Snackbar.make(snackbarHost, "Downloading " + downloadedCount + " of " + downloadTotal,
                        Snackbar.LENGTH_INDEFINITE);
            }
            snackbar.show();
        }

        @Override
        public void onLoaded(String cardCode) {
            downloadedCount++;

            if (downloadedCount <= downloadTotal) {
                snackbar = Snackbar.make(snackbarHost, "Downloading " + downloadedCount + " of " + downloadTotal,
                        Snackbar.LENGTH_INDEFINITE);
                snackbar.show();
            } else {
                snackbar = Snackbar.make(snackbarHost, getString(StringIds.download_complete), Snackbar.LENGTH_LONG);
                snackbar.show();
            }
            // Refresh view
            if (cardListFragment != null) {
                // The list is reloaded after every card, so cards show up as they arrive.
                cardListFragment.refreshList();
            }
        }

        @Override
        public void onFailed(String cardCode) {
            // A failure before the last card leaves the previous progress snackbar showing, with
            // its older count.
            downloadedCount++;
            // The last item failing ends the download, so its progress snackbar goes.
            if (downloadedCount > downloadTotal) {
                snackbar.dismiss();
            }
        }
    };
    /**
     * Both counters are written only by startDownload and downloadListener.
     */
    int downloadedCount = 0;
    int downloadTotal = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_saved_card_list);
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        // Every snackbar in this activity is placed in this layout.
        snackbarHost = (LinearLayout) findViewById(ViewIds.content_layout);
        setSupportActionBar(toolbar);

        prefs = TheApp.getPrefs();

        // Create GoogleApiClient with access to the Google sign-in API
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // When Play services are missing, an error dialog is shown and signInClient stays null;
        // startSignIn and onDestroy check for that.
        int code = availability.isGooglePlayServicesAvailable(SavedCardListActivity.this);
        if (code != ConnectionResult.SUCCESS) {
            availability.getErrorDialog(SavedCardListActivity.this, code, 10).show();
        } else {
            // Profile and email are requested because handleSignInResult reads the display name
            // and the email.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestProfile()
                    .requestEmail()
                    .build();

            signInClient = new GoogleApiClient.Builder(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            signInClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                @Override
                public void onConnected(Bundle bundle) {
                    if (signInClient.isConnected()) {
                        // Signing out first means a new sign-in always starts with no account
                        // selected; the sign-in screen is launched only if sign-out succeeds, and
                        // its result comes back under request code 5264, which onActivityResult
                        // checks.
                        Auth.GoogleSignInApi.signOut(signInClient).setResultCallback(
                                new ResultCallback() {
                                    @Override
                                    public void onResult(Result result) {
                                        Status status = (Status) result;
                                        handleStatus(status);
                                    }

                                    public void handleStatus(Status status) {
                                        if (status.isSuccess()) {
                                            Intent intent = Auth.GoogleSignInApi.getSignInIntent(signInClient);
                                            startActivityForResult(intent, 5264);
                                        }
                                    }
                                }
                        );
                    }
                }

                @Override
                public void onConnectionSuspended(int i) {
                }
            });
        }

        // The fragment comes from the layout through the platform fragment manager, so it exists
        // once setContentView has run.
        cardListFragment = (CardListFragment) getFragmentManager().findFragmentById(ViewIds.card_list_fragment);

        Intent intent = getIntent();
        // With no type extra, type 1 is used; with no category extra, category stays null.
        cardType = 1;
        if (intent.hasExtra("ExtraType")) {
            cardType = intent.getIntExtra("ExtraType", 1);
        }

        if (intent.hasExtra("ExtraCategory")) {
            category = intent.getStringExtra("ExtraCategory");
        }

        // Setup Admob banner
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdView mAdView = (AdView) findViewById(ViewIds.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // An empty stored id means no one has signed in yet, so the list source is set only after
        // sign-in succeeds.
        String userId = prefs.getString("pref_user_email", "");

        if (userId.isEmpty())
            startSignIn();
        else {
            updateTitle(userId);
            cardListFragment.setSource(cardType, category);
            String prefStr = prefs.getString("pref_saved_cards_downloaded" + cardType + userId, "");
            if (prefStr.isEmpty()) {
                startDownload();
            }
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // On failure or cancellation the stored id, the list and the title are left as they were.
        if (result == null || !result.isSuccess()) {
            Log.v("SavedCardListActivity", "Sign in reuslt " + result);
            Toast.makeText(this, getString(StringIds.sign_in_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        // Sign in successful, show account info.
        GoogleSignInAccount acct = result.getSignInAccount();
        if (acct == null)
            return;

        String userName = acct.getDisplayName();
        String userId = acct.getEmail();
        // The "@gmail.com" suffix is removed and then every dot, so an address on another domain
        // keeps its "@" but loses the dots in both parts.
        userId = userId.replace("@gmail.com", "").replace(".", "");

        // Store signed in info
        prefs.putString("pref_user_name", userName);
        // The reduced id is stored under the email key; the title and the download flag key use
        // this reduced form.
        prefs.putString("pref_user_email", userId);

        // Admin level and user preferences are loaded for the new id before the list source is
        // set.
        TheApp.getAdminTool().loadAdminLevel(userId);
        TheApp.getCardDataSource().loadUserPrefs(userId);

        // Check if cards have been downloaded.
        String prefStr = prefs.getString("pref_saved_cards_downloaded" + cardType + userId, "");
        if (prefStr.isEmpty()) {
            startDownload();
        }

        cardListFragment.setSource(cardType, category);
        // Update title
        updateTitle(userId);
    }

    private void startDownload() {
        // onCount sets the count to 1 anyway; the reset matters for callbacks that arrive before
        // it.
        downloadedCount = 0;
        // This indefinite snackbar stays until onCount replaces it.
        snackbar = Snackbar.make(snackbarHost, StringIds.downloading_cards, Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        if (cardType == 1) {
            TheApp.getCardDataSource().syncSvCards(downloadListener);
        } else {
            TheApp.getCardDataSource().syncScCards(downloadListener);
        }
    }

    private void startSignIn() {
        // Without Play services onCreate built no sign-in client, so sign-in cannot start.
        if (signInClient == null) {
            Toast.makeText(this, getString(StringIds.sign_in_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        // If the client is not yet connected, connect() is called instead, and the onConnected
        // callback from onCreate runs the same sign-out and sign-in steps.
        if (signInClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(signInClient).setResultCallback(
                    new ResultCallback() {
                        @Override
                        public void onResult(Result result) {
                            Status status = (Status) result;
                            handleStatus(status);
                        }

                        public void handleStatus(Status status) {
                            if (status.isSuccess()) {
                                Intent intent = Auth.GoogleSignInApi.getSignInIntent(signInClient);
                                startActivityForResult(intent, 5264);
                            }
                        }
                    }
            );
        } else signInClient.connect();
    }

    @Override
    protected void onDestroy() {
        // The client exists only when Play services were available in onCreate.
        if (signInClient != null) {
            signInClient.disconnect();
        }
        super.onDestroy();
    }

    private void updateTitle(String userId) {
        String title;

        if (cardType == 1) {
            title = getString(StringIds.title_sv_cards);
        } else {
            title = getString(StringIds.title_sc_cards);
        }

        Spanned titleText;
        // From Android N the two-argument form is used with compact mode, and older releases use
        // the one-argument form; both render the user id after the colon in smaller text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            titleText = Html.fromHtml(title + ": <small>" + userId + "</small>", Html.FROM_HTML_MODE_COMPACT);
        } else {
            titleText = Html.fromHtml(title + ": <small>" + userId + "</small>");
        }

        setTitle(titleText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results with request code 5264, the sign-in code, are handled here.
        if (requestCode == 5264) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        // Admin level 1 gets the admin menu; both menu resources need an action_search item,
        // because its action view is read without a null check.
        if (TheApp.getAdminTool().getAdminLevel() == 1) {
            inflater.inflate(MenuIds.saved_cards_admin, menu);
        } else {
            inflater.inflate(MenuIds.saved_cards, menu);
        }
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(ViewIds.action_search).getActionView();
        // This flag keeps the full-screen text editor off when the keyboard opens in landscape.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(queryListener);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int menuId = item.getItemId();

        if (menuId == ViewIds.action_sign_in) {
            startSignIn();
            return true;
        } else if (menuId == ViewIds.action_enter_account) {
            // The typed text takes the place of a signed-in id for admin level, preferences, list
            // and title, but it is not stored in preferences.
            final EditText nameInput = new EditText(this);

            // Set an EditText view to get user input.
            DialogHelper.show(this, nameInput, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String accountType = nameInput.getText().toString();
                    TheApp.getAdminTool().loadAdminLevel(accountType);
                    TheApp.getCardDataSource().loadUserPrefs(accountType);
                    cardListFragment.setSource(cardType, category);

                    updateTitle(accountType);
                    // This repeats startDownload without resetting the counter and without
                    // checking the download flag, so the sync always runs; onCount later sets the
                    // flag under the stored id, not under the typed one.
                    snackbar = Snackbar.make(snackbarHost, StringIds.downloading_cards, Snackbar.LENGTH_INDEFINITE);
                    snackbar.show();
                    if (cardType == 1) {
                        TheApp.getCardDataSource().syncSvCards(downloadListener);
                    } else {
                        TheApp.getCardDataSource().syncScCards(downloadListener);
                    }
                }
            }, "OK");
        }

        // The account-entry item and any other item fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }
}
