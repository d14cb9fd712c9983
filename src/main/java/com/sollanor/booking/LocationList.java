/*
 * Lists previously used locations loaded from the booking DAO. Tapping an entry builds a new
 * Booking whose pickup location copies that entry's fields, then opens BookingInfo with it. When a
 * child screen returns result code 7, the booking it returned is passed back to this screen's
 * caller with the same code, and this screen closes.
 */
package com.sollanor.booking;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.sollanor.R;
import com.sollanor.core.ItemList;
import com.sollanor.dao.BookingDAO;
import com.sollanor.vo.Booking;

public class LocationList extends ItemList {

	private BookingDAO bookingDAO = BookingDAO.getInstance(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout ID is assigned before super.onCreate runs, while titleLabel and listItems are
		// used only after it.
		contentViewResourceID = R.layout.location_list;
		super.onCreate(savedInstanceState);

		optionsMenuResourceID = R.menu.location_list_menu;
		titleLabel.setText("PREVIOUS LOCATIONS");
		listItems = bookingDAO.getLocations();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// The tapped position indexes listItems, so every entry must be a LocationListItem. The ID
		// strings are parsed to numbers, so a non-numeric ID throws NumberFormatException; the
		// default "0" parses to 0.
		LocationListItem locationItem = (LocationListItem) listItems.get(position);
		Booking booking = new Booking();
		booking.puLocation.buildingType = locationItem.buildingType;
		booking.puLocation.businessName = locationItem.businessName;
		booking.puLocation.unitNumber = locationItem.unitNumber;
		booking.puLocation.streetNumber = locationItem.streetNumber;
		booking.puLocation.street.streetID = Long.parseLong(locationItem.streetID);
		booking.puLocation.street.streetName = locationItem.streetName;
		booking.puLocation.street.designationID = Integer.parseInt(locationItem.designationID);
		booking.puLocation.street.designationName = locationItem.designationName;
		booking.puLocation.suburb.suburbID = Long.parseLong(locationItem.suburbID);
		booking.puLocation.suburb.suburbName = locationItem.suburbName;

		Intent i = new Intent(this, BookingInfo.class);
		i.putExtra(getString(R.string.serializable_booking), booking);
		// The code 7 passed here is the same value onActivityResult later checks as the result
		// code.
		startActivityForResult(i, 7);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {
			case R.id.back_item:
				finish();
				break;
			default:
				retVal = super.onMenuItemSelected(featureId, item);
				break;
		}

		return retVal;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// This switches on resultCode, not requestCode, so any child that finishes with 7 and a
		// booking extra makes this screen forward that booking and finish.
		switch (resultCode) {
			case 7:
				Booking booking = (Booking) data.getSerializableExtra(getString(R.string.serializable_booking));
				Intent returnIntent = new Intent();
				returnIntent.putExtra(getString(R.string.serializable_booking), booking);
				setResult(7, returnIntent);
				finish();
				break;
			default:
				break;
		}
	}
}
