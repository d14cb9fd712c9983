/*
 * Lets the user choose a pickup date and time in ten-minute steps, from now up to seven days
 * ahead, and returns it to the caller. returnDate is the one value both shown and returned; the
 * date listener, the time dialog and resetDate set the int fields and copy them into it. Each
 * minute goes through getNextMinute, which snaps it to the step and may push the hour forward. The
 * forward button ends the screen with result code 4 and returnDate under the key datetime.
 */
package com.sollanor.booking;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sollanor.R;
import com.sollanor.core.CabsActivity;
import com.sollanor.lib.Utilities;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimePicker extends CabsActivity {
	
	private TableRow mPickDateCell;
	private TextView  mDateDisplay;
	private TextView mTimeDisplay;
	private TableRow mPickTimeCell;	
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	/**
	 * Minute step of the time picker; getNextMinute rounds to multiples of it.
	 */
	private int increment = 10;
	/**
	 * Starts as now; only the date, hour and minute fields are ever set, so seconds and
	 * milliseconds keep their values from construction.
	 */
	private GregorianCalendar returnDate = new GregorianCalendar();
	
	static final int TIME_DIALOG_ID = 0;
	static final int DATE_DIALOG_ID = 1;
	
	/**
	 * No-op listener swapped in by CustomTimePickerDialog while it moves the picker itself.
	 */
	private TimePicker.OnTimeChangedListener mNullTimeChangedListener = new TimePicker.OnTimeChangedListener() {public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {}};
	
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			returnDate.set(Calendar.HOUR_OF_DAY, mHour);
			returnDate.set(Calendar.MINUTE, mMinute);
			updateDisplay();			
		}				
	};
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The chosen day is checked together with the stored time. With now at 10:00 on the
			// 1st and a stored time of 10:10, the 1st passes, while the 8th at 10:10 falls after
			// now plus seven days and is rejected.
			Calendar now = Utilities.getLocalDate();
			Calendar seven_days = Utilities.getLocalDate();
			seven_days.add(Calendar.DAY_OF_YEAR, 7);
			Calendar enteredDate = Calendar.getInstance();
			enteredDate.set(year, monthOfYear, dayOfMonth, mHour, mMinute, 0);
			if (enteredDate.before(now)){
        		// Restores today's date and the next time step in the fields, in returnDate and on
        		// screen, and moves the picker back.
        		resetDate();
        		resetTime();
        		updateDisplay();
        		view.updateDate(mYear, mMonth, mDay);
        		popupDialogManager.showErrorMessage("Please Check", "Bookings cannot be made in the past", null);
        	} else if (enteredDate.after(seven_days)){
        		resetDate();
        		resetTime();
        		updateDisplay();
        		view.updateDate(mYear, mMonth, mDay);
        		popupDialogManager.showErrorMessage("Please Check", "Bookings cannot be made more than 7 days in advance", null);
        	} else {        		
        		// Only an accepted date changes the date fields; the stored hour and minute stay.
        		mYear = year;
        		mMonth = monthOfYear;
        		mDay = dayOfMonth;
        		returnDate.set(Calendar.YEAR, mYear);
        		returnDate.set(Calendar.MONTH, mMonth);
        		returnDate.set(Calendar.DAY_OF_MONTH, mDay);        
        		updateDisplay();
        	}
		}				
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_time_picker);
                
        mDateDisplay = (TextView) findViewById(R.id.dateDisplay);
        mPickDateCell = (TableRow) findViewById(R.id.pickDateCell);
        mTimeDisplay = (TextView) findViewById(R.id.timeDisplay);
        mPickTimeCell = (TableRow) findViewById(R.id.pickTimeCell);
        
        // resetDate sets the date and the snapped time, and resetTime copies the time into
        // returnDate; both must run before updateDisplay reads returnDate.
        resetDate();
        resetTime();
                              
        mPickDateCell.setOnClickListener(new View.OnClickListener() {           
            public void onClick(View v) {
                showDialog(DATE_DIALOG_ID);
            }
        });
        
        mPickTimeCell.setOnClickListener(new View.OnClickListener() {           
            public void onClick(View v) {
                showDialog(TIME_DIALOG_ID);
            }
        });
        
        updateDisplay();
	}
	
	private void resetDate(){
		// get the current date and time
        final GregorianCalendar c = (GregorianCalendar) Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mHour = c.get(Calendar.HOUR_OF_DAY);
        // Opens on the next step at or after now: any minute past a step counts as one step up
        // (10:57 gives 11:00), where the picker's rounding would go back to 10:50.
        mMinute = getNextMinute(Math.min(c.get(Calendar.MINUTE), c.get(Calendar.MINUTE) / increment * increment + 1));
        returnDate.set(Calendar.YEAR, mYear);
		returnDate.set(Calendar.MONTH, mMonth);
		returnDate.set(Calendar.DAY_OF_MONTH, mDay);
	}
	
	private void resetTime(){
		returnDate.set(Calendar.HOUR_OF_DAY, mHour);
		returnDate.set(Calendar.MINUTE, mMinute);
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// The forward button, from the base activity, returns whatever returnDate holds at that
    	// moment.
    	forwardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {	
				setPUTime();				
			}
		});
    }
    
    private void setPUTime(){
    	Intent returnIntent = new Intent();
		returnIntent.putExtra("datetime", returnDate);
		setResult(4, returnIntent);
		finish();
    }

	private int getNextMinute(int minute) {
		// Snaps a minute to the step. A small remainder means the picker moved up one from a step,
		// so the value moves on to the next step (41 gives 50). A minute that is already on a step
		// is kept. Moving past the last step of the hour sets 0 and increments mHour, which can
		// then reach 24.
		int remainder = minute % increment;
                
        if (remainder != 0) {
        	if (remainder < increment/2) {
        		minute -= remainder;
    			if (minute == 60 - increment) {
    				// The next step is the next hour's first: 10:53 gives 11:00.
    				minute = 0;
    				mHour++;
    			} else
    				minute += increment;	 			
        	} else {
        		// A larger remainder is the picker stepping down (50 to 49 gives 40).
        		minute -= remainder;
        	}        	    
        } 
        return minute;       
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case TIME_DIALOG_ID:
        	// false gives a 12-hour picker. showDialog reuses the dialog it first created, so the
        	// start values are those at first opening; onTimeChanged keeps the fields in step
        	// after that.
        	return new CustomTimePickerDialog(this, mTimeSetListener, mHour, mMinute, false); 
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
        }
        return null;
    }
		
	class CustomTimePickerDialog extends TimePickerDialog{
		
		CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView){
			super(context, callBack, hourOfDay, minute, is24HourView);
		}		
		
		/**
		 * Runs on each change the user makes in the picker. It snaps the minute, updates
		 * returnDate at once and sets the picker to the snapped values. The no-op listener must be
		 * in place before setCurrentMinute and setCurrentHour, or those calls would re-enter this
		 * method.
		 */
		@Override 
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		    mHour = hourOfDay;
		    mMinute = getNextMinute(minute);
		    returnDate.set(Calendar.HOUR_OF_DAY, mHour);
			returnDate.set(Calendar.MINUTE, mMinute);
		    // Reset event listener to avoid loop events
	        view.setOnTimeChangedListener(mNullTimeChangedListener); 
	        view.setCurrentMinute(mMinute); 
	        // The modulo keeps the picker in range when getNextMinute has pushed mHour to 24.
	        view.setCurrentHour(mHour % 24);
	        // Reset event listener
		    view.setOnTimeChangedListener(this);
		}
	}

	/**
	 * Both texts come from returnDate rather than from the int fields, so they show exactly what
	 * would be returned.
	 */
	private void updateDisplay() {
		mTimeDisplay.setText(Utilities.dateFormat(returnDate, Utilities.TIME_FORMAT));
        mDateDisplay.setText(Utilities.dateFormat(returnDate, Utilities.DATE_DISPLAY_FORMAT));
	}
	
}
