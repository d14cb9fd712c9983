/*
 * List screen showing the bookings that BookingDAO holds locally, with a sync that refreshes them.
 * onCreate reads the bookings and binds CustomAdapter; the forward button and the sync menu item
 * start a SyncBookingsTask, which is given this activity as its ISyncBookingsCaller.
 * BookingSyncComplete clears the 60-second watchdog, shows any error and reloads the list, while
 * the watchdog cancels a sync that has not returned. Tapping a row loads the full Booking and
 * opens BookingSummary, and a reported status change reloads the list.
 */
package com.sollanor.booking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sollanor.R;
import com.sollanor.core.CabsListActivity;
import com.sollanor.dao.BookingDAO;
import com.sollanor.lib.Utilities;
import com.sollanor.service.ISyncBookingsCaller;
import com.sollanor.service.SyncBookingsTask;
import com.sollanor.vo.Booking;

import java.util.ArrayList;

public class BookingHistory extends CabsListActivity implements ISyncBookingsCaller {
	private CustomAdapter adapter;
	/**
	 * Rows the adapter draws; reloadData and loadBookings point it at the same list as allItems.
	 */
	private ArrayList<BookingHistoryItem> listItems;
	private ArrayList<BookingHistoryItem> allItems;
	private BookingDAO bookingDAO;
	private SyncBookingsTask syncTask;
	private Handler stopHandler = new Handler();
	
	/**
	 * Acts only while the sync is still running; cancelling it and showing an error whose OK goes
	 * to stopActivityListener replaces the normal completion path.
	 */
	protected Runnable mStopSyncTask = new Runnable() {
	    public void run() {
	        if (syncTask != null && syncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
        		syncTask.cancel(true);
		        popupDialogManager.hideWaitMessage();
				popupDialogManager.showErrorMessage("Unable To Sync", "Tap OK to go back", stopActivityListener);
	        }
	    }
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_history_list);
        
        // Inherited field naming the options menu; onMenuItemSelected handles its back_item and
        // sync_item entries.
        this.optionsMenuResourceID = R.menu.location_list_menu;
        
        loadBookings();
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // forwardButton is used without a null check, so the inherited layout must supply it.
        forwardButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	doSync();
	        } 
	    });
    }
    
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		  	case R.id.back_item:
		  		finish();
			break;
			case R.id.sync_item:
				doSync();
			break;
			default:
				handled = super.onMenuItemSelected(featureId, item);
        }
		
		return handled;
	}

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
    	// Positions index straight into listItems, the same list getView draws from.
    	BookingHistoryItem bookingItem = listItems.get(position);
    	// Row IDs are strings and are parsed as long for the DAO lookup, so a non-numeric ID
    	// throws NumberFormatException.
    	Booking booking = bookingDAO.getBooking(Long.parseLong(bookingItem.bookingID));
    	Intent i = new Intent(BookingHistory.this, BookingSummary.class);
    	i.putExtra(getString(R.string.serializable_booking), booking);
		startActivityForResult(i, 14);        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A result code of 14 reads the statusChanged extra, so data must be non-null in that
    	// case; any other code is ignored.
    	switch(resultCode) {
    		case 14:
    			if (data.getBooleanExtra("statusChanged", false)) {
		    		reloadData();
		    	}
    		break;
    	}
    }
    
    //==== private methods
    private void loadBookings() {
    	bookingDAO = BookingDAO.getInstance(this);
    	allItems = bookingDAO.getBookings();
    	listItems = allItems;
    	//use the custom adapter that extends a base adapter
        this.mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adapter = new CustomAdapter(this, R.layout.booking_history_row, R.id.row_item, listItems);
        setListAdapter(adapter);
        
        getListView();
    }
    
    private void doSync() {
		syncTask = new SyncBookingsTask(this);
        popupDialogManager.showWaitMessage("Please Wait", "Syncing your booking history");
		syncTask.execute();
        stopHandler.postDelayed(mStopSyncTask, 60000); //kill the task after one minute if not already returned
	}
    
    /**
     * Reads the bookings again from the DAO and repoints both fields; the adapter reads the outer
     * listItems on every call, so notifyDataSetChanged is enough to show the new rows.
     */
    private void reloadData() {
		allItems = bookingDAO.getBookings();
		listItems = allItems;     
        adapter.notifyDataSetChanged();    
	}
    
    /**
     * Reloads from the DAO even after an error, so the list always matches what is stored.
     */
    public void BookingSyncComplete(boolean inError) {
    	stopHandler.removeCallbacks(mStopSyncTask);
    	popupDialogManager.hideWaitMessage();
    	if (inError) {
			popupDialogManager.showErrorMessage("Please Check", syncTask.getError(), null);
		}
    	reloadData();
    }
    
    //--------------------------------
    protected class CustomAdapter extends BaseAdapter {  	
        public CustomAdapter(Context context, int resource, int textViewResourceId, 
    			ArrayList<BookingHistoryItem> listItems) {
            BookingHistory.this.mInflater = LayoutInflater.from(context);
        }
        
        public int getCount() {
            return listItems.size();
        }

        /**
         * Returns the position itself, not the BookingHistoryItem; callers use listItems directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            //A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            //When convertView is not null, we can reuse it directly, there is no need
            //to re-inflate it. We only inflate a new View when the convertView supplied
            //by ListView is null. 
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.booking_history_row, null);

                //Creates a ViewHolder and store references to the children views
                holder = new ViewHolder();
                holder.bookingID_item = (TextView) convertView.findViewById(R.id.bookingID_item);
                holder.address_item = (TextView) convertView.findViewById(R.id.address_item);
                holder.datetime_item = (TextView) convertView.findViewById(R.id.datetime_item);

                convertView.setTag(holder);
            } else {
                //Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }
            
            String status = listItems.get(position).status;

            //Bind the data efficiently with the holder
            holder.bookingID_item.setText("# " + listItems.get(position).bookingID + "  -  " + status);
            holder.datetime_item.setText(Utilities.getPUDateTime("SpecificTime", listItems.get(position).puDateTime));
            holder.address_item.setText(listItems.get(position).toString());
            
            // The first row gets the top background and the last the bottom one; with a single
            // row, position 0 matches first, so it gets the top style.
            if (position == 0) {
	    	    convertView.setBackgroundResource(R.drawable.table_row_top);
	        } else if (position == listItems.size() - 1) {
	    	    convertView.setBackgroundResource(R.drawable.table_row_bottom);
	        } else {
	    	    convertView.setBackgroundResource(R.drawable.table_row);
	        }
            
            // Status colours the ID label: Cancelled and NoJob red with white text, Completed
            // gray, any other status green; status must be non-null.
            if (status.equals("Cancelled") || status.equals("NoJob")) {
            	holder.bookingID_item.setTextColor(Color.WHITE);
            	holder.bookingID_item.setBackgroundResource(R.color.light_red);
            } else if (status.equals("Completed")) {
            	holder.bookingID_item.setTextColor(Color.BLACK);
            	holder.bookingID_item.setBackgroundResource(R.color.gray);
            } else {
            	holder.bookingID_item.setTextColor(Color.BLACK);
            	holder.bookingID_item.setBackgroundResource(R.color.light_green);
            }

            return convertView;
        }
    }

    private class ViewHolder {
    	private TextView bookingID_item = null;
    	private TextView datetime_item = null;
    	private TextView address_item = null;
    }
}
