/*
 * Wheelchair variant of the booking form. It marks the inherited booking as a wheelchair trip with
 * car type "Maxi" and writes the anchor-points radio choice and the wheelchair type straight into
 * it. The type is chosen from a dialog, and the anchor-points row is kept in the table only while
 * the type is Scooter.
 */
package com.sollanor.booking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.sollanor.R;

public class WheelchairBookingInfo extends BookingInfoBase {

	private TableRow wheelchairCell;
	private TableRow anchorPointsCell;
	private TextView wheelchairLabel;
	private RadioButton anchorPointsYesButton;
	private RadioButton anchorPointsNoButton;
	private CharSequence[] wcOptions = {"One Wheelchair", "Two Wheelchairs", "Scooter", "Cancel"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wheelchair_booking_info);
		initView();

		// This runs after initView, so the wheelchair flag is set once the view and its listeners
		// already exist.
		booking.wheelchair = 1;
	}

	@Override
	protected void initView() {
		super.initView();
		booking.carType = "Maxi";
		anchorPointsYesButton = (RadioButton) findViewById(R.id.radioAnchorPointsYes);
		anchorPointsNoButton = (RadioButton) findViewById(R.id.radioAnchorPointsNo);
		// Values of anchorPoints other than 0 or 1 leave both radio buttons unchecked.
		anchorPointsYesButton.setChecked(booking.anchorPoints == 1);
		anchorPointsNoButton.setChecked(booking.anchorPoints == 0);
		wheelchairCell = (TableRow) findViewById(R.id.wheelchairCell);
		anchorPointsCell = (TableRow) findViewById(R.id.anchorPointsCell);
		wheelchairLabel = (TextView) findViewById(R.id.wheelchairLabel);

		wheelchairCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(WheelchairBookingInfo.this);
				builder.setTitle("Please Select");
				builder.setItems(wcOptions, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int item) {
						// The last option, Cancel, is skipped because its index equals length
						// minus 1, so the booking is left unchanged.
						if (item < wcOptions.length - 1) {
							setWheelchairType(wcOptions[item].toString());
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		anchorPointsYesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				booking.anchorPoints = 1;
			}
		});

		anchorPointsNoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				booking.anchorPoints = 0;
			}
		});

		// The starting type comes from the first flag set, checked in the order one wheelchair,
		// two wheelchairs, then scooter. With no flag set, the empty string changes no flags and
		// removes the anchor-points row.
		String wcType = "";
		if (booking.oneWheelchair == 1) {
			wcType = "One Wheelchair";
		} else if (booking.twoWheelchairs == 1) {
			wcType = "Two Wheelchairs";
		} else if (booking.scooter == 1) {
			wcType = "Scooter";
		}

		setWheelchairType(wcType);
	}

	private void setWheelchairType(final String wcType) {
		View anchorPointRow = bookingInfoTable.findViewById(R.id.anchorPointsCell);

		int correction = 0;
		// A Business pickup adds one row to the insertion index, so the row goes at index 4
		// instead of 3. buildingType must not be null here.
		if (booking.puLocation.buildingType.equals("Business")) {
			correction++;
		}

		if (wcType.equals("One Wheelchair")) {
			booking.oneWheelchair = 1;
			booking.twoWheelchairs = 0;
			booking.scooter = 0;
		} else if (wcType.equals("Two Wheelchairs")) {
			booking.oneWheelchair = 0;
			booking.twoWheelchairs = 1;
			booking.scooter = 0;
		} else if (wcType.equals("Scooter")) {
			booking.oneWheelchair = 0;
			booking.twoWheelchairs = 0;
			booking.scooter = 1;
		}

		setLabelText(wheelchairLabel, wcType, true);

		if (wcType.equals("Scooter")) {
			// The row is looked up in the table to see whether it is attached. Adding it again
			// while it already has a parent would throw IllegalStateException.
			if (anchorPointRow == null) {
				bookingInfoTable.addView(anchorPointsCell, 2 + correction + 1);
			}
		} else {
			if (anchorPointRow != null) {
				bookingInfoTable.removeView(anchorPointsCell);
			}
		}
	}
}
