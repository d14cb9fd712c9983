/*
 * Shows one booking's details and lets the user refresh its status, cancel it or leave feedback.
 * onCreate reads the Booking from the launching intent, fills the labels, works out the car type
 * and calls updateUIByStatus to show or hide the action rows. onStart runs one automatic status
 * check for bookings that are not yet cancelled or completed. checkStatus and cancelBooking start
 * background tasks, show a wait dialog and post a timeout. Both tasks report back through
 * bookingStatusUpdated, with currentTask telling which one is outstanding. finish tells the caller
 * whether the status changed since launch.
 */
package com.sollanor.booking;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sollanor.R;
import com.sollanor.core.CabsActivity;
import com.sollanor.lib.Utilities;
import com.sollanor.service.CancelBookingTask;
import com.sollanor.service.IUpdateBookingStatusListener;
import com.sollanor.service.UpdateBookingStatusTask;
import com.sollanor.vo.Booking;

public class BookingSummary extends CabsActivity implements IUpdateBookingStatusListener {

	private Booking booking;

	private TableLayout	bookingSummaryTable;
	private TableRow	statusCell;
	private TextView	statusLabel;
	private TableRow	cancelCell;
	private TableRow	feedbackCell;
	private ImageView	statusDisclosureIcon;
	/**
	 * True while a status or cancel task is outstanding. bookingStatusUpdated clears it, and the
	 * timeout runnable acts only while it is still set.
	 */
	private boolean		updating			= false;
	/**
	 * Holds "GetBookingStatus" or "CancelBooking". It decides which task's error text is shown and
	 * whether the timeout reports a connection failure.
	 */
	private String		currentTask			= "";
	private UpdateBookingStatusTask	bookingStatusTask;
	/**
	 * Makes the first successful status result, which comes from the automatic check in onStart,
	 * only refresh the UI without popping a message or opening the map.
	 */
	private boolean		initFlag			= true;
	private CancelBookingTask	cancelBookingTask;

	/**
	 * Limits the automatic check to the first onStart, so returning from the map or feedback
	 * screens does not trigger another request.
	 */
	private boolean firstTimeFlag	= true;
	/**
	 * The status at launch. finish compares it with the latest status to report a change.
	 */
	private String	initStatus		= "";
	
