/*
 * Edits one favourite booking template. It takes a Favourite from the launching intent, shows its
 * name, pickup and destination addresses, building type, car type and pickup remark, and writes
 * each user change straight back into that object. Address and remark edits come from picker
 * screens started for a result. Choosing a pickup suburb leads on to a street picker and then a
 * street-number picker, and each result updates the pickup label. Saving copies the current
 * contact onto the favourite, validates it, asks for confirmation, then calls the service on a
 * background task and returns the updated favourite to the caller with result code 11.
 */
package com.sollanor.favourite;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sollanor.R;
import com.sollanor.core.CabsActivity;
import com.sollanor.core.RemarkList;
import com.sollanor.core.StreetList;
import com.sollanor.core.StreetNumber;
import com.sollanor.core.SuburbList;
import com.sollanor.lib.Street;
import com.sollanor.lib.Suburb;
import com.sollanor.service.FavouriteService;
import com.sollanor.vo.Contact;
import com.sollanor.vo.Favourite;

import java.util.ArrayList;
import java.util.HashMap;

public class FavouriteInfo extends CabsActivity {

	/**
	 * Deserialized from the intent extras. Every listener changes this object in place, and it is
	 * the object handed back on a successful save.
	 */
	public Favourite favourite;
	private TableLayout favouriteInfoTable;
	private EditText favouriteNameField;	
	private TextView puAddressLabel;
	private TableRow puAddressCell;
	private TextView destAddressLabel;
	private TableRow destAddressCell;
	private TextView puRemarksLabel;
	private TableRow puRemarksCell;
	/**
	 * Which address the next suburb pick applies to, "PickUp" or "DropOff". It is set by the
	 * address row tapped just before the suburb list opens, and setSuburb reads it when the result
	 * arrives.
	 */
	private String locationType = "PickUp";
	private RadioButton buildingTypeBusinessButton;
	private RadioButton buildingTypeHouseButton;
	private EditText businessNameField;
	private View businessNameRow;
	private RadioButton carTypeAnyButton;
	private RadioButton carTypeWagonButton;
	/**
	 * Kept so favouriteSaved can read the error text of the last save after the task has finished.
	 */
	private SaveFavouriteTask saveFavouriteTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        optionsMenuResourceID = R.menu.favourite_info_menu;
        setContentView(R.layout.favourite_info);
        
        // Keeps the keyboard hidden when the screen opens, even though the name field is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Bundle extras = getIntent().getExtras();
		// Requires extras carrying a serialized favourite under this key; FavouriteList always
		// supplies one.
		favourite = (Favourite) extras.getSerializable(getString(R.string.serializable_favourite));
		           
        favouriteInfoTable = (TableLayout) findViewById(R.id.favouriteInfoTable);
		favouriteNameField = (EditText) findViewById(R.id.favouriteNameField);
		puAddressLabel = (TextView) findViewById(R.id.puAddressLabel);
		destAddressLabel = (TextView) findViewById(R.id.destAddressLabel);
		puRemarksLabel = (TextView) findViewById(R.id.puRemarksLabel);
		buildingTypeBusinessButton = (RadioButton) findViewById(R.id.radioBusiness);
		buildingTypeHouseButton = (RadioButton) findViewById(R.id.radioHouse);
		businessNameField = (EditText) findViewById(R.id.businessNameField);
		carTypeAnyButton = (RadioButton) findViewById(R.id.radioAny);
		carTypeWagonButton = (RadioButton) findViewById(R.id.radioWagon);
		
		favouriteNameField.setText(favourite.favouriteName);
		// Pickup is required, so an empty pickup address shows a red "Required". Destination
		// passes false, so an empty one is just blank.
		setLabelText(puAddressLabel, favourite.puLocation.toString(), true);
		setLabelText(destAddressLabel, favourite.destLocation.toString(), false);
		// Each button is checked on an exact string match, so a car type other than "Any" or
		// "Wagon" leaves both unchecked.
		carTypeAnyButton.setChecked(favourite.carType.equals("Any"));
		carTypeWagonButton.setChecked(favourite.carType.equals("Wagon"));
		
		puAddressCell = (TableRow) findViewById(R.id.puAddressCell);
		destAddressCell = (TableRow) findViewById(R.id.destAddressCell);
		puRemarksCell = (TableRow) findViewById(R.id.puRemarksCell);
		businessNameRow = (TableRow) findViewById(R.id.businessNameCell);
		
		// A pickup with a suburb but no street (street id 0) is incomplete, so the street picker
		// opens at once for that suburb.
		if (favourite.puLocation.suburb.suburbID > 0 && favourite.puLocation.street.streetID == 0) {
			@SuppressWarnings("unchecked")
			ArrayList<Object> mtdataStreets = (ArrayList<Object>) getIntent().getExtras().getSerializable("MTDataStreets");
			showStreetList(mtdataStreets);
		}
    	
