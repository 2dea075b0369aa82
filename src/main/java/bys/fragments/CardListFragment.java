/*
 * Lists cards from a CardDataSource in a GridView and lets the user open, delete, touch,
 * re-orient, publish or move each one. setSource picks the source (1 or 2) and category, builds
 * the adapter and calls refreshList. refreshList reloads the card ids into cardIds and, when a
 * search query is set, collects the matching indexes into filteredIndexes. The adapter reports
 * itemCount and maps each grid position through toCardIndex to a card id. onCreateView has to run
 * before setSource, since setSource uses the context, repository and grid that onCreateView sets
 * up, and every menu action that changes a card calls refreshList afterwards.
 */
package bys.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import bys.activities.BradeTraSliderActivity;
import bys.app.TheApp;

import com.google.firebase.storage.UploadTask;

import callbacks.NotEmptyCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import dialogs.DialogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.cards.CardData;
import app.cards.CardDataSource;

import app.cards2.AppVersions;
import app.cards2.CardDataStore;
import app.cards2.CardUpdateListener;
import app.cards2.ThemesListener;
import app.cards2.ThemesProvider;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.google.android.gms.tasks.OnSuccessListener;

import res.DrawableIds;
import res.LayoutIds;
import res.MenuIds;
import res.StringIds;
import res.ViewIds;

import dates.MonthNames;

import text.TextMatcher;

public class CardListFragment extends Fragment {
	private Activity hostActivity;
	private Context appContext;
	CardListAdapter adapter;
	GridView gridView;
	private int columnCount;
	/**
	 * Static, so shared by every instance; onResume clears the one that matches this fragment's
	 * source.
	 */
	public static boolean cardsFlagFromLibrary = false;
	public static boolean cardsFlagFromHome = false;
	/**
	 * Grid position of the cell whose menu button was tapped last; each menu action turns it into
	 * a card index with toCardIndex.
	 */
	private int selectedPosition;
	/**
	 * Number of cells the adapter reports; only refreshList sets it.
	 */
	int itemCount = 0;
	private CardDataSource cardRepository = null;
	private String categoryName;
	/**
	 * Card ids in repository order; a raw list whose elements are cast to long at each use.
	 */
	List cardIds = new ArrayList();
	String searchQuery = "";
	/**
	 * Starts at 3 until setSource runs; intents carry opened_from only for 1 or 2, and delete only
	 * acts for those two values.
	 */
	private int openedFrom = 3;
	/**
	 * Indexes into cardIds of the cards that match searchQuery; only consulted while the query is
	 * non-empty.
	 */
	private ArrayList filteredIndexes = new ArrayList();

	/**
	 * Maps a grid position to an index in cardIds. With cardIds [a, b, c] and a query matching a
	 * and c, filteredIndexes is [0, 2], so grid position 1 gives index 2, card c; with no query
	 * the position comes back unchanged.
	 */
	private int toCardIndex(int p_viewIndex ){
		if(searchQuery.length()>0){
			return (Integer)filteredIndexes.get(p_viewIndex);
		}
		else{
			return p_viewIndex;
		}
	}


	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate(LayoutIds.fragment_card_list,
										container, false);

