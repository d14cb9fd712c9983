/*
 * Collects a fare query (pickup and drop-off addresses, weekday or weekend, and whether a night
 * surcharge applies) in one FareEstimatorData. Tapping an address row starts a chain of child
 * screens: suburb list, then street list, then street number. Each screen's answer comes back
 * through onActivityResult. The shared locationType field decides whether each answer fills the
 * pickup or the drop-off location. The forward button and the estimate menu item both run
 * estimateFare, which either shows the validation error or hands the data to FareEstimatorMap.
 */
package com.sollanor.fareestimator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.sollanor.R;
import com.sollanor.core.CabsActivity;
import com.sollanor.core.StreetList;
import com.sollanor.core.StreetNumber;
import com.sollanor.core.SuburbList;
import com.sollanor.lib.Street;
import com.sollanor.lib.Suburb;
import com.sollanor.vo.FareEstimatorData;

import java.util.ArrayList;

public class FareEstimatorForm extends CabsActivity
{
    private TextView puAddressLabel;
    private TextView destAddressLabel;
    private TableRow puAddressCell;
    private TableRow destAddressCell;
    private RadioButton radioWeekday;
    private RadioButton radioWeekend;
    private RadioButton radioNightSurchargeNo;
    private RadioButton radioNightSurchargeYes;
    /**
     * Names the address that the current chain of child screens is editing, "PickUp" or "DropOff".
     * The row tap sets it, and every later step of that chain reads it, so it must not change
     * until the street number comes back.
     */
    private String locationType = "PickUp";
    /**
     * Holds every value the form has collected. It is sent to the map screen as a serializable
     * extra, and the map reads it back under the same string resource key.
     */
    public FareEstimatorData fareEstimatorData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fare_estimator_form);
        optionsMenuResourceID = R.menu.fare_estimator_menu;

        fareEstimatorData = new FareEstimatorData();

        puAddressLabel = (TextView) findViewById(R.id.puAddressLabel);
        destAddressLabel = (TextView) findViewById(R.id.destAddressLabel);
        // A location with empty text shows in red as "Required" (see setLabelText).
        setLabelText(puAddressLabel, fareEstimatorData.puLocation.toString(), true);
        setLabelText(destAddressLabel, fareEstimatorData.destLocation.toString(), true);
        puAddressCell = (TableRow) findViewById(R.id.puAddressCell);
        destAddressCell = (TableRow) findViewById(R.id.destAddressCell);

        radioWeekday = (RadioButton) findViewById(R.id.radioWeekday);
        radioWeekend = (RadioButton) findViewById(R.id.radioWeekend);
        radioNightSurchargeNo = (RadioButton) findViewById(R.id.radioNightSurchargeNo);
        radioNightSurchargeYes = (RadioButton) findViewById(R.id.radioNightSurchargeYes);

        // setChecked does not fire the click listeners set below, so these lines only set the
        // visible defaults. The data object's dayType and nightSurcharge are written only from
        // those listeners, when the user taps a button.
        radioWeekday.setChecked(true);
        radioNightSurchargeNo.setChecked(true);

        puAddressCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                locationType = "PickUp";
                showSuburbList();
            }
        });
        destAddressCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                locationType = "DropOff";
                showSuburbList();
            }
        });

        // These strings must match the test in FareEstimatorMap.calculateFare, which adds the
        // tariff 2 surcharge when dayType equals "Weekend".
        radioWeekday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDayType("Weekday");
            }
        });
        radioWeekend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDayType("Weekend");
            }
        });
                                  
        radioNightSurchargeNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setNightSurcharge(false);
            }
        });
        radioNightSurchargeYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setNightSurcharge(true);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // forwardButton comes from CabsActivity, and pressing it runs the same check and launch as
        // the estimate menu item.
        forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                estimateFare();

            }
        });
    }

    /**
     * Back closes the form, and estimate runs the same check and launch as the forward button. Any
     * other item goes to the base class, whose result is returned.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.back_item:
                finish();
                break;
            case R.id.estimate_item:
                estimateFare();
                break;
            default:
                retValue = super.onMenuItemSelected(featureId, item);
        }
        return retValue;
    }

    /**
     * The map opens only if isValid passes. Otherwise getError supplies the dialog text and the
     * form stays open for correction.
     */
    private void estimateFare() {
        if (!fareEstimatorData.isValid()) {
            popupDialogManager.showErrorMessage("Please Check", fareEstimatorData.getError(), null);
        } else {
            Intent i = new Intent(this, FareEstimatorMap.class);
            i.putExtra(getString(R.string.serializable_fareestimator_data), fareEstimatorData);
            startActivity(i);
        }
    }

    /**
     * Request code 1 is passed, but onActivityResult branches on the result code. So SuburbList
     * must finish with result code 1 for setSuburb to run.
     */
    private void showSuburbList() {
        Intent i = new Intent(this, SuburbList.class);
        i.putExtra("searchable", true);
        i.putExtra("locationType", locationType);
        startActivityForResult(i, 1);
    }

    /**
     * Sends the suburb ID of whichever location locationType names, so setSuburb must store the
     * suburb before this runs.
     */
    private void showStreetList(ArrayList<Object> mtDataStreets) {
        Intent i = new Intent(this, StreetList.class);

        if (locationType.equals("PickUp")) {
            i.putExtra("suburbID", fareEstimatorData.puLocation.suburb.suburbID);
        } else {
            i.putExtra("suburbID", fareEstimatorData.destLocation.suburb.suburbID);
        }
        i.putExtra("forwardButtonEnabled", true);
        i.putExtra("searchable", true);
        startActivityForResult(i, 2);
    }

    /**
     * StreetNumber is expected to finish with result code 3 and the extras "unitNumber" and
     * "streetNumber".
     */
    private void showStreetNumber() {
        Intent i = new Intent(this, StreetNumber.class);
        startActivityForResult(i, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on resultCode, not requestCode, so each child screen's result code picks the
        // step: 1 for suburb, 2 for street, 3 for street number. Any other code, such as
        // RESULT_CANCELED (0) when the user backs out, is ignored and leaves the data untouched.
        switch (resultCode) {
            case 1:
                setSuburb((Suburb)data.getSerializableExtra(getString(R.string.serializable_suburb)));
                break;
            case 2:
                setStreet((Street)data.getSerializableExtra(getString(R.string.serializable_street)));
                break;
            case 3:
                setStreetNumber(data.getStringExtra("unitNumber"), data.getStringExtra("streetNumber"));
                break;
        }
    }

    /**
     * Non-empty text shows in the normal colour. Empty text becomes red "Required" when isRequired
     * is set, or a blank label when it is not. A label that was red turns back to the normal
     * colour once text arrives.
     */
    protected void setLabelText(TextView label, String labelText, boolean isRequired) {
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
     * A new suburb makes the old street meaningless, so the street is replaced by an empty Street
     * before the street list opens for the new suburb.
     */
    private void setSuburb(Suburb suburb) {
        if (locationType.equalsIgnoreCase("PickUp")) {
            fareEstimatorData.puLocation.street = new Street();
            fareEstimatorData.puLocation.suburb = suburb;
        } else {
            fareEstimatorData.destLocation.street = new Street();
            fareEstimatorData.destLocation.suburb = suburb;
        }
        showStreetList(null);
    }

    /**
     * Stores the chosen street and clears the unit and street number, which belonged to the
     * previous street.
     */
    private void setStreet(Street street) {
        if (locationType.equalsIgnoreCase("PickUp")) {
            fareEstimatorData.puLocation.street = street;
            setLabelText(puAddressLabel, fareEstimatorData.puLocation.toString(), true);
            fareEstimatorData.puLocation.streetNumber = "";
            fareEstimatorData.puLocation.unitNumber = "";
        } else {
            fareEstimatorData.destLocation.street = street;
            setLabelText(destAddressLabel, fareEstimatorData.destLocation.toString(), true);
            fareEstimatorData.destLocation.streetNumber = "";
            fareEstimatorData.destLocation.unitNumber = "";
        }

        // Only a street with a positive streetID goes on to ask for a number, and then
        // setStreetNumber redraws the label later. Otherwise the chain ends here, and the label is
        // redrawn again because the first redraw above ran before the numbers were cleared.
        if (street.streetID > 0) {
            showStreetNumber();
        } else {
            if (locationType.equalsIgnoreCase("PickUp")) {
                setLabelText(puAddressLabel, fareEstimatorData.puLocation.toString(), true);
            } else {
                setLabelText(destAddressLabel, fareEstimatorData.destLocation.toString(), true);
            }
        }
    }

    /**
     * Last step of the chain: stores the unit and street number as returned and refreshes the
     * matching label.
     */
    private void setStreetNumber(String unitNumber, String streetNumber) {
        if (locationType.equalsIgnoreCase("PickUp")) {
            fareEstimatorData.puLocation.unitNumber = unitNumber;
            fareEstimatorData.puLocation.streetNumber = streetNumber;
            setLabelText(puAddressLabel, fareEstimatorData.puLocation.toString(), true);
        } else {
            fareEstimatorData.destLocation.unitNumber = unitNumber;
            fareEstimatorData.destLocation.streetNumber = streetNumber;
            setLabelText(destAddressLabel, fareEstimatorData.destLocation.toString(), true);
        }
    }

    private void setDayType(String dayType) {
        fareEstimatorData.dayType = dayType;
    }    

    private void setNightSurcharge(boolean isNightSurcharge) {
        fareEstimatorData.nightSurcharge = isNightSurcharge;
    }

    /**
     * Runs the same check and launch as the forward button whenever a message reaches it.
     */
    class EstimateHandler extends Handler {
        public void handleMessage(Message message) {
            estimateFare();
        }
    }
};