		businessNameField.setText(favourite.puLocation.businessName);
		
		// Any building type other than "Business" (ignoring case) is shown as House.
		if (favourite.puLocation.buildingType.equalsIgnoreCase("Business")) {
			buildingTypeBusinessButton.setChecked(true);
			buildingTypeHouseButton.setChecked(false);
		}
		else {
			buildingTypeHouseButton.setChecked(true);
			buildingTypeBusinessButton.setChecked(false);
		}
		
		setCarType(favourite.carType);
    	puRemarksLabel.setText(favourite.puLocation.remark);
		
    	// Runs after the building type is known, so the business name row is shown or hidden to
    	// match it from the start.
    	setBuildingType();
    	
		// Each address row records which location it belongs to before the suburb list opens,
		// because the picker's reply carries only the suburb.
		puAddressCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				locationType = "PickUp";
				showSuburbList();				
			}
		});
		
		destAddressCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				locationType = "DropOff";
				showSuburbList();				
			}
		});
		
		// A building type click writes the model first, then setBuildingType reads it to show or
		// hide the business name row.
		buildingTypeBusinessButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				favourite.puLocation.buildingType = "Business";
				setBuildingType();
			}
		});
		
		buildingTypeHouseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				favourite.puLocation.buildingType = "House / Unit";
				setBuildingType();
			}
		});
		
		carTypeAnyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCarType("Any");
			}
		});
		
		carTypeWagonButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCarType("Wagon");
			}
		});
		
		puRemarksCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRemarkList();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The forward button saves, the same as the Save menu item.
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFavourite();
			}
		});
	}
	
	/**
	 * Keeps the business name row in the table only while the pickup is not "House / Unit".
	 * Looking it up through the table shows whether it is attached now, while businessNameRow
	 * keeps the view itself so it can be put back after removal.
	 */
	private void setBuildingType() {
		
		// if building type is house/unit, remove business name row from the table
		View thisBusinessNameRow = favouriteInfoTable.findViewById(R.id.businessNameCell);
		
		if (favourite.puLocation.buildingType.equalsIgnoreCase("House / Unit")) {
			if (thisBusinessNameRow != null) favouriteInfoTable.removeView(businessNameRow);
		}
		else {
			// Reinserts at a fixed index 4, which assumes the rows before it are unchanged.
			if (thisBusinessNameRow == null) favouriteInfoTable.addView(businessNameRow, 4);
		}
	}
    
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		
        // Back closes without setting a result; Save runs the same path as the forward button.
        switch (item.getItemId()) {      	
        	case R.id.back_item:
        		this.finish();
            break;
        	case R.id.save_item:
        		saveFavourite();
        	break;
        	default: result = super.onMenuItemSelected(featureId, item);
        }
        
        return result;
	}
	
	/**
	 * onActivityResult dispatches on resultCode, so each picker must reply with the matching code:
	 * 1 suburb, 2 street, 3 street number, 5 remark.
	 */
	private void showSuburbList() {
		Intent intent = new Intent(this, SuburbList.class);
		intent.putExtra("searchable", true);
		intent.putExtra("locationType", locationType);
		startActivityForResult(intent, 1);
	}
	
	private void showStreetList(ArrayList<Object> MTDataStreets) {
		Intent intent = new Intent(this, StreetList.class);	
		// The street picker is filtered by the pickup suburb's id.
		intent.putExtra("suburbID", favourite.puLocation.suburb.suburbID);
		intent.putExtra("searchable", true);
		startActivityForResult(intent, 2);
	}
	
	private void showStreetNumber() {
		Intent intent = new Intent(this, StreetNumber.class);
		startActivityForResult(intent, 3);
	}
	
	private void showRemarkList() {
		Intent intent = new Intent(this, RemarkList.class);	
		intent.putExtra("searchable", false);
		startActivityForResult(intent, 5);
	}
	
	/**
	 * Copies the form state into favourite and validates it. On failure it shows
	 * favourite.getError(). On success it asks for confirmation, and only after that starts
	 * SaveFavouriteTask behind a wait dialog.
	 */
	private void saveFavourite() {
			
		Contact contact = Contact.getInstance(FavouriteInfo.this);
		
		favourite.favouriteName = favouriteNameField.getText().toString();
		// The shared Contact is stamped on the favourite and on both locations, so all of them
		// hold the contact that is current at save time.
		favourite.contactName = contact.ContactName;
		favourite.contactPhone = contact.ContactPhone;
		favourite.puLocation.customerName = favourite.contactName;
		favourite.puLocation.customerPhone = favourite.contactPhone;
		favourite.destLocation.customerName = favourite.contactName;
		favourite.destLocation.customerPhone = favourite.contactPhone;
		// For any pickup not exactly "Business", the business name is cleared even if the hidden
		// field still holds text.
		favourite.puLocation.businessName = favourite.puLocation.buildingType.equals("Business") ? businessNameField.getText().toString() : "";
		
		if (!favourite.isValid()) {
    		popupDialogManager.showErrorMessage("Please Check", favourite.getError(), null);
    	}
    	else {
    		
    		popupDialogManager.showConfirmMessage("Please Confirm", "Save favourite?", new  DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int item) {
	            	popupDialogManager.showWaitMessage("Please Wait", "Saving favourite");
	            	saveFavouriteTask = new SaveFavouriteTask();
	            	saveFavouriteTask.execute();
	            }
	        } );
    	}
    }
	
	/**
	 * Runs FavouriteService.saveFavourite off the UI thread and reports through favouriteSaved. It
	 * always returns true; success is judged by whether the response's Error text is empty.
	 */
	class SaveFavouriteTask extends AsyncTask<Void, Void, Boolean> {

	    private String error = "";
		
		@Override
	    protected Boolean doInBackground(Void... params) {
			error = "";
	    	FavouriteService service = FavouriteService.getInstance(FavouriteInfo.this);
	    	HashMap<String, String> response = service.saveFavourite(favourite);
	    	// Error and FavouriteID come from the service's response map, and the id the service
	    	// returns is written back onto favourite.
	    	error = response.get("Error");
	    	favourite.favouriteID = Long.parseLong(response.get("FavouriteID"));
	        return true;
	    }
		 
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	// Non-empty error text means the save failed.
	    	favouriteSaved(favourite, error.length() > 0);
	    }
	    
	    public String getError() {
	    	return error;
	    }
	}
    
	/**
	 * On failure the error is shown and the screen stays open for correction. On success the
	 * updated favourite goes back under result code 11, which FavouriteList handles by reloading
	 * its list.
	 */
	public void favouriteSaved(Favourite fav, boolean inError) {
		favourite.favouriteID = fav.favouriteID;
		popupDialogManager.hideWaitMessage();
    	
    	if (inError)
    		popupDialogManager.showErrorMessage("Please Check", saveFavouriteTask.getError(), null);
    	else {							
    		Intent returnIntent = new Intent();
    		returnIntent.putExtra(getString(R.string.serializable_favourite), favourite);
    		setResult(11, returnIntent);
    		finish();
    	}	
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
        
        	case 1: // suburb
        		setSuburb((Suburb) data.getSerializableExtra(getString(R.string.serializable_suburb)));
        	break;
            
            case 2: // street        		
            	setStreet((Street) data.getSerializableExtra(getString(R.string.serializable_street)));
            break;
            
            case 3: // street number
            	setStreetNumber(data.getStringExtra("unitNumber"), 
            					data.getStringExtra("streetNumber"));
            	break;
            	
            case 5:	// remark
            	setRemark(data.getStringExtra("remark"));
            	break;
        }
    }
	
	/**
	 * For example, ("", true) shows a red "Required", ("", false) clears the text, and any
	 * non-empty text resets the normal colour. The blank, not-required case leaves the previous
	 * colour.
	 */
	private void setLabelText(TextView label, String labelText, boolean isRequired) {
		
		if (labelText.length() > 0) {
			label.setTextColor(getResources().getColor(R.color.text_color));
			label.setText(labelText);
		} else {
			if (isRequired) {
				label.setTextColor(getResources().getColor(R.color.red));
				label.setText("Required");	
			} else {
				label.setText("");
			}
		}
	}
	
	/**
	 * A pickup suburb resets the street and opens the street picker at once, so the pickup label
	 * updates only once a street is chosen. A destination needs only the suburb, so its label is
	 * set directly.
	 */
	private void setSuburb(Suburb suburb) {
		
		if (locationType.equalsIgnoreCase("PickUp")) {
			favourite.puLocation.street = new Street();
			favourite.puLocation.suburb = suburb;
			showStreetList(null);
		} else {
			favourite.destLocation.street = new Street();
			favourite.destLocation.suburb = suburb;
			setLabelText(destAddressLabel, suburb.suburbName, true);
		}
	}
	
	/**
	 * Updates the pickup label, then asks for the unit and street number, the last step of the
	 * pickup chain.
	 */
	private void setStreet(Street street) {
		
		favourite.puLocation.street = street;
		setLabelText(puAddressLabel, favourite.puLocation.toString(), true);
		showStreetNumber();
	}
	
	private void setStreetNumber(String unitNumber, String streetNumber) {
		
		favourite.puLocation.unitNumber = unitNumber;
		favourite.puLocation.streetNumber = streetNumber;
		setLabelText(puAddressLabel, favourite.puLocation.toString(), true);
	}
    
	/**
	 * Stores the remark on the pickup location, which is the only location that has a remarks row.
	 */
	private void setRemark(String remark) {
		favourite.puLocation.remark = remark;
		puRemarksLabel.setText(remark);
	}
	
	/**
	 * Changes only the model; the radio buttons already show the click.
	 */
	private void setCarType(String carType) {
		favourite.carType = carType;
	}
}
