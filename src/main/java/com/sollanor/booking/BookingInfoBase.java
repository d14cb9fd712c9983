/*
 * An Android screen for editing and submitting a cab booking: pickup address, destination suburb,
 * building type, pickup time, remarks, passenger count and car type. onCreate loads the shared
 * booking, either from a stored favourite or from a serialized intent extra, and initView then
 * binds the table rows and their click listeners. Each row opens a picker activity with
 * startActivityForResult, and onActivityResult routes each returned value to a setter that writes
 * it into the booking and refreshes the matching label. createBooking validates and confirms the
 * booking, then runs CreateBookingTask under a 60 second timeout. bookingStatusUpdated ends that
 * wait and, on success, hands the booking back with result code 7.
 */
package com.sollanor.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.sollanor.dao.FavouriteDAO;
import com.sollanor.lib.Street;
import com.sollanor.lib.Suburb;
import com.sollanor.lib.Utilities;
import com.sollanor.service.CreateBookingTask;
import com.sollanor.service.IUpdateBookingStatusListener;
import com.sollanor.vo.Booking;
import com.sollanor.vo.Contact;
import com.sollanor.vo.Favourite;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class BookingInfoBase extends CabsActivity implements IUpdateBookingStatusListener {

	/**
	 * The one booking that every setter changes in place; createBooking sends it to the task and
	 * bookingStatusUpdated returns it.
	 */
	protected Booking booking;
	protected TextView puAddressLabel, destAddressLabel, puRemarksLabel, puDateTimeLabel;
	/**
	 * Either "PickUp" or "DropOff"; it is set just before the suburb list opens and tells
	 * setSuburb which location to write.
	 */
	protected String locationType = "PickUp";
	protected TableLayout bookingInfoTable;
	protected RadioButton buildingTypeBusinessButton, buildingTypeHouseButton, requestTypeNowButton, requestTypeLaterButton;
	protected TableRow puAddressCell, destAddressCell, puRemarksCell, puDateTimeCell, businessNameRow;
	protected EditText businessNameField;
	/**
	 * Holds the last error text reported by the booking task.
	 */
	protected String error = "";
	/**
	 * Used to post and cancel the booking timeout runnable.
	 */
	private Handler stopHandler = new Handler();
	protected CreateBookingTask createBookingTask;
	private TextView numPaxInfoLabel;
	private TableRow numPaxInfoCell;
	private TableRow carTypeAnyWagonRow;
	/**
	 * Index i stands for i + 1 passengers; the final "Cancel" entry maps to no count, and
	 * setNumPaxInfo ignores it.
	 */
	private CharSequence[] numPaxOptions = new CharSequence[]{"1 Passenger", "2 Passengers", "3 Passengers", "4 Passengers",
            "5 Passengers", "6 Passengers","7 Passengers", "8 Passengers", "9 Passengers", "10 Passengers", "11 Passengers", "Cancel"};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.optionsMenuResourceID = R.menu.booking_info_menu;
        
        Intent i = getIntent();
        // A favourite ID in the extras means the booking is built from a stored favourite instead
        // of a serialized booking.
        if (i.hasExtra("FID")) {
        	String favouriteID = i.getStringExtra("FID");
        	// The extra is removed so later reads of this intent do not load the favourite again.
        	i.removeExtra("FID");
        	FavouriteDAO favouriteDAO = FavouriteDAO.getInstance(this);
        	Favourite favourite = favouriteDAO.getFavourite(favouriteID);
        	// A favouriteID of 0 means the lookup found nothing, so an empty booking is used and a
        	// message is shown with the listener that stops the activity.
        	if (favourite.favouriteID != 0) {
            	booking = favourite.toBooking();
        	} else {
        		this.popupDialogManager.showInfoMessage("Unable to find this favourite", this.stopActivityListener);
        		booking = new Booking();
        	}
        } else {
    		booking = (Booking)i.getExtras().getSerializable(this.getString(R.string.serializable_booking));
        }
    }

	/**
	 * Relies on the layout already being set, because it uses findViewById, and on booking already
	 * being loaded in onCreate.
	 */
	protected void initView() {
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    	this.bookingInfoTable = (TableLayout)this.findViewById(R.id.bookingInfoTable);
    	this.puAddressLabel = (TextView)this.findViewById(R.id.puAddressLabel);
    	this.destAddressLabel = (TextView)this.findViewById(R.id.destAddressLabel);
    	this.puRemarksLabel = (TextView)this.findViewById(R.id.puRemarksLabel);
		this.buildingTypeBusinessButton = (RadioButton)this.findViewById(R.id.radioBusiness);
		this.buildingTypeHouseButton = (RadioButton)this.findViewById(R.id.radioHouse);
		this.businessNameField = (EditText)this.findViewById(R.id.businessNameField);
		this.requestTypeNowButton = (RadioButton)this.findViewById(R.id.radioNow);
		this.requestTypeLaterButton = (RadioButton)this.findViewById(R.id.radioLater);
		this.puDateTimeLabel = (TextView)this.findViewById(R.id.puDateTimeLabel);
		// Only the suburb is shown for the destination, because no street or number is ever picked
		// for it.
		this.setLabelText(this.puAddressLabel, booking.puLocation.toString(), true);
		this.setLabelText(this.destAddressLabel, booking.destLocation.suburb.toString(), true);
		this.requestTypeNowButton.setChecked(booking.puLocation.timeMode.equalsIgnoreCase("NextAvailable"));
		this.requestTypeLaterButton.setChecked(booking.puLocation.timeMode.equalsIgnoreCase("SpecificTime"));
		this.puAddressCell = (TableRow)this.findViewById(R.id.puAddressCell);
		this.destAddressCell = (TableRow)this.findViewById(R.id.destAddressCell);
		this.puRemarksCell = (TableRow)this.findViewById(R.id.puRemarksCell);
		this.puDateTimeCell = (TableRow)this.findViewById(R.id.puDateTimeCell);
		this.businessNameRow = (TableRow)this.findViewById(R.id.businessNameCell);
		this.carTypeAnyWagonRow = (TableRow)this.findViewById(R.id.carTypeAnyWagonRow);
		this.numPaxInfoLabel = (TextView)this.findViewById(R.id.numPaxInfoLabel);
		this.numPaxInfoCell = (TableRow)this.findViewById(R.id.numPaxInfoCell);

    	// A pickup with a suburb but no street (streetID 0) is incomplete, so the street picker
    	// opens at once to carry on the address chain.
    	if ((booking.puLocation.suburb.suburbID > 0) && (booking.puLocation.street.streetID == 0)) {
        	@SuppressWarnings("unchecked")
    		ArrayList<Object> mtdataStreets = (ArrayList<Object>)this.getIntent().getExtras().getSerializable("MTDataStreets");
			this.showStreetList(mtdataStreets);
    	}

    	this.businessNameField.setText(booking.puLocation.businessName);
    	if (booking.puLocation.buildingType.equalsIgnoreCase("Business")) {
    		this.buildingTypeBusinessButton.setChecked(true);
    		this.buildingTypeHouseButton.setChecked(false);
    	} else {
    		this.buildingTypeHouseButton.setChecked(true);
    		this.buildingTypeBusinessButton.setChecked(false);
    	}
    	// Adds or removes the business name row to match the radio state chosen above.
    	this.setBuildingType();
    	
    	// A null time is passed here; in NextAvailable mode setDateTime ignores it and stamps the
    	// current time.
    	this.setDateTime(null);
    	this.setRemark(booking.puLocation.remark);
    	
    	this.puAddressCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				locationType = "PickUp";
				showSuburbList();
			}
    	});
    	this.destAddressCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				locationType = "DropOff";
				showSuburbList();
			}
    	});
    	this.buildingTypeBusinessButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				booking.puLocation.buildingType = "Business";
				setBuildingType();
			}
    	});
    	this.buildingTypeHouseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// This string must match exactly the one setBuildingType tests to hide the
				// business name row.
				booking.puLocation.buildingType = "House / Unit";
				setBuildingType();
			}
    	});
    	this.puRemarksCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showRemarkList();
			}
    	});
    	this.requestTypeNowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				booking.puLocation.timeMode = "NextAvailable";
				setDateTime(null);
			}
    	});
    	// Choosing Later only opens the picker; timeMode becomes SpecificTime only when the picker
    	// returns result 4.
    	this.requestTypeLaterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDateTimePicker();
			}
    	});
    	this.puDateTimeCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDateTimePicker();
			}
    	});

    	// Layouts without a passenger row skip both the passenger and the car type handling.
    	if (this.numPaxInfoLabel != null) {
    		// Converts the stored count to an option index, for example pax 3 gives index 2, "3
    		// Passengers".
    		this.setNumPaxInfo(booking.puLocation.pax - 1);
    		this.numPaxInfoCell.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(BookingInfoBase.this);
    				builder.setTitle("Please Select");
    				builder.setItems(numPaxOptions, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int item) {
    						setNumPaxInfo(item);
    					}
    				});
    				AlertDialog dialog = builder.create();
    				dialog.show();
    			}
    		});

    		// More than four passengers forces a Maxi regardless of the stored car type.
    		setCarType((booking.puLocation.pax > 4) ? "Maxi" : booking.carType);
    	}
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// The forward button is wired here so that it also submits the booking.
    	this.forwardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			    createBooking();
			}
    	});
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on resultCode, not requestCode: each picker reports its value type as 1
		// suburb, 2 street, 3 street number, 4 date/time, 5 remark.
		switch (resultCode) {
		case 1:
			this.setSuburb((Suburb)data.getSerializableExtra(this.getString(R.string.serializable_suburb)));
			break;
		case 2:
			this.setStreet((Street)data.getSerializableExtra(this.getString(R.string.serializable_street)));
			break;
		case 3:
			this.setStreetNumber(data.getStringExtra("unitNumber"), data.getStringExtra("streetNumber"));
			break;
		case 4:
			// timeMode must be set first, because setDateTime reads it to choose between a
			// specific time and ASAP.
			booking.puLocation.timeMode = "SpecificTime";
			this.setDateTime((GregorianCalendar)data.getSerializableExtra("datetime"));
			break;
		case 5:
			this.setRemark(data.getStringExtra("remark"));
			break;
		// Any other code, such as a cancelled picker, only hides the keyboard and leaves the
		// booking unchanged.
		default:
			this.hideKeyboard();
			break;
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.back_item:
	            this.finish();
	            break;
	        case R.id.book_item:
	            createBooking();
	            break;
	        default:
	            return super.onMenuItemSelected(featureId, item);
	    }
	    // The back and book items are handled here, so the selection is reported as consumed.
	    return true;
	}

	/**
	 * Looks the row up inside the table to learn whether it is attached; the businessNameRow field
	 * keeps the view while it is removed, so it can be put back at index 2.
	 */
	protected void setBuildingType() {
		
		View thisBusinessNameRow = this.bookingInfoTable.findViewById(R.id.businessNameCell);
		
		if (booking.puLocation.buildingType.equalsIgnoreCase("House / Unit")) {
			if (thisBusinessNameRow != null) {
				this.bookingInfoTable.removeView(this.businessNameRow);
			}
    	} else {
    		if (thisBusinessNameRow == null) {
				this.bookingInfoTable.addView(this.businessNameRow, 2);
			}
    	}
	}

	private void hideKeyboard() {
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	protected void showSuburbList() {
		Intent i = new Intent(this, SuburbList.class);
		i.putExtra("searchable", true);
		i.putExtra("locationType", this.locationType);
		// Each request code equals the result code its picker sends back.
		startActivityForResult(i, 1);
	}

	/**
	 * Always uses the pickup suburb, because only the pickup address continues on to a street.
	 */
	protected void showStreetList(ArrayList<Object> MTDataStreets) {
		Intent i = new Intent(this, StreetList.class);
		i.putExtra("suburbID", booking.puLocation.suburb.suburbID);
		i.putExtra("searchable", true);
		startActivityForResult(i, 2);
	}

	protected void showStreetNumber() {
		Intent i = new Intent(this, StreetNumber.class);
		startActivityForResult(i, 3);
	}

	private void showRemarkList() {
		Intent i = new Intent(this, RemarkList.class);
		i.putExtra("searchable", false);
		startActivityForResult(i, 5);
	}

	protected void showDateTimePicker() {
		Intent i = new Intent(this, DateTimePicker.class);
		startActivityForResult(i, 4);
		// startActivityForResult returns at once, so this runs before any time is chosen; the Now
		// button is checked again while the mode is still NextAvailable, so a cancelled picker
		// leaves the radios consistent.
		if (booking.puLocation.timeMode.equals("NextAvailable")) {
			requestTypeNowButton.setChecked(true);
		}
	}

	/**
	 * Copies the stored contact into the booking and into both locations before validating.
	 */
	protected void createBooking() {
		boolean valid = true;
		Contact contact = Contact.getInstance(this);
		booking.contactName = contact.ContactName;
		booking.contactPhone = contact.ContactPhone;
		booking.puLocation.customerName = booking.contactName;
		booking.puLocation.customerPhone = booking.contactPhone;
		booking.destLocation.customerName = booking.contactName;
		booking.destLocation.customerPhone = booking.contactPhone;
		// The business name is sent only for Business buildings, otherwise it is cleared.
		booking.puLocation.businessName = booking.puLocation.buildingType.equals("Business") ? this.businessNameField.getText().toString() : "";

		if (!booking.isValid()) {
			valid = false;
			this.popupDialogManager.showErrorMessage("Please Check", booking.getError(), null);
		}
		
		if (valid) {
			this.popupDialogManager.showConfirmMessage("Please Confirm", "Book a cab?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					popupDialogManager.showWaitMessage("Please Wait", "Booking your cab");
					// A new task is built for each attempt, because an AsyncTask can be executed
					// only once.
					createBookingTask = new CreateBookingTask(BookingInfoBase.this);
					createBookingTask.execute(booking);
					// This times out after 60 s (60 * 1000 = 60000 ms). bookingStatusUpdated
					// removes the runnable once the task reports back.
					stopHandler.postDelayed(mStopSyncTask, (60 * 1000));
				}
			});
		}
	}

	@Override
	public void bookingStatusUpdated(Booking bkg, boolean inError) {
		booking.bookingID = bkg.bookingID;
		stopHandler.removeCallbacks(mStopSyncTask);
		this.popupDialogManager.hideWaitMessage();
		if (inError) {
			error = createBookingTask.getError();
			// On error the screen stays open, so the user can correct the booking and submit
			// again.
			this.popupDialogManager.showErrorMessage("Please Check", error, null);
		} else {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(this.getString(R.string.serializable_booking), booking);
			// Result code 7 hands the updated booking back to the calling activity.
			setResult(7, returnIntent);
			finish();
		}
	}

	/**
	 * Updates the value and style of the label for an address section based on whether the user has entered data
	 */
	protected void setLabelText(TextView label, String labelText, boolean isRequired) {
		// Empty required text turns red and shows "Required"; empty optional text is cleared
		// without its colour being reset.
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
	 * A pickup suburb resets the street and moves straight on to the street list; a destination
	 * suburb finishes the destination.
	 */
	protected void setSuburb(Suburb suburb) {
		if (this.locationType.equalsIgnoreCase("PickUp")) {
			booking.puLocation.street = new Street();	// clear street if suburb is changed
			booking.puLocation.suburb = suburb;
			this.showStreetList(null);
		} else {
			booking.destLocation.street = new Street();	// clear street if suburb is changed
			booking.destLocation.suburb = suburb;
			this.setLabelText(destAddressLabel, suburb.suburbName, true);
			this.hideKeyboard();
		}
	}

	/**
	 * Starts the last step of the pickup chain: suburb, then street, then street number.
	 */
	protected void setStreet(Street street) {
		booking.puLocation.street = street;
		this.setLabelText(puAddressLabel, booking.puLocation.toString(), true);
		this.showStreetNumber();
	}
	
	protected void setStreetNumber(String unitNumber, String streetNumber) {
		booking.puLocation.unitNumber = unitNumber;
		booking.puLocation.streetNumber = streetNumber;
		this.setLabelText(puAddressLabel, booking.puLocation.toString(), true);
		this.hideKeyboard();
	}

	protected void setDateTime(GregorianCalendar puDateTime) {
		// Indicate dateTime according to the timeMode, and set booking.expectedTime as either current date/time
		// or specific date/time
		this.requestTypeNowButton.setChecked(booking.puLocation.timeMode.equalsIgnoreCase("NextAvailable"));
		this.requestTypeLaterButton.setChecked(booking.puLocation.timeMode.equalsIgnoreCase("SpecificTime"));
		if (booking.puLocation.timeMode.equals("SpecificTime")) {
			// expectedTime is stored in the web service format, while the label uses the short
			// display format.
			booking.puLocation.expectedTime = Utilities.dateFormat(puDateTime, Utilities.DATETIME_WEBSERVICE_FORMAT); 
			puDateTimeLabel.setText(Utilities.dateFormat(puDateTime, Utilities.DATETIME_DISPLAY_FORMAT_SHORT));
		} else {
			booking.puLocation.expectedTime = Utilities.dateFormat(new GregorianCalendar(), Utilities.DATETIME_WEBSERVICE_FORMAT);
			puDateTimeLabel.setText("ASAP");
		}
	}

	protected void setRemark(String remark) {
		booking.puLocation.remark = remark;
		puRemarksLabel.setText(remark);
	}
	
	/**
	 * Index 5 sets pax to 6 and switches to Maxi; index 2 with a Maxi set goes back to "Any";
	 * index 11 ("Cancel") changes nothing.
	 */
	private void setNumPaxInfo(int index) {
		if (index < (numPaxOptions.length - 1)) {
			booking.puLocation.pax = index + 1;
			this.setLabelText(this.numPaxInfoLabel, numPaxOptions[index].toString(), true);
			if (booking.puLocation.pax > 4 && !booking.carType.equals("Maxi")) {
				this.setCarType("Maxi");
			} else if (booking.puLocation.pax <= 4 && booking.carType.equals("Maxi")) {
				this.setCarType("Any");
			}
			
		}
	}
	
	/**
	 * rows is counted before any insert, so the wagon row goes back four places from the end; for
	 * example, with 10 children it is added at index 6.
	 */
	protected void setCarType(String carType) {
		booking.carType = carType;
		View thisCarTypeAnyWagonRow = bookingInfoTable.findViewById(R.id.carTypeAnyWagonRow);
    	int rows = bookingInfoTable.getChildCount();
		if (carType.equals("Maxi")) {
			if (thisCarTypeAnyWagonRow != null) {
				this.bookingInfoTable.removeView(this.carTypeAnyWagonRow);
			}
		} else {
    		if (thisCarTypeAnyWagonRow == null) {
				this.bookingInfoTable.addView(this.carTypeAnyWagonRow, rows - 4);
			}
    	}
	}

	/**
	 * Fires 60 seconds after submission; it acts only while the task is still RUNNING, so a
	 * finished task is left alone.
	 */
	protected Runnable mStopSyncTask = new Runnable() {
		public void run() {
			if (createBookingTask != null && createBookingTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				// Cancels with interruption and closes the wait dialog; Retry runs createBooking
				// again, which validates and asks for confirmation again, while Cancel uses the
				// listener that stops the activity.
				createBookingTask.cancel(true);
				popupDialogManager.hideWaitMessage();
				popupDialogManager.showChoiceMessage("Please Check", "Request timed out. Retry or cancel?", "Retry", "Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						createBooking();
					}
				}, stopActivityListener);
			}
		}
	};

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, returnIntent);
		finish();
	}
}
