/*
 * Builds XML request fragments for booking operations, passes each one with an operation name to
 * the inherited call method, and reads results back through getVariableValue. makeBooking,
 * getBookingHistory and successful cancellations (through CancelBookingTask) also copy results
 * into the local store through BookingDAO. Every operation reports its outcome only through the
 * static _error field, and the next operation overwrites it, so callers read getError straight
 * after the call they care about. makeBooking and getBooking fill in the caller's Booking object,
 * while getBookingHistory replaces the local booking table with the server's list.
 */
package com.sollanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.sollanor.dao.BookingDAO;
import com.sollanor.vo.Booking;
import com.sollanor.vo.Location;

import java.util.HashMap;
import java.util.Vector;

public class BookingService extends Remoter {
	private static BookingService _instance = null;

	/**
	 * All callers share this field. An empty string means the last operation reported no error,
	 * and any other value is a message to show.
	 */
	public static String _error = "";

	/**
	 * Creates the single instance on first use. The context is overwritten on every call, and
	 * BookingDAO lookups use whichever context was set last.
	 */
	public static BookingService getInstance(Context context) {
		if (_instance == null) {
			_instance = new BookingService();
		}
		_instance.context = context;
		return _instance;
	}

	public String getError() {
		return _error;
	}

	/**
	 * String.valueOf turns null into the text null, and htmlEncode escapes markup characters, so
	 * A&B is sent as A&amp;B.
	 */
	private static String xmlText(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Every text field goes through xmlText, while numeric IDs and pax are appended as they are.
	 * The pickup and drop-off blocks use the same element layout, so a new location field has to
	 * appear in both.
	 */
	private String getCreateBookingRequest(Booking booking) {
		Vector<String> bkg_conditions = booking.getConditions();
		String params = getAuthentication() +
			"<BookingInfo>" +
			"<BookingID>0</BookingID>" +
			"<ContactName>" + xmlText(booking.contactName) + "</ContactName>" +
			"<ContactPhone>" + xmlText(booking.contactPhone) + "</ContactPhone>" +
			"<Conditions>";
		// Each condition becomes its own int element inside Conditions, and an empty vector gives
		// an empty Conditions element.
		for(String cnd: bkg_conditions) {
			params += "<int>" + xmlText(cnd) + "</int>";
		}
		// FleetID is forced to 3 when the pickup carries more than four passengers: pax 5 sends 3,
		// while pax 4 sends booking.fleet unchanged.
		params += 
			"</Conditions>"+
			"<FleetID>"+ (booking.puLocation.pax > 4?3:booking.fleet) +"</FleetID>"+
			"<Locations>"+
			"<CreateBookingRequestLocation>"+
				"<LocationType>PickUp</LocationType>" +
				"<CustomerName>" + xmlText(booking.puLocation.customerName) + "</CustomerName>" +
				"<CustomerPhone>" + xmlText(booking.puLocation.customerPhone) + "</CustomerPhone>" +
				"<Pax>" + booking.puLocation.pax + "</Pax>" +
				"<Remark>" + xmlText(booking.puLocation.remark) + "</Remark>" +
				"<PickupTime>" + xmlText(booking.puLocation.expectedTime) + "</PickupTime>" +
				"<TimeMode>" + xmlText(booking.puLocation.timeMode) + "</TimeMode>" +
				"<Place>"+ xmlText(booking.puLocation.businessName) +"</Place>" +
				"<UnitNumber>"+ xmlText(booking.puLocation.unitNumber) +"</UnitNumber>"+
				"<StreetNumber>"+ xmlText(booking.puLocation.streetNumber) +"</StreetNumber>"+
				"<StreetID>" + booking.puLocation.street.streetID + "</StreetID>" +
				"<DesignationID>" + booking.puLocation.street.designationID + "</DesignationID>" +
				"<SuburbID>" + booking.puLocation.suburb.suburbID + "</SuburbID>" +
			"</CreateBookingRequestLocation>"+
			"<CreateBookingRequestLocation>"+
				"<LocationType>DropOff</LocationType>" +
				"<CustomerName>" + xmlText(booking.destLocation.customerName) + "</CustomerName>" +
				"<CustomerPhone>" + xmlText(booking.destLocation.customerPhone) + "</CustomerPhone>" +
				"<Pax>" + booking.destLocation.pax + "</Pax>" +
				"<Remark>" + xmlText(booking.destLocation.remark) + "</Remark>" +
				"<PickupTime>" + xmlText(booking.destLocation.expectedTime) + "</PickupTime>" +
				"<TimeMode>" + xmlText(booking.destLocation.timeMode) + "</TimeMode>" +
				"<Place>"+ xmlText(booking.destLocation.businessName) +"</Place>" +
				"<UnitNumber>"+ xmlText(booking.destLocation.unitNumber) +"</UnitNumber>"+
				"<StreetNumber>"+ xmlText(booking.destLocation.streetNumber) +"</StreetNumber>"+
				"<StreetID>" + booking.destLocation.street.streetID + "</StreetID>" +
				"<DesignationID>" + booking.destLocation.street.designationID + "</DesignationID>" +
				"<SuburbID>" + booking.destLocation.suburb.suburbID + "</SuburbID>" +
			"</CreateBookingRequestLocation>"+
			"</Locations>"+
			"</BookingInfo>";
		
		return params;
	}
	
	/**
	 * Returns null when local validation fails, with the validation message in _error. Otherwise
	 * it returns a map with BookingID and Error entries, and it saves the booking locally as
	 * Dispatching only when the ID is positive and the error is empty.
	 */
	public HashMap<String, String> makeBooking(Booking booking) {
		HashMap<String, String> bkg = new HashMap<String, String>();
		
		if (!booking.isValid()) {
			_error = booking.getError();
			bkg = null;
		}else{
			try {
				// Any failure while calling or reading results lands in the catch, which replaces
				// both map entries, so the map holds both keys after this block.
				call("CreateBooking", getCreateBookingRequest(booking));
				
				bkg.put("BookingID", getVariableValue("BookingID", Long.class).toString());
				bkg.put("Error", getVariableValue("ErrorMessage", String.class).toString());
			} catch (Exception e) {

				// An ID of 0 marks the booking as not created, and the parse below then yields 0.
				bkg.put("BookingID", "0");
				bkg.put("Error", "Unable to connect. Please try again or call Example Taxi Co");
			}
			
			// _error is taken from the map, so the connection message set in the catch also
			// reaches the caller.
			booking.bookingID = Long.parseLong(bkg.get("BookingID"));
			_error = bkg.get("Error");
			
			if (_error.length() == 0){
				// A reply with no error but no positive ID is treated as uncertain: the ID is
				// reset to 0 and a verify-your-booking message replaces the empty error.
				if (booking.bookingID > 0) {
					booking.status = "Dispatching";
					BookingDAO bd = BookingDAO.getInstance(this.context);		
					bd.createBooking(booking);
					
					// Only the pickup address is remembered, and only when no stored location
					// matches its unit, street number, street, designation and suburb, so repeated
					// bookings from one address do not duplicate it.
					if(!bd.locationExists(booking.puLocation.unitNumber,
							booking.puLocation.streetNumber, 
							booking.puLocation.street.streetID, 
							booking.puLocation.street.designationID, 
							booking.puLocation.suburb.suburbID)){
						bd.createLocation(booking.puLocation);
					}
				}else {
					booking.bookingID = 0;
					_error = "Error occured. Please call Example Taxi Co to verify your booking";
				}
			}
		}
		return bkg;
	}

	/**
	 * Starts from the locally stored booking and sends its ID plus the full pickup address. On
	 * success, the status, vehicle and pickup coordinates, distance and car number are overwritten
	 * from the reply. On failure, the stored values come back unchanged with the connection
	 * message in _error.
	 */
	public Booking getBooking(long bookingID){
		
		BookingDAO bookingDAO = BookingDAO.getInstance(this.context);
		Booking booking = bookingDAO.getBooking(bookingID);
		
		String params = getAuthentication() + 
				"<BookingID>" + booking.bookingID + "</BookingID>" +
				"<PickupAddress>" +
				"<Place>"+ xmlText(booking.puLocation.businessName) +"</Place>" +
				"<UnitNumber>"+ xmlText(booking.puLocation.unitNumber) +"</UnitNumber>"+
				"<StreetNumber>"+ xmlText(booking.puLocation.streetNumber) +"</StreetNumber>"+
				"<StreetID>"+ booking.puLocation.street.streetID +"</StreetID>"+
				"<DesignationID>"+ booking.puLocation.street.designationID +"</DesignationID>"+
				"<StreetName>"+ xmlText(booking.puLocation.street.streetName) +"</StreetName>"+
				"<DesignationName>"+ xmlText(booking.puLocation.street.designationName) +"</DesignationName>"+
				"<SuburbID>"+ booking.puLocation.suburb.suburbID +"</SuburbID>"+
				"<SuburbName>"+ xmlText(booking.puLocation.suburb.suburbName) +"</SuburbName>"+
				"</PickupAddress>";

		try {
			call("GetBookingStatus", params);
			
			booking.status = getVariableValue("Status", String.class).toString();
			booking.carLatitude = getVariableValue("VehicleLat", String.class).toString();
			booking.carLongitude = getVariableValue("VehicleLng", String.class).toString();
			booking.pickupLatitude = getVariableValue("PickupLat", String.class).toString();
			booking.pickupLongitude = getVariableValue("PickupLng", String.class).toString();
			booking.distanceToPickup = getVariableValue("DistanceToPickup",String.class).toString();
			booking.carNumber = getVariableValue("CarNumber", String.class).toString();
			_error = getVariableValue("ErrorMessage", String.class).toString();
		} catch (Exception e) {
			_error = "Unable to connect. Please try again or call Example Taxi Co";
		}
		return booking;
	}

	/**
	 * Clears the local booking table before parsing, then stores each server booking as soon as it
	 * is built. A parse failure partway through goes to the catch and leaves only the bookings
	 * stored up to that point. Returns true on every path, so success has to be judged from
	 * getError.
	 */
	public boolean getBookingHistory() {
		String params = getAuthentication();
		
		try {
			call("GetBookingHistory", params);
			String result = getResult();
			
			String[] bookings = getArrayStringValue(result, "Bookings", "WSBooking");
			BookingDAO bookingDAO = BookingDAO.getInstance(this.context);
			bookingDAO.deleteBookings();

			for(int i = 0; i < bookings.length; i++) {
				Booking booking = new Booking();
				booking.bookingID = Long.parseLong(getVariableValue(bookings[i], "BookingID", String.class).toString());
				booking.contactName = getVariableValue(bookings[i], "ContactName", String.class).toString();
				booking.contactPhone = getVariableValue(bookings[i], "ContactPhone", String.class).toString();
				
				// Only condition ID 10 is mapped, and it sets carType to Wagon. Other condition
				// IDs are read and ignored.
				String[] conditions = getArrayStringValue(bookings[i], "Conditions", "WSCondition");
				for(int j = 0; j < conditions.length; j++) {
					String conditionID = getVariableValue(conditions[j], "ID", String.class).toString();
					if (conditionID.equals("10"))
						booking.carType = "Wagon";
				}	
				
				String[] locations = getArrayStringValue(bookings[i], "Locations", "WSLocation");
				for(int j = 0; j < locations.length; j++) {
					String locationType = getVariableValue(locations[j], "LocationType", String.class).toString();
					// Any location type other than PickUp is treated as the destination, and a
					// later location of the same kind replaces an earlier one.
					if (locationType.equals("PickUp")) {
						booking.puLocation = new Location(locationType);
						booking.puLocation.customerName = getVariableValue(locations[j], "CustomerName", String.class).toString();
						booking.puLocation.customerPhone = getVariableValue(locations[j], "CustomerPhone", String.class).toString();
						booking.puLocation.businessName = getVariableValue(locations[j], "Place", String.class).toString();
						if (booking.puLocation.businessName.length() > 0)
							booking.puLocation.buildingType = "Business";
						booking.puLocation.unitNumber = getVariableValue(locations[j], "UnitNumber", String.class).toString();
						booking.puLocation.streetNumber = getVariableValue(locations[j], "StreetNumber", String.class).toString();
						// A missing or non-numeric ID makes parseLong or parseInt throw, which
						// abandons the whole history load through the catch.
						booking.puLocation.street.streetID = Long.parseLong(getVariableValue(locations[j], "StreetID", String.class).toString());
						booking.puLocation.street.designationID = Integer.parseInt(getVariableValue(locations[j], "DesignationID", String.class).toString());
						booking.puLocation.suburb.suburbID = Long.parseLong(getVariableValue(locations[j], "SuburbID", String.class).toString());
						booking.puLocation.remark = getVariableValue(locations[j], "Remark", String.class).toString();
						booking.puLocation.expectedTime = getVariableValue(locations[j], "PickupTime", String.class).toString();
						booking.puLocation.timeMode = getVariableValue(locations[j], "TimeMode", String.class).toString();
					}else {
						// Unlike the pickup branch, destination addresses do not read PickupTime
						// or TimeMode.
						booking.destLocation = new Location(locationType);
						booking.destLocation.customerName = getVariableValue(locations[j], "CustomerName", String.class).toString();
						booking.destLocation.customerPhone = getVariableValue(locations[j], "CustomerPhone", String.class).toString();
						booking.destLocation.businessName = getVariableValue(locations[j], "Place", String.class).toString();
						if (booking.destLocation.businessName.length() > 0)
							booking.destLocation.buildingType = "Business";
						booking.destLocation.unitNumber = getVariableValue(locations[j], "UnitNumber", String.class).toString();
						booking.destLocation.streetNumber = getVariableValue(locations[j], "StreetNumber", String.class).toString();
						booking.destLocation.street.streetID = Long.parseLong(getVariableValue(locations[j], "StreetID", String.class).toString());
						booking.destLocation.street.designationID = Integer.parseInt(getVariableValue(locations[j], "DesignationID", String.class).toString());
						booking.destLocation.suburb.suburbID = Long.parseLong(getVariableValue(locations[j], "SuburbID", String.class).toString());
						booking.destLocation.remark = getVariableValue(locations[j], "Remark", String.class).toString();
					}
				}
				booking.status =  getVariableValue(bookings[i], "Status", String.class).toString();
				bookingDAO.createBooking(booking);

			}
			_error = getVariableValue("ErrorMessage", String.class).toString();
		}catch (Exception e) {
			_error = "Unable to connect. Please try again or call Example Taxi Co";
		}
		return true;
	}
	
	/**
	 * An error saying the booking cannot change in its current state is cleared, so callers treat
	 * that reply as a successful cancellation.
	 */
	public void cancelBooking(Booking booking) {
		String params = getAuthentication() +
			"<BookingID>" + booking.bookingID + "</BookingID>";
		try {
			call("CancelBooking", params);
			_error = getVariableValue("ErrorMessage", String.class).toString();
			if (_error.contains("in its current state"))
				_error = "";
				
		}catch (Exception e) {
			_error = "Unable to connect. Please try again or call Example Taxi Co";
		}
	}

	public void sendIssueReport(long bookingID, String reason, String notes) {
		String params = getAuthentication() +
			"<IssueInfo>"+
				"<BookingID>" + bookingID + "</BookingID>" +
							"<Notes>" + xmlText(notes) + "</Notes>" +
							"<Reason>" + xmlText(reason) + "</Reason>" +
						"</IssueInfo>";
		try {
			call("SendIssueReport", params);
			_error = getVariableValue("ErrorMessage", String.class).toString();
		}catch (Exception e) {
			_error = "Unable to connect. Please try again or call Example Taxi Co";
		}
	}

}
