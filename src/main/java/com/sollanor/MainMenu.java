/*
 * Home screen where each table row opens another screen. Bookings, booking history and the fare
 * estimator open only when checkContact() passes, while tools and settings open directly. One row
 * places a phone call to the number in the call_13cabs_number string resource. A favourite ID
 * arriving in the launching intent is forwarded to BookingMenu, which then skips straight to
 * BookingInfo.
 */
package com.sollanor;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import com.sollanor.booking.BookingHistory;
import com.sollanor.core.CabsActivity;
import com.sollanor.fareestimator.FareEstimatorForm;
import com.sollanor.vo.Contact;

public class MainMenu extends CabsActivity {

	private TableRow bookingsCell;
	private TableRow bookingHistoryCell;
	private TableRow fareEstimatorCell;
	private TableRow toolsCell;
	private TableRow settingCell;
	private TableRow call13CABSCell;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Stores the Contact instance in the inherited contact field before any row handler can
        // run.
        contact = Contact.getInstance(this);
		setContentView(R.layout.main);

		//Get pointers to items in the view.
		bookingsCell = (TableRow)findViewById(R.id.bookingsCell);
		fareEstimatorCell = (TableRow)findViewById(R.id.fareEstimatorCell);
		bookingHistoryCell = (TableRow)findViewById(R.id.bookingHistoryCell);
		toolsCell = (TableRow)findViewById(R.id.toolsCell);
		call13CABSCell = (TableRow)findViewById(R.id.call13CABSCell);
		settingCell = (TableRow) findViewById(R.id.settingsCell);
				
		//Add event handlers.
		bookingsCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showBookings();
			}
		});
		
		bookingHistoryCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showBookingHistory();
			}
		});
		
		fareEstimatorCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
  				showFareEstimator();
			}
		});
		
		toolsCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showToolsMenu();
			}
		});
		
		settingCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSettingsMenu();
			}
		});
		
		call13CABSCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_CALL dials at once instead of opening the dialer, and on Android it needs
				// the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL);
				
				Resources res = getResources();
				intent.setData(Uri.parse("tel:"+res.getString(R.string.call_13cabs_number)));
				startActivity(intent);
			}
		});

    }
    
   
    
    protected void onResume() {
    	super.onResume();   	
        
        Intent i = getIntent();
        // The FID extra is removed from this activity's intent as soon as it is read, so returning
        // here does not start BookingMenu again. If checkContact() fails, the favourite is
        // dropped.
        if (i.hasExtra("FID")) {
			String favID = i.getStringExtra("FID");
			i.removeExtra("FID");
			
			if (checkContact()) {
				// we have to go through booking menu first
				Intent intent = new Intent(MainMenu.this, BookingMenu.class);
				intent.putExtra("FID", favID);
				i.removeExtra("FID");
				startActivity(intent);
			}
        }
    }
    
    /**
     * BookingMenu is started without a result. Bookings made there reach BookingSummary from
     * within BookingMenu itself.
     */
    private void showBookings() {
    	if (checkContact()) {
			Intent i = new Intent(MainMenu.this, BookingMenu.class);
			startActivity(i);
    	}
	}
    
    private void showBookingHistory() {
    	if (checkContact()) {
			Intent i = new Intent(MainMenu.this, BookingHistory.class);
			startActivity(i);
    	}
	}
    
    private void showFareEstimator() {
    	if (checkContact()) {
    		Intent i = new Intent(MainMenu.this, FareEstimatorForm.class);
    		startActivity(i);
    	}
    }
    
    /**
     * Tools and settings skip the contact check that guards the other rows.
     */
    private void showToolsMenu() {
    	Intent i = new Intent(MainMenu.this, ToolsMenu.class);
    	startActivity(i);
    }
    
    private void showSettingsMenu() {
    	Intent i = new Intent(MainMenu.this, SettingsMenu.class);
    	startActivity(i);
    }
  
   
}