		hostActivity = getActivity();
		// The application context, not the activity, backs the adapter, the item views and theme
		// loading.
		appContext = hostActivity.getApplicationContext();
		try {
			cardRepository = TheApp.getCardDataSource();

			// initialize cardList GridView...
			gridView = (GridView) view.findViewById(ViewIds.card_grid);

			columnCount = AppVersions.getColumnCount(appContext);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0,View arg1,int position,long arg3) {

					// Same intent as the Preview menu item: the card id, plus opened_from only
					// when the source is 1 or 2.
					Intent intent = new Intent(hostActivity,BradeTraSliderActivity.class);
					int cardIndex = toCardIndex( position );
					try {
						// cardIds is a raw list, so its elements must be Long for this unboxing
						// cast to work. Any exception here is printed, and the click then does
						// nothing.
						intent.putExtra("card_id", (long) cardIds.get(cardIndex));
						if (openedFrom == 1)
							intent.putExtra("opened_from", 1);
						else if (openedFrom == 2)
							intent.putExtra("opened_from", 2);
						startActivity(intent);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch( Exception e ){
			e.printStackTrace();
		}
		// set the adapter on our GridView...
		try {
			// Until setSource runs, adapter is null; setSource sets the adapter on the grid again
			// once it exists.
			gridView.setAdapter(adapter);
		} catch (Exception e) {
			Log.v("CardListActivity: ", "Setting CardListRowAdapter Failed!!! "+gridView);
		}
		return view;
	}

	@Override
	public void onResume() {
	   // Source 2 clears cardsFlagFromHome and source 1 clears cardsFlagFromLibrary; other sources
	   // leave both flags alone.
	   if (openedFrom == 2 && cardsFlagFromHome)
		    cardsFlagFromHome = false;
	    if (openedFrom == 1 && cardsFlagFromLibrary)
			cardsFlagFromLibrary = false;
		super.onResume();
	}

	/**
	 * An inner class, so each cell reaches the fragment's hostActivity, selectedPosition and
	 * menuItemListener.
	 */
	public class CardItemView extends LinearLayout {
		TextView dateView;
		TextView categoryView;
		TextView titleView;
		ImageView menuButton;
		/**
		 * Grid position rather than card index, set by getView each time the cell is bound.
		 */
		int position;
		ImageView landscapeImage;
		ImageView portraitImage;

		public CardItemView( Context context, AttributeSet attrSet ) {
			super(context,attrSet);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(LayoutIds.card_list_item,this);

			categoryView = (TextView)    findViewById(ViewIds.card_category);
			titleView = (TextView)    findViewById(ViewIds.card_title);

			dateView = (TextView) findViewById(ViewIds.card_date);
			menuButton = (ImageView) findViewById(ViewIds.card_menu_button);
			portraitImage   = (ImageView) findViewById(ViewIds.card_portrait_image);
			landscapeImage  = (ImageView) findViewById(ViewIds.card_landscape_image);

			menuButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Stored on the fragment so the shared menuItemListener knows which cell this
					// menu belongs to.
					selectedPosition = position;
					PopupMenu popupMenu = new PopupMenu(hostActivity, menuButton);
					// inflate the menu that fits the user type...
					int userType = TheApp.getDataStore().getAdminLevel();
					// Admin levels 1 and 2 get the full item menu; any other level gets the
					// shorter one.
					if( userType == 1 || userType==2)
						popupMenu.getMenuInflater().inflate(MenuIds.card_item_menu_full, popupMenu.getMenu());
					else
						popupMenu.getMenuInflater().inflate(MenuIds.card_item_menu, popupMenu.getMenu());
					// registering popup with OnMenuItemClickListener
					popupMenu.setOnMenuItemClickListener(menuItemListener);
					popupMenu.show();
				}
			});
		}
	}

	private PopupMenu.OnMenuItemClickListener menuItemListener =
			new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					int itemId = item.getItemId();
					if(itemId == ViewIds.menu_preview) {
						// preview view
						Intent intent = new Intent(hostActivity,BradeTraSliderActivity.class);
						int cardIndex = toCardIndex( selectedPosition );
						// Unlike a grid tap, an exception here is swallowed without being printed.
						try {
							intent.putExtra("card_id", (long) cardIds.get(cardIndex));

							if (openedFrom == 1)
								intent.putExtra("opened_from", 1);
							else if (openedFrom == 2)
								intent.putExtra("opened_from", 2);
							startActivity(intent);
						}
						catch( Exception e ){
						}
					}
					else
					if(itemId == ViewIds.menu_delete) {
						// The card index is worked out only when the user confirms, from
						// selectedPosition at that moment.
						DialogHelper.showConfirmDialog(hostActivity,hostActivity.getString(StringIds.delete_card_confirmation),
								new DialogInterface.OnClickListener(){
									@Override
									public void onClick( DialogInterface dialog, int which ){
										int cardIndex = toCardIndex(selectedPosition );
										long cardId = (long) cardIds.get(cardIndex);
										// Only sources 1 and 2 delete anything; refreshList still
										// runs for any other source.
										if (openedFrom == 1)
											cardRepository.deleteSvCard(cardId);
										else if (openedFrom == 2)
											cardRepository.deleteScCard(cardId);
										refreshList();
									}
								}
						);
					}
					else
					if(itemId == ViewIds.menu_touch) {
						int cardIndex = toCardIndex(selectedPosition );
						long cardId = (long) cardIds.get(cardIndex);
						cardRepository.touchCard(cardId );
						refreshList();
					}
					else
					if(itemId == ViewIds.menu_toggle_orientation) {
						int cardIndex = toCardIndex(selectedPosition );
						long cardId = (long) cardIds.get(cardIndex);
						cardRepository.toggleOrientation(cardId );
						refreshList();
					}
					else
					if(itemId == ViewIds.menu_publish) {
						int cardIndex = toCardIndex(selectedPosition );
						long cardId = (long) cardIds.get(cardIndex);
						final CardData selected;
						if (openedFrom == 1)
							selected = cardRepository.getCard(cardId );
						else
							selected = cardRepository.getCard(cardId );
						// On upload success, asks the server to rebuild the cached listing for the
						// card's category and orientation. The toast appears only while the
						// fragment is attached, because getActivity and getString need an attached
						// fragment.
						cardRepository.publishCard(selected, new OnSuccessListener<UploadTask.TaskSnapshot>() {
							@Override
							public void onSuccess(UploadTask.TaskSnapshot m) {

								clearCacheFor(selected);
								if(isAdded())
									Toast.makeText(getActivity(), getString(StringIds.card_submitted), Toast.LENGTH_SHORT).show();
								Log.e("CardListFragment", "Submission successful");
							}
						});

					}
					else
					if(itemId == ViewIds.menu_move) {
						final Activity activity = getActivity();
						LayoutInflater inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
						View moveView = inflater.inflate(LayoutIds.dialog_move_card,null);
						final Spinner spinner = (Spinner)moveView.findViewById(ViewIds.move_category_spinner);
						// titles and categories are filled in the same loop, so spinner position i
						// matches categories.get(i) when the move is confirmed.
						final List titles = new ArrayList();
						final List categories = new ArrayList();
						final ThemesProvider themesProvider = new ThemesProvider(appContext);
						// Runs once the themes are ready: it rebuilds both lists and gives the
						// spinner a new adapter, which can happen after the dialog is already
						// showing.
						themesProvider.setListener(new ThemesListener() {
							@Override
							public void onReady() {
								JSONArray themes = themesProvider.getThemes();
								titles.clear();
								categories.clear();
								try {
									for (int themeIndex = 0; themeIndex < themes.length(); themeIndex++) {
										JSONObject joTheme = themes.getJSONObject(themeIndex);
										titles.add(joTheme.getString("title"));
										categories.add(joTheme.getString("category"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								ArrayAdapter dataAdapter = new ArrayAdapter(appContext, android.R.layout.simple_spinner_item, titles);
								dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spinner.setAdapter(dataAdapter);
							}
						});
						final CardDataStore store = CardDataStore.getInstance(appContext);
						// Both listeners are set before load, so the callbacks can chain: the
						// store becomes ready, themesProvider.update runs with card part 11 as the
						// key, and then the themes listener above fills the spinner.
						store.setListener(new CardUpdateListener() {
							@Override
							public void onReady() {
								String key = store.getCardPart(11);
								themesProvider.update(key);
							}
						});
						store.load();

						// The dialog appears at once; the spinner stays empty until the two
						// callbacks above have run.
						DialogHelper.showViewDialog(activity, "Move To",moveView,"Move", "Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										int categoryId = spinner.getSelectedItemPosition();
										// An empty spinner (themes not loaded yet) moves nothing.
										if (categoryId < 0)
											return;
										String destinationCategory = (String)categories.get(categoryId);
										int cardIndex = toCardIndex(selectedPosition );
										long cardId = (long) cardIds.get(cardIndex);
										final CardData selected;
										if (openedFrom == 1)
											selected = cardRepository.getCard(cardId );
										else
											selected = cardRepository.getCard(cardId );

										// Only the category field changes; saveCard writes the
										// card back under its id with source code 1 or 2, or 0 for
										// any other source.
										selected.category = destinationCategory;
										int sourceCode = 0;
										if (openedFrom == 1)
											sourceCode = 1;
										else if (openedFrom == 2)
											sourceCode = 2;
										cardRepository.saveCard(cardId,sourceCode,selected );
										refreshList();


									}
								}
						);

					}
					return true;
				}
			};

	/**
	 * Cells are found by position only: getItem gives null and getItemId gives 0, and getView
	 * fetches each card from the repository itself.
	 */
	public class CardListAdapter extends BaseAdapter {
		public CardListAdapter( Context context ){
			this.context = context;
		}

		@Override
		public int getCount() {
			return itemCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int viewIndex, View convertView, ViewGroup parent){
			CardItemView cardItemView;

			// Reuses the old cell only when it is a CardItemView; otherwise it builds a new one
			// with no attribute set.
			if (convertView != null && convertView instanceof CardItemView) {
				cardItemView = (CardItemView) convertView;
			} else {
				cardItemView = new CardItemView(context, null);
			}

			int cardIndex = toCardIndex(viewIndex );
			// Stores the grid position, not the card index, because the menu actions convert it
			// again with toCardIndex.
			cardItemView.position = viewIndex;

			long cardId = (long) cardIds.get(cardIndex);
			final CardData cardData = cardRepository.getCard(cardId);
			// A card with no data gets a blank cell, not a recycled cell that shows another card.
			if( cardData.data == null ) {
				cardItemView = new CardItemView(context, null);
				cardItemView.position = viewIndex;
				return cardItemView;
			}
			String title = cardData.title;
			String message = cardData.message;
			byte[] image = cardData.thumbnail;
			long schedule = cardData.schedule;
			
			if (message != null && message.isEmpty() == false) {
				// The newline plus carriage return pair is replaced first so it becomes one space,
				// not two; newline, carriage return between a and b gives "a b". The result is
				// highlighted into categoryView against the search query.
				message = message.replace("\n\r", " ").replace("\n", " ").replace("\r", " ");
				TextMatcher.highlight(cardItemView.categoryView, message, searchQuery);
			}
			if( openedFrom == 2) {
				TextMatcher.highlight(cardItemView.titleView, title, searchQuery);

				// Only source 2 shows a reminder icon at the end of the date line: reminderType 1
				// gets the active icon and any other value gets the default one.
				if (cardData.reminderType == 1) {
					cardItemView.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0,DrawableIds.ic_reminder_active, 0);
				} else {
					cardItemView.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0,DrawableIds.ic_reminder_default, 0);
				}
			}
			else
			{
				TextMatcher.highlight(cardItemView.titleView, title, searchQuery);
			}
			cardItemView.dateView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

			try {
				// If the thumbnail is null or cannot be decoded, the exception is caught and the
				// image views are left empty.
				cardItemView.portraitImage.setImageBitmap(null);
				// Both views are cleared before decoding, so a recycled cell never keeps the
				// previous card's picture when this card's thumbnail fails.
				cardItemView.landscapeImage.setImageBitmap(null);
				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
				// Scaling to the bitmap's own width and height keeps its size. The result goes to
				// the portrait view when it is taller than wide; a square or wider image goes to
				// the landscape view.
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
				if (resizedBitmap.getHeight() > resizedBitmap.getWidth()){
					cardItemView.portraitImage.setImageBitmap(resizedBitmap);
					cardItemView.landscapeImage.setVisibility(View.GONE);
					cardItemView.portraitImage.setVisibility(View.VISIBLE);
				} else{
					cardItemView.landscapeImage.setImageBitmap(resizedBitmap);
					cardItemView.portraitImage.setVisibility(View.GONE);
					cardItemView.landscapeImage.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if( openedFrom == 2){
				// Only source 2 shows the schedule date, formatted by MonthNames from the stored
				// millisecond time; other sources hide both the date and the title set above.
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(schedule);
				String dateLabel = MonthNames.formatDate(calendar);
				cardItemView.dateView.setVisibility(View.VISIBLE);
				cardItemView.titleView.setVisibility(View.VISIBLE);
				cardItemView.dateView.setText(dateLabel);
			}
			else{
				cardItemView.dateView.setVisibility(View.GONE);
				cardItemView.titleView.setVisibility(View.GONE);
			}

			return cardItemView;
		}

		private Context context;
	}

	/**
	 * Must run after onCreateView, as it uses appContext, cardRepository and gridView. Source 1
	 * registers the not-empty callback on the Sv list and every other source on the Sc list; the
	 * callback refreshes the grid once that list has cards.
	 */
	public void setSource(int source,String category) {
		openedFrom = source;
		categoryName = category;

		// A new adapter on every call, created before refreshList because refreshList ends with
		// notifyDataSetChanged on it.
		adapter = new CardListAdapter(appContext);
		refreshList();
		if (source == 1 ){
			cardRepository.notifyIfSvNotEmpty(new NotEmptyCallback() {
				@Override
				public void onNotEmpty() {
					refreshList();
				}
			});
		} else{
			cardRepository.notifyIfScNotEmpty(new NotEmptyCallback() {
				@Override
				public void onNotEmpty() {
					refreshList();
				}
			});
		}
		gridView.setAdapter(adapter);
	}


	/**
	 * Reads the int under "Orientation" from the card's JSON data, mapping portrait to "p" and
	 * anything else to "l". For category birthday in portrait, card part 8 from CardDataStore is
	 * followed by category=birthday&orientation=p&reload=true. The reply is only logged; bad JSON
	 * or a missing key prints the error and sends nothing.
	 */
	private void clearCacheFor(final CardData cardData){
		try {
			JSONObject joCard = new JSONObject(cardData.data);
			Log.v("CardListFragment", "joCard "+joCard.toString());
			int orientation = joCard.getInt("Orientation");
			String categoryName = cardData.category;
			String orientationName = "l";
			if( orientation == Configuration.ORIENTATION_PORTRAIT)
				orientationName = "p";
			String url = CardDataStore.getInstance(appContext).getCardPart(8)+
					"category=" + categoryName+"&orientation=" + orientationName + "&reload=true";
			JsonObjectRequest cardCacheRequest = new JsonObjectRequest(Request.Method.GET, url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Log.v("CardListFragment", "Clear Cache Successfully");
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.v("CardListFragment", "Clear Cache failed");
						}
					});
			// Queued on the app's shared Volley request queue, so this method returns before the
			// server replies.
			TheApp.getRequestQueue().add(cardCacheRequest);
			Log.v("CardListFragment", "strUrl "+url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sources other than 1 and 2 are listed as 0. With a query set, only indexes of cards whose
	 * title or message matches are kept. Before matching, "/", "-", ".", and line breaks become
	 * spaces, so "a/b-c.d" is matched as "a b c d". A null title or message is matched as " ".
	 * A null list gives an empty grid.
	 */
	public void refreshList(){

		// A local variable that shadows the field; the field keeps its value.
		int openedFrom = 0;
		if (this.openedFrom == 1)
			openedFrom = 1;
		else if (this.openedFrom == 2)
			openedFrom = 2;
		// Reloaded on every call, so card indexes always refer to the latest list from the
		// repository.
		cardIds = cardRepository.listCards(openedFrom,categoryName);
		if(searchQuery.length()>0)
		{
			filteredIndexes = new ArrayList();
			int index=0;
			// If five ids load and only those at 1 and 3 match, filteredIndexes becomes [1, 3] and
			// itemCount is 2. The message is checked only when the title misses, so each index is
			// added at most once.
			for( index=0;cardIds!=null && index<cardIds.size();index++){
				long cardId = (long)cardIds.get(index);
				CardData cardData = cardRepository.getCard(cardId );
				String title = cardData.title;
				if( title==null)
					title = " ";
				title = title.replace("/"," ").replace("-"," ").replace("."," ").replace("\n"," ").replace("\r"," ");
				String message = (cardData.message==null ? " " : cardData.message).replace("/"," ").replace("-"," ")
					.replace("."," ").replace("\n"," ").replace("\r"," ");
				if( TextMatcher.matches(title,searchQuery)){
					filteredIndexes.add(index);
				}
				else if( TextMatcher.matches(message,searchQuery)){
					filteredIndexes.add(index);
				}
			}
			itemCount = filteredIndexes.size();
		}
		else{
			itemCount = (cardIds!=null)?cardIds.size():0;
		}
		// getCount now returns the new itemCount, and the grid redraws its cells through getView.
		adapter.notifyDataSetChanged();

	}

	/**
	 * An empty query turns filtering off, and toCardIndex then passes positions straight through.
	 */
	public void setSearchQuery(String query) {
		searchQuery = query;
		refreshList();
	}
}
