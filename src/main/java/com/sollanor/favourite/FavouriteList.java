/*
 * Lists the favourites stored locally through FavouriteDAO. From here the user can book from one,
 * edit or create one in FavouriteInfo, delete one through the service, add a home-screen shortcut,
 * or sync with the server. Tapping a row turns the stored favourite into a Booking and opens
 * BookingInfo. A reply with result code 7 then forwards to BookingSummary and closes this screen,
 * while code 11 from FavouriteInfo reloads the list. Delete and sync run as background tasks
 * behind a wait dialog and call back into DeleteComplete and FavouriteSyncComplete, and both
 * reload from the DAO. A sync still running after ten seconds is cancelled by a delayed runnable.
 */
package com.sollanor.favourite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollanor.MainMenu;
import com.sollanor.R;
import com.sollanor.booking.BookingInfo;
import com.sollanor.booking.BookingSummary;
import com.sollanor.core.CabsListActivity;
import com.sollanor.dao.FavouriteDAO;
import com.sollanor.service.FavouriteService;
import com.sollanor.service.ISyncFavouritesCaller;
import com.sollanor.service.SyncFavouritesTask;
import com.sollanor.vo.Booking;
import com.sollanor.vo.Favourite;

import java.util.ArrayList;

public class FavouriteList extends CabsListActivity implements ISyncFavouritesCaller  {
	
	private CustomAdapter adapter;
	private TextView screenTitle;
	
	/**
	 * After each load both fields refer to the same list. The adapter and the click handlers index
	 * listItems by row position.
	 */
	private ArrayList<FavouriteListItem> allItems;
	private ArrayList<FavouriteListItem> listItems;
	
	private FavouriteDAO favouriteDAO;
	private DeleteFavouriteTask deleteTask;
	private SyncFavouritesTask syncTask;
	private FavouriteListItem selectedFavourite;
	private Toast favToast;
	/**
	 * Created on the UI thread; it posts mStopSyncTask for the sync timeout.
	 */
	private Handler stopHandler = new Handler();
	
