/*
 * Keeps a user's cards in a local SQLite table and mirrors each one as JSON in a cloud storage
 * folder named by the user's email, under Sv for cards with schedule 0 and Sc for the rest. Shared
 * per-category indexes (CardInfo/<category>_<p|l>.json, holding a timestamp, an ids array and a
 * data map keyed by card id) are edited by downloading the whole file, changing it and uploading
 * it again, with thumbnails under Thumbs/<id>.jpg. The email and the per-user reference userRef
 * are shared state set by the constructor or by loadUserPrefs. userRef stays null until a
 * non-empty email is known, so per-user uploads, deletes and syncs need that first.
 */
package app.cards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import bys.app.TheApp;
import bys.fragments.CardListFragment;

import callbacks.ArrayCallback;
import callbacks.CardIdCallback;
import callbacks.NotEmptyCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardDataSource {

    private String tag = "CardDataSource";
    private final Context context;
    /**
     * Writable handle opened once in the constructor and used by every CardStore query.
     */
    private final SQLiteDatabase db;
    private final DatabaseReference realtimeDb;
    /**
     * Bucket holding the shared CardInfo indexes and Thumbs images, as opposed to storageRoot,
     * which holds the per-user folders.
     */
    private final FirebaseStorage storage;
    private FirebaseStorage storageRoot;
    /**
     * Folder named by the email in storageRoot. It is null while no non-empty email has been seen.
     */
    private StorageReference userRef;
    private CardStore store;
    /**
     * Used only by the two Firestore lookups, uploadBackground and uploadCardIds.
     */
    FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    /**
     * Cached user email that scopes every table query. saveCard and saveCardWithId re-read it from
     * prefs, loadUserPrefs replaces it, and the other methods use whatever value is cached.
     */
    private String email;
    private static HashMap cache = new HashMap();

    /**
     * The store is created before the database is opened, but CardStore touches db only when its
     * methods run, so that order is harmless. The helper creates the table on first use. With a
     * stored email, the user folder is bound and a preferences read is started without waiting for
     * it.
     */
    public CardDataSource(Context inContext) {
        this.context = inContext;
        this.realtimeDb = TheApp.getDataStore().getDatabase();
        this.storage = TheApp.getDataStore().getStorage();
        this.email = TheApp.getPrefs().getString("pref_user_email", "");
        this.store = new CardStore();
        CardDbHelper cardDbHelper = new CardDbHelper(this.context);
        this.db = cardDbHelper.getWritableDatabase();
        this.storageRoot = FirebaseStorage.getInstance("gs://storage.example");
        if (this.email != null && !this.email.isEmpty()) {
            this.userRef = this.storageRoot.getReference().child(this.email);
            loadUserPrefs(this.email);
        }
    }

    /**
     * Removes one card from the shared index for its category and orientation, then deletes its
     * thumbnail. The listener is attached only to the index upload. If the index cannot be read,
     * nothing happens and the listener is never called.
     */
    public void removeCard(final String category, final String orientation, final String cardId, final OnSuccessListener listener) {
        // getBytes fails for files above 1048576 bytes (1 MiB), so a larger index can't be edited
        // here.
        this.storage.getReference().child("CardInfo/" + category + "_" + orientation + ".json").getBytes(1048576L).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // Decoded with the platform default charset, which is UTF-8 on Android.
                String indexText = new String(bytes);
                Log.v(CardDataSource.this.tag, "strDate " + indexText);
                try {
                    JSONObject index = new JSONObject(indexText);
                    JSONObject indexData = index.getJSONObject("data");
                    indexData.remove(cardId);
                    JSONArray ids = index.getJSONArray("ids");
                    JSONArray keptIds = new JSONArray();
                    // Rebuilds ids without the removed card, keeping the order of the others.
                    // Example: ids ["3","2","1"] with cardId "2" gives ["3","1"]. Every entry
                    // equal to cardId is dropped, and each entry must be a string for the cast.
                    for (int i = 0; i < ids.length(); i++) {
                        String id = (String) ids.get(i);
                        if (id.compareTo(cardId) != 0) {
                            keptIds.put(id);
                        }
                    }
                    Log.v(CardDataSource.this.tag, "iOrientation " + orientation);
                    Log.v(CardDataSource.this.tag, "strCategory " + category);
                    // The old index must contain a timestamp. Otherwise getLong throws, the catch
                    // swallows it, and nothing is written or deleted.
                    long timestamp = index.getLong("timestamp");
                    Log.v(CardDataSource.this.tag, "timestamp " + timestamp);
                    ids = index.getJSONArray("ids");
                    Log.v(CardDataSource.this.tag, "ids " + ids.toString());
                    JSONObject newIndex = new JSONObject();
                    // The rewritten index always gets the current clock as its timestamp, not the
                    // old value.
                    newIndex.put("timestamp", Calendar.getInstance().getTimeInMillis());
                    newIndex.put("ids", keptIds);
                    newIndex.put("data", indexData);
                    CardDataSource.this.storage.getReference().child("CardInfo/" + category + "_" + orientation + ".json").putBytes(newIndex.toString().getBytes()).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            Log.e(CardDataSource.this.tag, "Failed to remove card");
                        }
                    }).addOnSuccessListener(listener);
                    // Issued at the same time as the index upload without waiting for it, so the
                    // thumbnail can be gone even if the index write fails.
                    CardDataSource.this.storage.getReference().child("Thumbs/" + cardId + ".jpg").delete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
            }
        });
    }

    /**
     * Rewrites an existing local row and re-uploads the card JSON. Type 1 goes to Sv and raises
     * the library flag, type 2 goes to Sc and raises the home flag, and any other type does
     * nothing. updateCard matches rows by id, so with no local row only the upload takes effect.
     */
    public void saveCard(long cardId, int type, CardData cardData) {
        String jsonData = cardDataToJSONString(cardData);
        this.email = TheApp.getPrefs().getString("pref_user_email", "");
        if (type == 1) {
            this.store.updateCard(this.email, cardId, cardData);
            uploadJSONString("Sv", cardId, jsonData);
            CardListFragment.cardsFlagFromLibrary = true;
            return;
        }
        if (type == 2) {
            this.store.updateCard(this.email, cardId, cardData);
            uploadJSONString("Sc", cardId, jsonData);
            CardListFragment.cardsFlagFromHome = true;
        }
    }

    /**
     * Sets the entry for currentCard in the shared index's data map to the card's JSON and
     * re-uploads its thumbnail. The ids array is copied unchanged, so this edits data for the key
     * but never adds or removes a listed id.
     */
    public void updateCardInfo(final String currentCard, final CardData cardData, final OnSuccessListener listener) {
        try {
            final JSONObject cardJson = new JSONObject(cardData.data);
            // Orientation 1 selects "p" and any other value selects "l". Example: Orientation 2
            // with category Birthday targets CardInfo/Birthday_l.json. A card JSON without
            // Orientation throws to the outer catch, and nothing is read or written.
            final String orientation = cardJson.getInt("Orientation") == 1 ? "p" : "l";
            final String category = cardData.category;
            this.storage.getReference().child("CardInfo/" + category + "_" + orientation + ".json").getBytes(1048576L).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    String indexText = new String(bytes);
                    Log.v(CardDataSource.this.tag, "strDate " + indexText);
                    try {
                        JSONObject index = new JSONObject(indexText);
                        JSONObject indexData = index.getJSONObject("data");
                        indexData.put(currentCard, cardJson);
                        JSONArray ids = index.getJSONArray("ids");
                        Log.v(CardDataSource.this.tag, "iOrientation " + orientation);
                        Log.v(CardDataSource.this.tag, "strCategory " + category);
                        long timestamp = index.getLong("timestamp");
                        Log.v(CardDataSource.this.tag, "timestamp " + timestamp);
                        Log.v(CardDataSource.this.tag, "ids " + index.getJSONArray("ids").toString());
                        JSONObject newIndex = new JSONObject();
                        newIndex.put("timestamp", Calendar.getInstance().getTimeInMillis());
                        newIndex.put("ids", ids);
                        newIndex.put("data", indexData);
                        CardDataSource.this.storage.getReference().child("CardInfo/" + category + "_" + orientation + ".json").putBytes(newIndex.toString().getBytes()).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                Log.e(CardDataSource.this.tag, "Failed to submit");
                            }
                        }).addOnSuccessListener(listener);
                        CardDataSource.this.storage.getReference().child("Thumbs/" + currentCard + ".jpg").putBytes(cardData.thumbnail).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                Log.e(CardDataSource.this.tag, "Failed to submit");
                            }
                        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                Log.e(CardDataSource.this.tag, "Thumbs got submitted");
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts two independent uploads, the index and the thumbnail. The listener is tied only to
     * the index upload, so it can run before the thumbnail finishes or even if the thumbnail
     * fails.
     */
    private void submitCard(final JSONObject infoJson, final CardData cardData, final StorageReference thumbRef, final StorageReference infoRef, final OnSuccessListener listener) {
        infoRef.putBytes(infoJson.toString().getBytes()).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                Log.e(CardDataSource.this.tag, "Failed to submit");
            }
        }).addOnSuccessListener(listener);
        thumbRef.putBytes(cardData.thumbnail).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                Log.e(CardDataSource.this.tag, "Failed to submit");
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Log.e(CardDataSource.this.tag, "Thumbs got submitted");
            }
        });
    }

    /**
     * Publishes a card to the shared index under a new id taken from the millisecond clock. The
     * card is added to the data map and its id is placed first in ids, then submitCard uploads the
     * index and the thumbnail.
     */
    public void publishCard(final CardData cardData, final OnSuccessListener listener) {
        final String cardId = "" + Calendar.getInstance().getTimeInMillis();
        try {
            final JSONObject cardJson = new JSONObject(cardData.data);
            final String orientation = cardJson.getInt("Orientation") == 1 ? "p" : "l";
            final String category = cardData.category;
            final StorageReference thumbRef = this.storage.getReference().child("Thumbs/" + cardId + ".jpg");
            final StorageReference infoRef = this.storage.getReference().child("CardInfo/" + category + "_" + orientation + ".json");
            final JSONObject infoJson = new JSONObject();
            // The new index timestamp is taken before the download starts, not when it is written.
            infoJson.put("timestamp", Calendar.getInstance().getTimeInMillis());
            infoRef.getBytes(1048576L).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    String indexText = new String(bytes);
                    Log.v(CardDataSource.this.tag, "strDate " + indexText);
                    try {
                        JSONObject index = new JSONObject(indexText);
                        JSONObject indexData = index.getJSONObject("data");
                        indexData.put(cardId, cardJson);
                        JSONArray ids = index.getJSONArray("ids");
                        // The new id is put first so the index lists newest cards first. Example:
                        // ids ["B","A"] becomes [cardId,"B","A"].
                        JSONArray newIds = new JSONArray();
                        newIds.put(cardId);
                        for (int i = 0; i < ids.length(); i++) {
                            newIds.put(ids.get(i));
                        }
                        Log.v(CardDataSource.this.tag, "iOrientation " + orientation);
                        Log.v(CardDataSource.this.tag, "strCategory " + category);
                        long timestamp = index.getLong("timestamp");
                        Log.v(CardDataSource.this.tag, "timestamp " + timestamp);
                        ids = index.getJSONArray("ids");
                        Log.v(CardDataSource.this.tag, "ids " + ids.toString());
                        infoJson.put("ids", newIds);
                        infoJson.put("data", indexData);
                        // Uses the infoRef and thumbRef built before the download, so the write
                        // goes back to the same index file that was read.
                        CardDataSource.this.submitCard(infoJson, cardData, thumbRef, infoRef, listener);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                // The category index does not exist yet, so a new one is started with this card;
                // any other read failure writes nothing
                @Override
                public void onFailure(Exception exception) {
                    if (!(exception instanceof StorageException) || ((StorageException) exception).getErrorCode() != StorageException.ERROR_OBJECT_NOT_FOUND) {
                        exception.printStackTrace();
                        return;
                    }
                    JSONArray ids = new JSONArray();
                    JSONObject indexData = new JSONObject();
                    try {
                        ids.put(cardId);
                        indexData.put(cardId, cardJson);
                        infoJson.put("ids", ids);
                        infoJson.put("data", indexData);
                        CardDataSource.this.submitCard(infoJson, cardData, thumbRef, infoRef, listener);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The not-found exception is still printed, even after the new index has been
                    // submitted.
                    exception.printStackTrace();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the generated id, the current time in milliseconds, so the caller can address the
     * card later.
     */
    public long saveNewCard(int type, CardData cardData) {
        long cardId = Calendar.getInstance().getTimeInMillis();
        saveCardWithId(cardId, type, cardData);
        return cardId;
    }

    /**
     * Same branching as saveCard, but adds a new local row instead of updating one. Type 1 goes to
     * Sv, type 2 goes to Sc, and any other type does nothing.
     */
    public void saveCardWithId(long cardId, int type, CardData cardData) {
        String jsonData = cardDataToJSONString(cardData);
        this.email = TheApp.getPrefs().getString("pref_user_email", "");
        if (type == 1) {
            this.store.insertCard(this.email, cardId, cardData);
            uploadJSONString("Sv", cardId, jsonData);
            CardListFragment.cardsFlagFromLibrary = true;
        } else if (type == 2) {
            this.store.insertCard(this.email, cardId, cardData);
            uploadJSONString("Sc", cardId, jsonData);
            CardListFragment.cardsFlagFromHome = true;
        }
    }

    /**
     * Binds the user folder and reads UPref/<email> once from the realtime database. An empty or
     * null email skips everything, and a cancelled read is ignored.
     */
    public void loadUserPrefs(String currentEmail) {
        this.email = currentEmail;
        if (this.email != null && !this.email.isEmpty()) {
            this.userRef = this.storageRoot.getReference().child(this.email);
            this.realtimeDb.child("UPref").child(this.email).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // The snapshot must hold a map. Keys that are missing leave the matching prefs
                    // unchanged.
                    HashMap userPrefs = (HashMap) snapshot.getValue();
                    if (userPrefs != null) {
                        Boolean showAds = (Boolean) userPrefs.get("ads");
                        if (showAds != null) {
                            Log.v(CardDataSource.this.tag, "blnShowAds " + showAds);
                            TheApp.getPrefs().putBoolean("pref_show_ads", showAds);
                        }
                        // Stored as text. Example: a savelimit of 20 is saved as "20".
                        Number saveLimit = (Number) userPrefs.get("savelimit");
                        if (saveLimit != null) {
                            Log.v(CardDataSource.this.tag, "iSaveLimit " + saveLimit);
                            TheApp.getPrefs().putString("pref_save_limit", String.valueOf(saveLimit));
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        }
    }

    /**
     * Copies a stored card to a new id taken from the current time and uploads the copy, leaving
     * the original row in place. readCard leaves data null when no row has the id, so an unknown
     * id does nothing.
     */
    public void touchCard(long cardId) {
        CardData card = this.store.readCard(cardId);
        if (card.data != null) {
            long t = Calendar.getInstance().getTimeInMillis();
            this.store.insertCard(this.email, t, card);
            // Folder follows the schedule: 0 goes to Sv, anything else goes to Sc.
            if (card.schedule == 0L) {
                uploadCard("Sv", t, card);
            } else {
                uploadCard("Sc", t, card);
            }
        }
    }

    /**
     * Flips Orientation inside the card JSON, saves the row and re-uploads the card to the folder
     * its schedule selects.
     */
    public void toggleOrientation(long id) {
        CardData card = this.store.readCard(id);
        try {
            JSONObject cardJson = new JSONObject(card.data);
            int orientation;
            // Only 1 maps to 2. Any other value, such as 2 or 3, becomes 1.
            if (1 == cardJson.getInt("Orientation")) {
                orientation = 2;
            } else {
                orientation = 1;
            }
            cardJson.put("Orientation", orientation);
            card.data = cardJson.toString();
            this.store.updateCard(this.email, id, card);
            if (card.schedule == 0L) {
                uploadCard("Sv", id, card);
            } else {
                uploadCard("Sc", id, card);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every local row with this id and the user's Sv/<id>.json file. The remote delete is
     * not awaited, and userRef must already be bound.
     */
    public void deleteSvCard(long id) {
        this.store.deleteCard(id);
        this.userRef.child("Sv").child(String.format("%d.json", id)).delete();
    }

    public void deleteScCard(long id) {
        this.store.deleteCard(id);
        this.userRef.child("Sc").child(String.format("%d.json", id)).delete();
    }

    /**
     * Asks the data store for the user's Sv card ids, then downloads each file and inserts it as a
     * new local row. onCount receives the total before any download starts. The per-id onLoaded
     * and onFailed calls arrive asynchronously in any order.
     */
    public void syncSvCards(final CardIdCallback callback) {
        TheApp.getDataStore().fetchSavedCards(this.email, "Sv", new ArrayCallback() {
            @Override
            public void onResult(JSONArray cardIds) {
                callback.onCount(cardIds.length());
                for (int i = 0; i < cardIds.length(); i++) {
                    try {
                        // A non-numeric entry throws here, so that id gets no callback at all.
                        final long cardId = cardIds.getLong(i);
                        // Downloads are capped at 2097152 bytes (2 MiB) per card. A larger file
                        // ends in onFailed.
                        CardDataSource.this.userRef.child("Sv").child(String.format("%d.json", cardId)).getBytes(2097152L).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                            @Override
                            public void onSuccess(byte[] bytes) {
                                String cardText = new String(bytes);
                                try {
                                    // If the downloaded text is not JSON, neither onLoaded nor
                                    // onFailed is called for that id.
                                    CardDataSource.this.store.insertCardJson(CardDataSource.this.email, cardId, new JSONObject(cardText));
                                    callback.onLoaded("" + cardId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                callback.onFailed("" + cardId);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Same flow as syncSvCards, reading from the Sc folder.
     */
    public void syncScCards(final CardIdCallback callback) {
        TheApp.getDataStore().fetchSavedCards(this.email, "Sc", new ArrayCallback() {
            @Override
            public void onResult(JSONArray cardIds) {
                callback.onCount(cardIds.length());
                for (int i = 0; i < cardIds.length(); i++) {
                    try {
                        final long cardId = cardIds.getLong(i);
                        CardDataSource.this.userRef.child("Sc").child(String.format("%d.json", cardId)).getBytes(2097152L).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                            @Override
                            public void onSuccess(byte[] bytes) {
                                String cardText = new String(bytes);
                                try {
                                    CardDataSource.this.store.insertCardJson(CardDataSource.this.email, cardId, new JSONObject(cardText));
                                    callback.onLoaded("" + cardId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                callback.onFailed("" + cardId);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Calls the callback, if it is not null, only when the user has at least one card with
     * schedule 0.
     */
    public void notifyIfSvNotEmpty(NotEmptyCallback callback) {
        if (!this.store.queryCardIds(this.email, 1, null).isEmpty()) {
            if (callback != null) {
                callback.onNotEmpty();
            }
        }
    }

    /**
     * Calls the callback, if it is not null, only when the user has at least one card with a
     * non-zero schedule.
     */
    public void notifyIfScNotEmpty(NotEmptyCallback callback) {
        if (!this.store.queryCardIds(this.email, 2, null).isEmpty()) {
            if (callback != null) {
                callback.onNotEmpty();
            }
        }
    }

    /**
     * Reads, and never writes, Firestore card documents for one orientation (1 selects p, any
     * other value selects l) and hands the query result to the listener.
     */
    public void uploadBackground(int iOrientation, String strImageId, OnCompleteListener onCompleteListener) {
        String strOrientation;
        if (1 == iOrientation) {
            strOrientation = "p";
        } else {
            strOrientation = "l";
        }
        CollectionReference cards = this.firestore.collection("/Cards/Dec2019/" + strOrientation);
        // An empty id returns every document ordered by bckimagebase64. In Firestore, ordering by
        // a field also leaves out documents that lack it. A non-empty id returns only the
        // documents whose bckimageid equals it.
        if (strImageId.length() == 0) {
            cards.orderBy("bckimagebase64").get().addOnCompleteListener(onCompleteListener);
        } else {
            cards.whereEqualTo("bckimageid", strImageId).get().addOnCompleteListener(onCompleteListener);
        }
    }

    public int countCards(int cardType, String search) {
        return this.store.countCardsByEmail(this.email, cardType, search);
    }

    public List listCards(int cardType, String search) {
        return this.store.queryCardIds(this.email, cardType, search);
    }

    /**
     * Only reminderType and schedule are filled. The other fields stay null.
     */
    public CardData getCardSummary(long cardId) {
        return this.store.readCardSchedule(cardId);
    }

    public CardData getCard(long cardId) {
        return this.store.readCard(cardId);
    }

    /**
     * Fetches the single Firestore document named by data from the CardIds collection for the
     * orientation (1 selects p, any other value selects l). Nothing is written.
     */
    public void uploadCardIds(String data, int iOrientation, OnCompleteListener onCompleteListener) {
        String strOrientation;
        if (1 == iOrientation) {
            strOrientation = "p";
        } else {
            strOrientation = "l";
        }
        this.firestore.collection("/CardIds/Dec2019/" + strOrientation).document(data).get().addOnCompleteListener(onCompleteListener);
    }

    /**
     * Writes to <type>/<id>.json in the user folder. Example: "Sv" with id 42 gives Sv/42.json.
     * Both outcome listeners are empty, so a failed upload goes unnoticed, and userRef must
     * already be bound.
     */
    private void uploadJSONString(String strCardType, long cardId, String jsonFromCard) {
        StorageReference cardRef = this.userRef.child(String.format("%s/%d.json", strCardType, cardId));
        cardRef.putBytes(jsonFromCard.getBytes()).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
            }
        });
    }

    private void uploadCard(String cardType, long cardId, CardData cardData) {
        uploadJSONString(cardType, cardId, cardDataToJSONString(cardData));
    }

    /**
     * Builds the JSON that insertCardJson reads back, so the key names in both methods must stay
     * in step. With org.json, putting a null value removes the key, so a null title is simply left
     * out.
     */
    private String cardDataToJSONString(CardData cardData) {
        JSONObject cardObject = new JSONObject();
        try {
            cardObject.put("category", cardData.category);
            cardObject.put("title", cardData.title);
            cardObject.put("message", cardData.message);
            // Flag 0 is Base64.DEFAULT, which inserts line breaks. insertCardJson decodes with the
            // same flag.
            cardObject.put("thumbnail", Base64.encodeToString(cardData.thumbnail, 0));
            // The card data is nested as an object, not a string. If it is not valid JSON, this
            // block stops here.
            cardObject.put("data", new JSONObject(cardData.data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A separate try block, so schedule and reminder_type are still written when the block
        // above fails part-way.
        try {
            cardObject.put("schedule", cardData.schedule);
            cardObject.put("reminder_type", cardData.reminderType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cardObject.toString();
    }

    /**
     * Thin SQL layer over the cards table that uses the outer class's db.
     */
    private class CardStore {
        CardStore() {
        }

        /**
         * Each call adds a new row. The email column is what later scopes queries to this user.
         */
        public void insertCard(String userEmail, long cardId, CardData card) {
            ContentValues values = new ContentValues();
            values.put("id", cardId);
            values.put("email", userEmail);
            values.put("title", card.title);
            values.put("message", card.message);
            values.put("rtype", card.reminderType);
            values.put("schedule", card.schedule);
            values.put("thumbnail", card.thumbnail);
            values.put("category", card.category);
            values.put("data", card.data);
            Log.v(CardDataSource.this.tag, "Adding Card from objCard " + values.toString());
            CardDataSource.this.db.insert("cards", null, values);
        }

        /**
         * Reads each key on its own, so a missing key skips only that column. Title and message
         * default to "", rtype and schedule default to 0, and thumbnail, category and data stay
         * NULL. Example: JSON without "schedule" stores 0, so the card is then counted among
         * type-1 cards.
         */
        public void insertCardJson(String userEmail, long cardId, JSONObject data) {
            ContentValues values = new ContentValues();
            values.put("id", cardId);
            values.put("email", userEmail);
            String strTitle = "";
            try {
                strTitle = strTitle + data.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            values.put("title", strTitle);
            String strMessage = "";
            try {
                strMessage = strMessage + data.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            values.put("message", strMessage);
            long iRtype = 0;
            try {
                iRtype = (long) data.getInt("reminder_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            values.put("rtype", iRtype);
            long iSchedule = 0;
            try {
                iSchedule = data.getLong("schedule");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            values.put("schedule", iSchedule);
            try {
                values.put("thumbnail", Base64.decode(data.getString("thumbnail"), 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                values.put("category", data.getString("category"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Stored back as text, the same form insertCard writes.
                values.put("data", data.getJSONObject("data").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.v(CardDataSource.this.tag, "Adding Card JSON " + values.toString());
            CardDataSource.this.db.insert("cards", null, values);
        }

        /**
         * Deletes every row whose id matches, not just one.
         */
        void deleteCard(long cardId) {
            CardDataSource.this.db.delete("cards", "id=" + cardId, null);
        }

        /**
         * Type 1 selects schedule 0 and any other type selects non-zero schedules. A null search
         * means any category. Example: type 2 with search "Birthday" runs "schedule!=0 and email=?
         * and category=?" with [email, "Birthday"].
         */
        List queryCardIds(String userEmail, int cardType, String search) {
            String stmt = "";
            if (cardType == 1) {
                stmt = stmt + "schedule=0 and email=?";
            } else {
                stmt = stmt + "schedule!=0 and email=?";
            }
            // String.valueOf binds a null email as the text "null".
            String[] args = new String[]{String.valueOf(userEmail)};
            if (search != null) {
                stmt = stmt + " and category=?";
                args = new String[]{String.valueOf(userEmail), search};
            }
            // No ordering is requested, so the ids come in whatever order SQLite returns them.
            Cursor currentCursor = CardDataSource.this.db.query("cards", new String[]{"id"}, stmt, args, null, null, null, null);
            List cardIds = new ArrayList();
            while (currentCursor.moveToNext()) {
                cardIds.add(Long.valueOf(currentCursor.getLong(currentCursor.getColumnIndexOrThrow("id"))));
            }
            currentCursor.close();
            return cardIds;
        }

        /**
         * Uses the same filter as queryCardIds and returns the cursor's row count.
         */
        int countCardsByEmail(String userEmail, int cardType, String search) {
            String stmt = "";
            if (cardType == 1) {
                stmt = stmt + "schedule=0 and email=?";
            } else {
                stmt = stmt + "schedule!=0 and email=?";
            }
            String[] args = new String[]{String.valueOf(userEmail)};
            if (search != null) {
                stmt = stmt + " and category=?";
                args = new String[]{String.valueOf(userEmail), search};
            }
            Cursor currentCursor = CardDataSource.this.db.query("cards", new String[]{"id"}, stmt, args, null, null, null, null);
            int count = currentCursor.getCount();
            currentCursor.close();
            return count;
        }


        /**
         * Always returns a fresh object. With no matching row, every field keeps its default, and
         * callers test data for null. If several rows share the id, the last one read wins.
         */
        CardData readCard(long cardId) {
            CardData data = new CardData();
            Cursor currentCursor = CardDataSource.this.db.query("cards", null, "id=" + cardId, null, null, null, null, null);
            try {
                while (currentCursor.moveToNext()) {
                    data.data = currentCursor.getString(currentCursor.getColumnIndexOrThrow("data"));
                    data.thumbnail = currentCursor.getBlob(currentCursor.getColumnIndexOrThrow("thumbnail"));
                    data.reminderType = currentCursor.getInt(currentCursor.getColumnIndexOrThrow("rtype"));
                    data.schedule = currentCursor.getLong(currentCursor.getColumnIndexOrThrow("schedule"));
                    data.title = currentCursor.getString(currentCursor.getColumnIndexOrThrow("title"));
                    data.message = currentCursor.getString(currentCursor.getColumnIndexOrThrow("message"));
                    data.category = currentCursor.getString(currentCursor.getColumnIndexOrThrow("category"));
                }
            } catch (Exception e) {
                Log.e(CardDataSource.this.tag, e.getMessage());
            }
            currentCursor.close();
            return data;
        }

        CardData readCardSchedule(long cardId) {
            CardData data = new CardData();
            Cursor currentCursor = CardDataSource.this.db.query("cards", null, "id=" + cardId, null, null, null, null, null);
            while (currentCursor.moveToNext()) {
                data.reminderType = currentCursor.getInt(currentCursor.getColumnIndexOrThrow("rtype"));
                data.schedule = currentCursor.getLong(currentCursor.getColumnIndexOrThrow("schedule"));
            }
            currentCursor.close();
            return data;
        }

        /**
         * Rewrites every column, including email, on the rows matching the id. With no match,
         * nothing changes and nothing is inserted.
         */
        void updateCard(String userEmail, long cardId, CardData card) {
            ContentValues values = new ContentValues();
            values.put("id", cardId);
            values.put("title", card.title);
            values.put("message", card.message);
            values.put("rtype", card.reminderType);
            values.put("schedule", card.schedule);
            values.put("thumbnail", card.thumbnail);
            values.put("category", card.category);
            values.put("email", userEmail);
            values.put("data", card.data);
            CardDataSource.this.db.update("cards", values, "id=" + cardId, null);
        }
    }

    public class CardDbHelper extends SQLiteOpenHelper {
        CardDbHelper(Context context) {
            // Schema version 1. Any change to this number triggers the drop in onUpgrade or
            // onDowngrade.
            super(context, "GreetingCards.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is the row key SQLite assigns. Card ids live in the plain id column, which every
            // lookup filters on.
            db.execSQL("CREATE TABLE cards (_id INTEGER PRIMARY KEY," + "id INTEGER," + "schedule INTEGER," + "rtype INTEGER," + "email TEXT," + "title TEXT," + "message TEXT," + "thumbnail BLOB," + "category TEXT," + "data TEXT)");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {
            // A downgrade is handled like an upgrade.
            onUpgrade(db, oldV, newV);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            // Discards every local card row before recreating an empty table.
            db.execSQL("DROP TABLE IF EXISTS cards");
            onCreate(db);
        }
    }
}