	View.OnClickListener	checkStatusListener		= new View.OnClickListener() {
														public void onClick(View v) {
															checkStatus();
														}
													};
	View.OnClickListener	cancelBookingListener	= new View.OnClickListener() {
														public void onClick(View v) {
															cancelBooking();
														}
													};
	View.OnClickListener	addFeedbackListener	= new View.OnClickListener() {
														public void onClick(View v) {
															addFeedback();
														}
													};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.booking_summary);
		optionsMenuResourceID = R.menu.back_button_menu;

		// get booking
		Bundle extras = getIntent().getExtras();
		// The intent must carry the booking under this key. Otherwise extras or booking is null
		// and the next line throws.
		booking = (Booking) extras.getSerializable(getString(R.string.serializable_booking));
		initStatus = booking.status;

		// -----------------------------------
		// set up labels
		// -----------------------------------

		// get references to containers, cells & labels
		bookingSummaryTable = (TableLayout) findViewById(R.id.bookingSummaryTable);
		TextView bookingIDLabel = (TextView) findViewById(R.id.bookingIDLabel);
		TextView puAddressLabel = (TextView) findViewById(R.id.puAddressLabel);
		TextView destAddressLabel = (TextView) findViewById(R.id.destAddressLabel);
		TextView puRemarksLabel = (TextView) findViewById(R.id.puRemarksLabel);
		TextView puDateTimeLabel = (TextView) findViewById(R.id.puDateTimeLabel);
		TextView buildingTypeValue = (TextView) findViewById(R.id.buildingTypeValue);
		TextView carTypeLabel = (TextView) findViewById(R.id.carTypeLabel);
		statusCell = (TableRow) findViewById(R.id.statusCell);
		statusLabel = (TextView) findViewById(R.id.statusLabel);
		cancelCell = (TableRow) findViewById(R.id.cancelCell);
		feedbackCell = (TableRow) findViewById(R.id.feedbackCell);
		statusDisclosureIcon = (ImageView) findViewById(R.id.statusDisclosureIcon);
		String buildingType;

		// set text for labels
		bookingIDLabel.setText(Long.toString(booking.bookingID));
		puAddressLabel.setText(booking.puLocation.toString());
		destAddressLabel.setText(booking.destLocation.toString());
		puRemarksLabel.setText(booking.puLocation.remark);
		puDateTimeLabel.setText(Utilities.getPUDateTime(booking.puLocation.timeMode, booking.puLocation.expectedTime));
		// A Business pickup shows its business name unless that name is blank. Every other
		// building type shows "House / Unit".
		if (booking.puLocation.buildingType.equals("Business")) {
			buildingType = booking.puLocation.businessName.trim().length() > 0 ? booking.puLocation.businessName : "Business";
		} else {
			buildingType = "House / Unit";
		}
		buildingTypeValue.setText(buildingType);
		// This overrides the text set a few lines above, so a blank or whitespace-only remark
		// shows "No Notes".
		puRemarksLabel.setText(booking.puLocation.remark.trim().length() > 0 ? booking.puLocation.remark : "No Notes");

		// set car type
		String carType;
		// Any wheelchair or scooter flag, or more than four passengers, gives "Maxi". Wheelchair
		// or scooter flags also append the van suffix. For example, scooter = 1 with 3 passengers
		// gives "Maxi - Wheelchair Van", 6 passengers with no flags gives "Maxi", and 4 passengers
		// gives "Any".
		if (booking.carType.equals("Wagon")) {
			carType = "Wagon";
		} else {
			if (booking.oneWheelchair == 1
					|| booking.twoWheelchairs == 1
					|| booking.scooter == 1
					|| booking.puLocation.pax > 4)
					carType = "Maxi";
			else
				carType = "Any";

			// wheel chair lift van
			if (booking.oneWheelchair == 1
					|| booking.twoWheelchairs == 1
					|| booking.scooter == 1)
				carType += " - Wheelchair Van";
		}
		carTypeLabel.setText(carType);

		// update status label and cancel button
		updateUIByStatus();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// First time.
		if (firstTimeFlag) {
			firstTimeFlag = false;
			if (booking != null) {
				// Only these two exact status strings skip the automatic check, so a "PickedUp"
				// booking is still checked once.
				if (!booking.status.equals("Cancelled")
						&& !booking.status.equals("Completed")) {
					checkStatus();
				}
			}
		}

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.back_item:
				finish();
				return true;
			default:
				return super.onMenuItemSelected(featureId, item);
		}
	}

	public void finish() {
		Intent returnIntent = new Intent();
		// Exact string comparison, so any status returned by a check or cancel that differs from
		// the launch status reports true.
		if (initStatus.equals(booking.status))
			returnIntent.putExtra("statusChanged", false);
		else
			returnIntent.putExtra("statusChanged", true);
		// The result code is always 14, whatever the outcome. The caller distinguishes the outcome
		// only through the extra.
		setResult(14, returnIntent);
		super.finish();
	}

	private void updateUIByStatus() {
		// update status label
		statusLabel.setText(Utilities.getStatusDescription(booking.status, booking.puLocation.timeMode, booking.puLocation.expectedTime,
				booking.carNumber));

		// add / remove Cancel and Status buttons according to booking status
		View thisCancelCell = bookingSummaryTable.findViewById(R.id.cancelCell);
		// findViewById returns null for a row that was removed earlier. These lookups therefore
		// tell whether each row is currently attached, and that lets the code below avoid adding a
		// view twice, which throws because it already has a parent, or removing a view that is
		// absent.
		View thisFeedbackCell = bookingSummaryTable.findViewById(R.id.feedbackCell);
		View imgButton = statusCell.findViewById(R.id.statusDisclosureIcon);
		// Case-insensitive matching, unlike onStart and bookingStatusUpdated, which compare
		// exactly.
		if (booking.status.equalsIgnoreCase("PickedUp") || booking.status.equalsIgnoreCase("Completed") || booking.status.equalsIgnoreCase("Cancelled")) {
			// no cancel & recheck for picked up, completed & cancelled bookings
			if (thisCancelCell != null)
				bookingSummaryTable.removeView(cancelCell);

			if (imgButton != null)
				statusCell.removeView(statusDisclosureIcon);

			// disable buttons
			statusCell.setOnClickListener(null);
			cancelCell.setOnClickListener(null);

		} else {

			// A re-added row is appended at the end of the table rather than returned to its
			// layout position.
			if (thisCancelCell == null)
				bookingSummaryTable.addView(cancelCell);

			if (imgButton == null)
				statusCell.addView(statusDisclosureIcon);

			// enable buttons
			statusCell.setOnClickListener(checkStatusListener);
			cancelCell.setOnClickListener(cancelBookingListener);
		}

		// feedback only for completed bookings
		feedbackCell.setOnClickListener(addFeedbackListener);
		if (booking.status.equalsIgnoreCase("Completed")) {
			if (thisFeedbackCell == null)
				bookingSummaryTable.addView(feedbackCell);
		} else {
			if (thisFeedbackCell != null)
				bookingSummaryTable.removeView(feedbackCell);
		}
	}

	// check booking status
	private void checkStatus() {

		// Set before the task starts so the callback and the timeout know which request they
		// belong to.
		currentTask = "GetBookingStatus";

		//show wait message
		popupDialogManager.showWaitMessage("Please Wait", "Requesting booking status");

		// start updating status in another thread
		bookingStatusTask = new UpdateBookingStatusTask(this, this);
		bookingStatusTask.execute(booking);
		updating = true;
		// After 20 seconds without a callback, the timeout only hides the wait dialog for a status
		// check. No error is shown and the task is not cancelled, so a late result can still
		// arrive and update the screen.
		stopHandler.postDelayed(mStopUpdatingTask, 20000);
	}

	// cancel this booking
	private void cancelBooking() {

		// Set before the confirmation dialog, so it stays "CancelBooking" even if the user
		// declines.
		currentTask = "CancelBooking";
		
		//show confirm message
		popupDialogManager.showConfirmMessage("Please Confirm", "Cancel this booking?", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// start updating status in another thread
				cancelBookingTask = new CancelBookingTask(BookingSummary.this, BookingSummary.this);

				//show wait message
				popupDialogManager.showWaitMessage("Please Wait", "Updating booking status");

				cancelBookingTask.execute(booking);
				updating = true;
				// Cancel uses a shorter 10-second timeout. On expiry the runnable stops the task
				// and shows a connection error.
				stopHandler.postDelayed(mStopUpdatingTask, 10000);
			}
		});
	}

	// return from check status
	public void bookingStatusUpdated(Booking bkg, boolean inError) {

		// Both tasks call back here. Clearing the flag and removing the posted timeout stops the
		// timeout from later hiding a dialog shown below or reporting a false failure.
		updating = false;

		popupDialogManager.hideWaitMessage();

		stopHandler.removeCallbacks(mStopUpdatingTask);

		if (inError) {

			// show error of the task that reported it
			if (currentTask.equals("CancelBooking") && cancelBookingTask != null)
				popupDialogManager.showErrorMessage("Please Check", cancelBookingTask.getError(), null);
			
			else if (bookingStatusTask != null)
				popupDialogManager.showErrorMessage("Please Check", bookingStatusTask.getError(), null);

		} else {

			// Replaces the booking with the returned one, so the UI and finish use the new status.
			booking = bkg;
			updateUIByStatus();

			// Status messages and the map follow only a status check. A successful cancel just
			// refreshes the rows.
			if (currentTask.equals("GetBookingStatus")) {

				// skip first call
				if (initFlag) {
					initFlag = false;
					return;
				}

				// show map for assigned booking
				if (booking.status.equals("Assigned")) {

					// A latitude or longitude of exactly 0, empty or non-numeric counts as an
					// unknown location.
					if (booking.carNumber.length() > 0
							&& Math.abs(Utilities.parseCoordinate(booking.carLatitude)) > 0
							&& Math.abs(Utilities.parseCoordinate(booking.carLongitude)) > 0) {

						// wait a while before showing map
						//show wait message
						popupDialogManager.showWaitMessage("Please Wait", "Map will show in a few moments");
						
						// The wait dialog stays up during this 1-second delay, and showCarLocation
						// hides it after starting CarLocation.
						showCarLocationHandler.postDelayed(showCarLocationRunnable, 1000);

					} else {
						// show error message
						popupDialogManager.showErrorMessage("Please Check", "Car location is unknown", null);
					}

				} else if (booking.status.equals("NotDispatched")) {

					// show error message
					popupDialogManager.showErrorMessage("Please Check", "Booking will be dispatched 10 minutes prior to pickup time", null);

				} else if (booking.status.equals("Dispatching")) {

					// show error message
					popupDialogManager.showErrorMessage("Please Check", "Waiting for a driver to accept booking", null);

				} else if (booking.status.equals("PickedUp")) {

					// show error message
					popupDialogManager.showErrorMessage("Please Check", "driver picked up booked passenger", null);

				} else if (booking.status.equals("Cancelled")) {

					// show error message
					popupDialogManager.showErrorMessage("Please Check", "Booking is cancelled", null);

				} else if (booking.status.equals("Completed")) {

					// show error message
					popupDialogManager.showErrorMessage("Please Check", "Booking is complete", null);

				} else if (booking.status.equals("Undefined")) {

					// show error message
					popupDialogManager.showErrorMessage("Please Check", "Error occurred. Please call Example Taxi Co", stopActivityListener);
				}
			}
		}
	}

	Handler	showCarLocationHandler	= new Handler();
	private Runnable showCarLocationRunnable = new Runnable() {
		public void run() {
			showCarLocation();
		}
	};
	
	// show car location
	private void showCarLocation() {

		// start CarLocation activity
		Intent i = new Intent(BookingSummary.this, CarLocation.class);
		// CarLocation receives the latest booking, including the car coordinates just fetched.
		i.putExtra(getString(R.string.serializable_booking), booking);
		startActivity(i);
		
		//hide wait message
		popupDialogManager.hideWaitMessage();
	}
	
	private void addFeedback() {

		Intent i = new Intent(this, BookingFeedback.class);
		// BookingFeedback receives the booking under the same key used to launch this screen.
		i.putExtra(getString(R.string.serializable_booking), booking);
		startActivity(i);
	}

	// stop updating status after a timeout
	Handler				stopHandler			= new Handler();
	protected Runnable	mStopUpdatingTask	= new Runnable() {
												public void run() {
													// Acts only if no callback has arrived. When one
													// has, bookingStatusUpdated already removed this
													// runnable.
													if (updating) {
														updating = false;
														//hide wait message
														popupDialogManager.hideWaitMessage();
														if (currentTask.equals("CancelBooking")) {
															// The running cancel task is interrupted, and the
															// connection error is shown even if the task had
															// already finished.
															if (cancelBookingTask != null && cancelBookingTask.getStatus().equals(AsyncTask.Status.RUNNING))
																cancelBookingTask.cancel(true);
															popupDialogManager.showErrorMessage("Please Check", "Unable to connect. Please try again or call Example Taxi Co", null);
														}
													}
												}
											};
}