	// cancels a sync that is still running when the timeout expires
	protected Runnable mStopSyncTask = new Runnable() {
	    public void run() {
	    	if (syncTask != null && syncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
	    		syncTask.cancel(true);
	    		popupDialogManager.hideWaitMessage();
	    		popupDialogManager.showErrorMessage("Please Check", "Unable to sync favourite", stopActivityListener);
	    	}
	    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favourite_list);
		optionsMenuResourceID = R.menu.favourite_list_menu;
		screenTitle = (TextView) findViewById(R.id.screenTitle);
		
		loadFavourites();
		
		// One Toast is created here and its text replaced for each shortcut message.
		favToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id "0" means a new favourite, so showFavourite skips the DAO lookup and
				// sends an empty Favourite.
				showFavourite("0");				
			}
		});
		
		// Refreshes the title on each start to match whether any favourites exist.
		loadTitle();
		
		// A long press on a row opens favourite_context_menu.
		registerForContextMenu(getListView());
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		
        if (item.getItemId() == R.id.back_item)
            finish();
        else if (item.getItemId() == R.id.sync_item) {
        	// A new task is made for each sync. The 10000 ms timeout is removed in
        	// FavouriteSyncComplete if the sync finishes first.
        	syncTask = new SyncFavouritesTask(this);
        	popupDialogManager.showWaitMessage("Please Wait", "Syncing your favourites");
        	syncTask.execute();
        	stopHandler.postDelayed(mStopSyncTask, 10000);
        } else
            result = super.onMenuItemSelected(featureId, item);
        
        return result;      
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.favourite_context_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		        
		boolean result;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		// info.position indexes listItems, so the list must not change between the long press and
		// the menu choice.
		selectedFavourite = listItems.get(info.position);
		
        switch (item.getItemId()) {        	
        	case R.id.edit_favourites_item:
        		showFavourite(selectedFavourite.favouriteID);
        		result = true;
        		break;
        		
        	case R.id.create_shortcut:
        		addShortcut(selectedFavourite.favouriteID, selectedFavourite.favouriteName);
        		result = true;
        		break;

        	case R.id.delete_favourites_item:
        		
        		// Deletion waits for the user's confirmation, and deleteFavourite later reads the
        		// selectedFavourite set above.
        		popupDialogManager.showConfirmMessage("Please Confirm", "This favourite will be deleted. Are you sure?", new  DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int item) {
		            	deleteFavourite();
		            }
		        } );
        			        		
        		result = true;
        		break;
            	
        	default:
        		result = super.onContextItemSelected(item);
        }
        
        return result;
	}
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		selectedFavourite = listItems.get(position);
		bookFromFavourite(selectedFavourite.favouriteID);
	}
	
	private void loadTitle() {
		
		// With no favourites the title tells the user how to add one. Otherwise it explains tap
		// and long-tap.
		if (listItems.size() > 0) {
			screenTitle.setText("Tap to book from favourite\nLong tap to edit, delete or create shortcut for a favourite");
		} else {
			screenTitle.setText("Tap top right button to add favourite");
		}
	}
	
	/**
	 * Reassigning listItems is enough for the adapter, because CustomAdapter reads this outer
	 * field and not its constructor argument.
	 */
	private void reloadData(){
		
		allItems = favouriteDAO.getFavourites();
		listItems = allItems;
		loadTitle();		
		adapter.notifyDataSetChanged();
	}
	
	private void loadFavourites() {

		favouriteDAO = FavouriteDAO.getInstance(this);
		allItems = favouriteDAO.getFavourites();
		listItems = allItems;
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adapter = new CustomAdapter(this, R.layout.favourite_list_row, R.id.row_item, listItems);
		this.setListAdapter(adapter);
		getListView();
	}
	
	@Override
	public void FavouriteSyncComplete(boolean inError) {
		stopHandler.removeCallbacks(mStopSyncTask);
		popupDialogManager.hideWaitMessage();
				
		if (inError) 
    		popupDialogManager.showErrorMessage("Please Check", syncTask.getError(), null);

		reloadData();	
	}
	
	/**
	 * Uses only the context from its constructor arguments. Rows come from the outer listItems
	 * field, so replacing that field and calling notifyDataSetChanged refreshes the list.
	 */
	protected class CustomAdapter extends BaseAdapter {

		public CustomAdapter(Context context, int resource, int textViewResourceId, ArrayList<FavouriteListItem> listItems) {
			super();
			mInflater = LayoutInflater.from(context);
		}
	
		public int getCount() {
			return listItems.size();
		}
	
		// returns the position, not the list item
		public Object getItem(int position) {
			return position;
		}
	
		// return Id of current position
		public long getItemId(int position) {
			return position;
		}
	
		/**
		 * Reuses recycled row views, keeping their child views in a ViewHolder tag.
		 * */
		public View getView(int position, View convertView, ViewGroup parent) {
	
			final ViewHolder viewHolder;
							
			if (convertView == null) {

				convertView = mInflater.inflate(
						R.layout.favourite_list_row, null);
				viewHolder = new ViewHolder();
								
				viewHolder.favourite_name_item = (TextView) convertView.findViewById(R.id.favourite_name_item);
				viewHolder.address_item = (TextView) convertView.findViewById(R.id.address_item);
							
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
	
			viewHolder.favourite_name_item.setText(listItems.get(position).favouriteName);
			viewHolder.address_item.setText(listItems.get(position).toString());
			
        	// background depends on whether the row is first, last or in between
	        if (position == 0) {
	        	convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_top));
	        }
	        else if (position == (listItems.size() - 1)) {
	        	convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_bottom));
	        } else {
	        	convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row));
	        }
	
			return convertView;
		}
	}
	
	// Inner class to hold instances of row widgets for easy recall
	private class ViewHolder {
								
		private TextView favourite_name_item = null;
		private TextView address_item = null;
	}
	
	/**
	 * Positive ids load the stored favourite; any other id opens FavouriteInfo with a blank one.
	 * Request code 11 matches the result code FavouriteInfo sets when it saves.
	 */
	private void showFavourite(String favouriteID) { 
		
		Favourite favourite = new Favourite();
		
		if (Long.parseLong(favouriteID) > 0) {	
			FavouriteDAO favouriteDAO = FavouriteDAO.getInstance(this);
			favourite = favouriteDAO.getFavourite(favouriteID);
		}
				
		Intent intent = new Intent(this, FavouriteInfo.class);
		intent.putExtra(getString(R.string.serializable_favourite), favourite);
		startActivityForResult(intent, 11);
	}
	
	/**
	 * Broadcasts the launcher's INSTALL_SHORTCUT action. The shortcut reopens MainMenu with the
	 * favourite id under "FID", and "duplicate" set to false asks the launcher not to add a second
	 * copy.
	 */
	private void addShortcut(String favouriteID, String favouriteName) {
		
		Intent shortcutIntent = new Intent(this, MainMenu.class);		
		shortcutIntent.putExtra("FID", favouriteID);
		shortcutIntent.setAction(Intent.ACTION_VIEW);
		
		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, favouriteName);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon_72));
		addIntent.putExtra("duplicate", false); 
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		
		sendBroadcast(addIntent);
		favToast.setText("Creating shortcut \"" + favouriteName + "\", please check your home screen later");
		favToast.show();
	}
	
	/**
	 * Reads the favourite fresh from the DAO and converts it with toBooking. BookingInfo's reply
	 * with result code 7 is handled in onActivityResult.
	 */
	private void bookFromFavourite(String favouriteID) {
		
		FavouriteDAO favouriteDAO = FavouriteDAO.getInstance(this);
		Favourite favourite = favouriteDAO.getFavourite(favouriteID);
		Booking booking = favourite.toBooking();
		
		Intent intent = new Intent(this, BookingInfo.class);
		intent.putExtra(getString(R.string.serializable_booking), booking);
		startActivityForResult(intent, 7);
	}
	
	private void deleteFavourite() {
		deleteTask = new DeleteFavouriteTask();
		popupDialogManager.showWaitMessage("Please Wait", "Deleting favourite");
		deleteTask.execute(selectedFavourite.favouriteID);
	}
	
	/**
	 * Reloads the list whether or not the delete failed.
	 */
	public void DeleteComplete(boolean inError) {
		popupDialogManager.hideWaitMessage();
		
		if (inError)
    		popupDialogManager.showErrorMessage("Please Check", deleteTask.getError(), null);
		
		reloadData();		
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the result code set by the child activity, not on the request code.
        switch (resultCode) {
        
            case 7:
				Booking booking = (Booking) data.getSerializableExtra(getString(R.string.serializable_booking));
				Intent intent = new Intent(this, BookingSummary.class);	
				intent.putExtra(getString(R.string.serializable_booking), booking);
				startActivity(intent);
				// Finishing after the summary starts takes this list off the back stack.
				finish();
				break;
				
            case 11:
        		// Re-reads the DAO so a favourite that was just saved or edited appears.
        		allItems = favouriteDAO.getFavourites();
        		listItems = allItems;
        		loadTitle();
        		adapter.notifyDataSetChanged();
            	break;
        }
    }
	
	/**
	 * Deletes through FavouriteService by favourite id. The service's error string "0" counts as
	 * success.
	 */
	class DeleteFavouriteTask extends AsyncTask<String, Void, Boolean> {

		private String error = "";
		private FavouriteService service;
		
		@Override
	    protected Boolean doInBackground(String... params) {
	    	service = FavouriteService.getInstance(FavouriteList.this);
	    	service.deleteFavourite(params[0]);
	    	error = service.getError();
	    	// True for any error string other than "0", including an empty one.
	    	return !error.equals("0");
	    }
		 
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	// Shows the service's error text unless it is empty or the success code "0".
	    	DeleteComplete(result && error.length() > 0);
	    }
	 
	    public String getError() {
	    	return error;
	    }
	}
}
