/*
 * Shows a settings table whose rows depend on whether the current contact is valid. onResume
 * rebuilds the table each time: the login row alone, or the contact-details and sign-out rows. The
 * login and contact rows both open the details screen. Sign-out asks for confirmation, then clears
 * stored contact info, bookings, locations and favourites through the DAO singletons before
 * finishing the activity. Both contact and popupDialogManager come from CabsActivity.
 */
package com.sollanor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.sollanor.core.CabsActivity;
import com.sollanor.dao.BookingDAO;
import com.sollanor.dao.FavouriteDAO;
import com.sollanor.dao.ParameterDAO;

public class SettingsMenu extends CabsActivity {
	
	/**
	 * Rows are looked up once in onCreate and kept, so onResume can attach them again after
	 * clearing the table.
	 */
	private TableLayout settingTable;
	private TableRow loginCell;
	private TableRow contactDetailsCell;
	private TableRow logoutCell;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_menu);	
		settingTable = (TableLayout) findViewById(R.id.settingMenuTable);
		loginCell = (TableRow) findViewById(R.id.loginCell);
		contactDetailsCell = (TableRow) findViewById(R.id.contactDetailsCell);
		logoutCell = (TableRow) findViewById(R.id.logOutCell);
		
		loginCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showMyDetails();
			}
		});
		
		contactDetailsCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showMyDetails();
			}
		});
		
		logoutCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				popupDialogManager.showConfirmMessage("Please Confirm", "Are you sure you wish to sign out?",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The confirmation dialog is hidden before the data is cleared and
								// the activity finishes.
								popupDialogManager.hideConfirmMessage();
								logOut();
							}
				});
			}
		});
	}
	
	public void onResume() {
		super.onResume();
		// Clearing first stops addView from getting a row that is still attached, which Android
		// rejects with an exception.
		settingTable.removeAllViews();
		if (contact.isValid()) {
			settingTable.removeView(loginCell);
			settingTable.addView(contactDetailsCell);
			settingTable.addView(logoutCell);
		} else {
			settingTable.addView(loginCell);
			settingTable.removeView(contactDetailsCell);
			settingTable.removeView(logoutCell);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Runs only from the confirmed sign-out dialog. Each DAO is fetched with the application
	 * context rather than this activity.
	 */
	private void logOut() {
		ParameterDAO pDao = ParameterDAO.getInstance(this.getApplicationContext());
		pDao.clearContactInfo();
		
		BookingDAO bDao = BookingDAO.getInstance(this.getApplicationContext());
		bDao.deleteBookings();
		bDao.deleteLocations();
		
		FavouriteDAO fDao = FavouriteDAO.getInstance(this.getApplicationContext());
		fDao.deleteFavourites();
		
		// Called only after all three stores have been cleared.
		contact.getContact(this);
		this.finish();
	}
}
