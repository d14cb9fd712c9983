/*
 * Searchable list screen that shows allItems grouped under letter header rows. onCreate builds an
 * adapter over listItems. Each change to the search text restarts a 500 ms delayed task, so the
 * filter runs only once typing pauses. The filter walks allItems and keeps items whose upper-cased
 * text starts with the upper-cased query, or all items when the query is empty, inserting a
 * LetterListItem whenever the first letter changes. publishResults swaps the result into
 * listItems, which getView and getCount read. StreetList and SuburbList fill allItems and post
 * mUpdateTimeTask themselves to show the first full list.
 */
package com.sollanor.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollanor.R;

import java.util.ArrayList;
import java.util.List;

public class ItemList extends CabsListActivity {
	
	private LinearLayout listView;
	protected TextView titleLabel;
	private LinearLayout searchRow;
	protected EditText searchField;
	
	private LayoutInflater mInflater;
		
	protected ArrayList<Object> listItems;
	protected ArrayList<Object> allItems;
	
	protected CustomAdapter adapter;
	
	/**
	 * Replaced in onCreate by the "searchable" extra, which reads false when the key is absent.
	 */
	protected boolean isSearchable = true;
	
	/**
	 * Read in onCreate, so a subclass can change it with its own field initializer.
	 */
	protected int contentViewResourceID = R.layout.generic_list;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentViewResourceID);

        // ensure keyboard window will not show on start up
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);        
        
        
        // get bundle parameters
        isSearchable = getIntent().getExtras().getBoolean("searchable");
        
        titleLabel = (TextView) findViewById(R.id.titleLabel);
        
        listView = (LinearLayout) findViewById(R.id.listView);
        
        searchRow = (LinearLayout) findViewById(R.id.searchRow);
        
        searchField = (EditText) findViewById(R.id.searchField);
        searchField.addTextChangedListener(filterTextWatcher);
        
        // Unsearchable lists drop the whole search row from the layout; the text watcher stays
        // attached, but the field is no longer shown.
        if (!isSearchable) {
        	listView.removeView(searchRow);
        }
        
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);        

        allItems = new ArrayList<Object>();
        listItems = new ArrayList<Object>();
        // The adapter gets the initial list, but getView and getCount read the listItems field, so
        // replacing that field changes what is shown.
        adapter = new CustomAdapter(this,R.layout.custom_row, R.id.row_item, listItems);
        setListAdapter(adapter);
        getListView().setTextFilterEnabled(true);
        getListView().setFastScrollEnabled(true);
    }
	
    /*
     * Handling the search filter functionality
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	// Cancelling the pending run before posting a new one means only the text present 500
        	// ms after the last change gets filtered.
        	mHandler.removeCallbacks(mUpdateTimeTask);
        	mHandler.postDelayed(mUpdateTimeTask, 500);
        }

    };
    
	protected Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			
			// Runs on the main thread through mHandler; Filter then does the matching on its own
			// worker thread.
			adapter.getFilter().filter(searchField.getText());
			
		}
	};	    
	
	protected Handler mHandler = new Handler();	    

	protected class CustomAdapter extends ArrayAdapter<Object> {

		private ItemFilter filter;
		
		public CustomAdapter(Context context, int resource,
				int textViewResourceId, List<Object> objects) {
			super(context, resource, textViewResourceId, objects);
		}
		
		protected class ItemFilter extends Filter { 
			/**
			 * A new list is filled on every pass, on the filter's thread, and becomes listItems only
			 * when publishResults runs on the UI thread.
			 */
			private ArrayList<Object> filteredItems = new ArrayList<Object>();
			
			@SuppressLint("DefaultLocale")
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();

				// Both the query and the items are upper-cased, so matching ignores case; for
				// example "ge" matches "George St".
				String prefixString = prefix==null?null:prefix.toString().toUpperCase();
				
				filteredItems = new ArrayList<Object>();
				
				Object listItem;
				String letter = "",currentLetter;
				
				// Example: with allItems "Abbot", "Avon" and "Bay", the query "AV" gives [A, Avon]
				// and an empty query gives [A, Abbot, Avon, B, Bay]. Headers are compared only
				// with the previous match, so unsorted input repeats letters.
				if (prefixString != null && prefixString.length() > 0) {
					for (int i = 0; i < allItems.size(); i++) {

						listItem = allItems.get(i);
						
						if (listItem.toString().toUpperCase().startsWith(prefixString)) {
							currentLetter = listItem.toString().toUpperCase().substring(0,1);
							if (!currentLetter.equals(letter)) {
								letter = currentLetter;
								filteredItems.add(new LetterListItem(letter));
							}
							filteredItems.add(listItem);
						}
					}
				} else {
					for (int i = 0; i < allItems.size(); i++) {
						listItem = allItems.get(i);
						currentLetter = listItem.toString().toUpperCase().substring(0,1);
						if (!currentLetter.equals(letter)) {
							letter = currentLetter;
							filteredItems.add(new LetterListItem(letter));
						}
						filteredItems.add(listItem);
					}
				}

				results.values = filteredItems;
				results.count = filteredItems.size();

				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence prefix, FilterResults results) {
				// Runs on the UI thread, so getView and getCount only ever see a complete list.
				listItems = (ArrayList<Object>) results.values;
				notifyDataSetChanged();
			}
		}
		
		@Override
		public Filter getFilter() {
			if (filter == null)
				filter = new ItemFilter();
			return filter;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Object listItem = listItems.get(position);
			View row;
			
			// Header rows and item rows use separate layouts. The first row gets a top variant and
			// the last item row a bottom variant, while a header at the last position uses the
			// plain letter layout.
			if (listItem.getClass().equals(LetterListItem.class)) {
				if (position==0) {
					row = mInflater.inflate(R.layout.custom_letter_row_top, null);
				} else {
					row = mInflater.inflate(R.layout.custom_letter_row, null);
				}
			} else {
				if (position==0) {
					row = mInflater.inflate(R.layout.custom_row_top, null);
				} else if (position==getCount()-1) {
					row = mInflater.inflate(R.layout.custom_row_bottom, null);
				} else {
					row = mInflater.inflate(R.layout.custom_row, null);					
				}							
			}

			// A new row is inflated on every call because convertView is not reused, so the holder
			// only saves the lookup within this call.
			ViewHolder holder = new ViewHolder(row);
			TextView item = holder.getItem();
			item.setText(listItem.toString());

			return row;
		}
		
		@Override
		public int getCount() {
			return listItems.size();
		}
	}

	private class ViewHolder {

		private TextView item = null;
		
		private View mRow;

		public ViewHolder(View row) {
			mRow = row;
		}

		/**
		 * Looks up row_item on the first call and keeps it for later calls.
		 */
		public TextView getItem() {

			if (null == item) {
				item = (TextView) mRow.findViewById(R.id.row_item);
			}
			return item;
		}

	}
	
	
}
