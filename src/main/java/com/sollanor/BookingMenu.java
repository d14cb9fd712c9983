/*
 * Booking entry screen where each table row starts a different way to choose a pickup: map, manual
 * entry, wheelchair booking, favourites, previous locations or a contact from the phone's address
 * book. Most child screens are started with request code 7. Any result that returns with result
 * code 7 carries a Booking, which is forwarded to BookingSummary. A contact pick returns under
 * request code 13, and its postal address text is matched through LocationDAO before BookingInfo
 * opens with that pickup filled in.
 */
package com.sollanor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TableRow;

import com.sollanor.booking.BookingInfo;
import com.sollanor.booking.BookingSummary;
import com.sollanor.booking.LocationList;
import com.sollanor.booking.MapBooking;
import com.sollanor.booking.WheelchairBookingInfo;
import com.sollanor.core.CabsActivity;
import com.sollanor.dao.LocationDAO;
import com.sollanor.favourite.FavouriteList;
import com.sollanor.lib.Address;
import com.sollanor.vo.Booking;

import java.util.Vector;

	@SuppressLint("DefaultLocale") public class BookingMenu extends CabsActivity {
		
		/**
		 * Created on first use by checkBookingPrerequisites and then reused, so the manual and
		 * wheelchair screens get the same Booking object.
		 */
		private Booking booking;
		
		private TableRow mapBookingCell;
		private TableRow manualBookingCell;
		private TableRow favouritesCell;
		private TableRow previousLocationsCell;
		private TableRow addressBookCell;
		private TableRow wheelchairBookingCell;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booking_menu);
		
		//Get pointers to items in the view.
		mapBookingCell = (TableRow)findViewById(R.id.mapBookingCell);
		manualBookingCell = (TableRow)findViewById(R.id.manualBookingCell);
		favouritesCell = (TableRow)findViewById(R.id.favouritesCell);
		previousLocationsCell = (TableRow)findViewById(R.id.previousLocationsCell);
		addressBookCell = (TableRow)findViewById(R.id.addressBookCell);
		wheelchairBookingCell = (TableRow)findViewById(R.id.wheelchairBookingCell);

		//Add event handlers.
		mapBookingCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMapBooking();
			}
		});
		
		manualBookingCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showBookingInfo();
			}
		});
		
		favouritesCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFavourites();
			}
		});
		
		previousLocationsCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLocations();
			}
		});		

		addressBookCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doAddressBook();
			}
		});	

		
		wheelchairBookingCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showWheelchairBooking();
			}
		});	
		
	}

	/**
	 * A favourite ID in the launching intent is used once. The extra is removed before BookingInfo
	 * starts, so coming back to this screen does not open it again.
	 */
	protected void onResume() {
		super.onResume();
		
		Intent i = getIntent();
		if (i.hasExtra("FID")) {
			String favID = i.getStringExtra("FID");
			i.removeExtra("FID");
			
			// we can skip straight to booking info this time
			Intent intent = new Intent(BookingMenu.this, BookingInfo.class);
			intent.putExtra("FID", favID);
			startActivityForResult(intent, 7);
		} 
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     // This switches on the result code, not the request code, so any child that finishes with
	     // code 7 is expected to return a Booking under the serializable_booking key.
	     switch (resultCode) {
	         case 7:
                 Booking booking = (Booking)data.getSerializableExtra(getString(R.string.serializable_booking));
	        	 Intent i = new Intent(BookingMenu.this, BookingSummary.class);
	        	 i.putExtra(getString(R.string.serializable_booking), booking);
	        	 startActivity(i);
	             break;
	     } 
	     switch (requestCode) {
	         // Request code 13 is the address-book pick. Data is null when the picker is closed
	         // without a choice, hence the guard.
	         case 13:
	        	 if (data!=null) {
	        		 getContactInfo(data);
	        	 }
	    } 
	 }
	
	private boolean checkBookingPrerequisites() {
		// ensure contact info is specified
		if (! checkContact())
			return false;
		
		// create a new booking object
		if (booking==null) {
			booking = new Booking();
		} 
		return true;
	}
	
	private void showMapBooking() {
		if (checkContact()) {
			Intent i = new Intent(BookingMenu.this, MapBooking.class);
			startActivityForResult(i, 7);		
		}
	}
	
	private void showFavourites() {
		if (checkContact()) {
			// Favourites are started without a result, so nothing chosen there returns through
			// onActivityResult.
			Intent i = new Intent(BookingMenu.this, FavouriteList.class);
			startActivity(i);
		}
	}
	
	private void showLocations() {
		if (checkContact()) {
			Intent i = new Intent(BookingMenu.this, LocationList.class);
			i.putExtra("searchable", false);
			startActivityForResult(i, 7);
		}
	}
	
	/**
	 * Unlike the other entries, this one is not gated on checkContact(). The picked contact URI
	 * returns under request code 13.
	 */
	private void doAddressBook() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		startActivityForResult(intent, 13);
	}
	
	
	/**
	 * Shared by the manual and wheelchair entries. It passes the stored booking to objClass under
	 * the serializable_booking key, and only if checkBookingPrerequisites passes.
	 */
	private void showBooking(Class<?> objClass) {

		if (checkBookingPrerequisites()) {
			Bundle extras = new Bundle();
			extras.putSerializable(getString(R.string.serializable_booking), booking);
	
			Intent i = new Intent(BookingMenu.this, objClass);
			i.putExtras(extras);
			
			startActivityForResult(i, 7);
		}
	}
	
	private void showBookingInfo() {
		showBooking(BookingInfo.class);
	}

	private void showWheelchairBooking() {
		showBooking(WheelchairBookingInfo.class);
	}
	
	
	/**
	 * The picked URI is queried for contact IDs, then StructuredPostal rows are queried for each
	 * ID. No usable address shows an error, exactly one books straight away, and two or more open
	 * a chooser.
	 */
	protected void getContactInfo(Intent data) {
		ContentResolver cr = getContentResolver();
		Vector <ContactAddress> addresses = new Vector <ContactAddress>();

		Cursor cur = cr.query(data.getData(), null, null, null, null);
		while (cur.moveToNext()) {
			String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));  
			Cursor addrCur = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[] { id }, null);  	
			while (addrCur.moveToNext()) {
				ContactAddress address = new ContactAddress();
				address.street = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
				address.city = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
				address.state = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
				address.type = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
				// Rows with a null or blank street are dropped, so a contact whose only address
				// has just a city counts as having none.
				if ((address.street!=null) && (address.street.trim().length()>0) )
					addresses.add(address);
			} 
			addrCur.close();
		}
		cur.close();
		
		if (addresses.size()==0) {
			popupDialogManager.showErrorMessage("Please Check", "Contact does not have a valid address", null);
		} else if (addresses.size()==1) {
			bookFromContactAddress(addresses.get(0));
		} else {
			// The dialog listener indexes the same list the labels were built from, so item
			// positions match addressChoices.
			final Vector<ContactAddress> contactAddresses = addresses;
			CharSequence[] addressChoices = new String[addresses.size()];
			for (int i=0; i<addresses.size(); i++) {
				addressChoices[i] =(addresses.get(i).street + " " + addresses.get(i).city).trim(); 
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(BookingMenu.this);
			builder.setTitle("Please Select");
			builder.setItems(addressChoices, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	bookFromContactAddress(contactAddresses.get(item));
			    }
			});
			AlertDialog alert = builder.create();
			
			alert.show();
		}
	}
	
	/**
	 * The text is normalised before the pattern search: symbols become spaces, runs of spaces
	 * collapse and case is lowered. For example, "Unit 4/10 Main St." becomes "unit 4 10 main st
	 * ".
	 */
	private void bookFromContactString(String stringAddress) {
		// strip non alphanumeric chars
		stringAddress = stringAddress.replaceAll("[^A-Za-z0-9 ]", " ");
		stringAddress = stringAddress.replaceAll("[ ]{2,}", " ");
		stringAddress = stringAddress.toLowerCase();
		
		LocationDAO locationDAO = LocationDAO.getInstance(this);
		Address address = locationDAO.searchValidAddressPattern(stringAddress);
		// A suburbID above zero means the search found a suburb. Anything else is reported as no
		// valid address.
		if (address.suburb.suburbID>0) {
			// see if there is a house number before the street name
			int index = stringAddress.indexOf(address.street.toString().toLowerCase() + " " + address.suburb.toString().toLowerCase());
			// Text before the matched street-and-suburb text becomes the house number, with spaces
			// turned into hyphens. In "4 10 main st carlton", a match at index 5 gives "4-10".
			// Index 0 (nothing before it) or -1 (not found) gives "At".
			if (index<=0)
				address.streetNumber = "At";
			else 
				address.streetNumber = stringAddress.substring(0, index-1).replaceAll(" ", "-");

			// Suburb and street both need positive IDs. When only the suburb matched, nothing is
			// launched and no message is shown.
			if ((address.suburb.suburbID>0) && (address.street.streetID>0)) {
				// we got a match
				Booking booking = new Booking();
				booking.puLocation.suburb = address.suburb;
				booking.puLocation.street = address.street;
				booking.puLocation.streetNumber = address.streetNumber;

				Bundle extras = new Bundle();
				extras.putSerializable(getString(R.string.serializable_booking), booking);
				Intent i = new Intent(BookingMenu.this, BookingInfo.class);
				i.putExtras(extras);
				startActivityForResult(i, 7);
			} 
		} else
			popupDialogManager.showErrorMessage("Please Check", "Contact does not have a valid address", null);
	
	}
	
	/**
	 * Street and city are joined with a space, or the street is used alone when city is null. An
	 * empty result shows the same error as getContactInfo.
	 */
	private void bookFromContactAddress(ContactAddress contactAddress) {
		String addressText;
		
		if (contactAddress.city==null)
			addressText = contactAddress.street;
		else
			addressText = contactAddress.street + " " + contactAddress.city;
		
		if ((addressText==null) || (addressText.length()==0))
			popupDialogManager.showErrorMessage("Please Check", "Contact does not have a valid address", null);
		else 
			bookFromContactString(addressText);
	}
	
	/**
	 * Holds one postal row of a contact. getContactInfo fills all four fields, but only street and
	 * city feed the address text.
	 */
	class ContactAddress {
		public String type;
		public String street;
		public String city;
		public String state;
	}
}
