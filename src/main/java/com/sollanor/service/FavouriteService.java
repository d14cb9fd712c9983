/*
 * Syncs the user's saved favourites with the remote service and mirrors the results into the local
 * FavouriteDAO store. getFavourites fetches the whole list, wipes the local table and re-creates
 * every row from the response. saveFavourite builds an XML request from a Favourite, sends it, and
 * creates or updates the local row only when the server reports no error. deleteFavourite removes
 * a favourite remotely first and locally only on success. Every method writes the static _error
 * that getError returns, so callers read it right after the call on the same shared instance.
 */
package com.sollanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.sollanor.dao.FavouriteDAO;
import com.sollanor.vo.Contact;
import com.sollanor.vo.Favourite;
import com.sollanor.vo.Location;

import java.util.HashMap;

public class FavouriteService extends Remoter {
	
	/**
	 * The one shared instance handed out by getInstance; the context it holds is replaced on every
	 * getInstance call.
	 */
	private static FavouriteService _instance;
	/**
	 * Shared by all callers and written by every method; an empty string means the last call
	 * succeeded, and any other text is the message to show.
	 */
	public static String _error = "";
	
	public FavouriteService() {
    }

    /**
     * Creates the instance on first use and always rebinds its context to c, so later DAO and
     * authentication lookups use the context of the most recent caller.
     */
    public static FavouriteService getInstance(Context c)
    {
        if (_instance == null) {
            _instance = new FavouriteService();
        }
        _instance.context = c;
        return _instance;
    }

    public String getError()
    {
        return _error;
    }

    /**
     * String.valueOf turns a null field into the text "null". The XML special characters are then
     * escaped so names and remarks cannot break the request markup.
     */
    private static String xmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Always returns true; success or failure is reported only through _error. A failure before
     * dao.deleteFavourites leaves the local table untouched. A failure part-way through the loop
     * leaves the table holding only the favourites already stored.
     */
    public boolean getFavourites()
    {
        String methodBody = getAuthentication();
        try {
            call("GetFavourites", methodBody);

            String result = getResult();
            // Gives one string per WSFavourite element, holding that element's inner text; a
            // missing or empty Favourites element gives a zero-length array, so the loop below
            // stores nothing.
            String[] favourites = getArrayStringValue(result, "Favourites", "WSFavourite");

            FavouriteDAO dao = FavouriteDAO.getInstance(context);
            // Local favourites are replaced wholesale, so any row the server no longer returns
            // disappears here.
            dao.deleteFavourites();
            
            // get favourite attributes
            for (int i = 0; i < favourites.length; i++) {
                Favourite favourite = new Favourite();
                // A missing FavouriteID tag yields empty text, which Long.parseLong rejects,
                // sending the whole sync to the catch block.
                favourite.favouriteID = Long.parseLong(getVariableValue(favourites[i], "FavouriteID", String.class).toString());
                favourite.favouriteName = getVariableValue(favourites[i], "FavouriteName", String.class).toString();
                String[] conditions = getArrayStringValue(favourites[i], "Conditions", "WSCondition");
                // Only a condition whose ID equals this value changes the favourite, setting
                // carType to Wagon; all other conditions are ignored. saveFavourite sends the same
                // value back inside Conditions.
                String wagonCondition = "10";
                for (int j = 0; j < conditions.length; j++) {
                	String conditionID = getVariableValue(conditions[j], "ID", String.class).toString();
                	if (conditionID.equals(wagonCondition)) {
                		favourite.carType = "Wagon";
                	}
                }
                // Any location type other than PickUp is treated as the destination; if several of
                // one kind arrive, the last one overwrites the others.
                String[] locations = getArrayStringValue(favourites[i], "Locations", "WSFavouriteLocation");
                for (int j = 0; j < locations.length; j++) {
                    String locationType = getVariableValue(locations[j], "LocationType", String.class).toString();
                    if (locationType.equals("PickUp")) {
                        favourite.puLocation = new Location(locationType);
                        favourite.puLocation.customerName = getVariableValue(locations[j], "CustomerName", String.class).toString();
                        favourite.puLocation.customerPhone = getVariableValue(locations[j], "CustomerPhone", String.class).toString();
                        favourite.puLocation.businessName = getVariableValue(locations[j], "Place", String.class).toString();
                        // A non-empty Place marks the location as a business; otherwise
                        // buildingType keeps whatever the Location constructor set.
                        if (favourite.puLocation.businessName.length() > 0) {
                        	favourite.puLocation.buildingType = "Business";
                        }
                        favourite.puLocation.unitNumber = getVariableValue(locations[j], "UnitNumber", String.class).toString();
                        favourite.puLocation.streetNumber = getVariableValue(locations[j], "StreetNumber", String.class).toString();
                        // The numeric IDs are parsed from text, so an empty or non-numeric value
                        // throws and aborts the rest of the sync.
                        favourite.puLocation.street.streetID = Long.parseLong(getVariableValue(locations[j], "StreetID", String.class).toString());
                        favourite.puLocation.street.designationID = Integer.parseInt(getVariableValue(locations[j], "DesignationID", String.class).toString());
                        favourite.puLocation.suburb.suburbID = Long.parseLong(getVariableValue(locations[j], "SuburbID", String.class).toString());
                        favourite.puLocation.remark = getVariableValue(locations[j], "Remark", String.class).toString();
                    }
                    else
                    {
                        favourite.destLocation = new Location(locationType);
                        favourite.destLocation.customerName = getVariableValue(locations[j], "CustomerName", String.class).toString();
                        favourite.destLocation.customerPhone = getVariableValue(locations[j], "CustomerPhone", String.class).toString();
                        favourite.destLocation.businessName = getVariableValue(locations[j], "Place", String.class).toString();
                        if (favourite.destLocation.businessName.length() > 0) {
                        	favourite.destLocation.buildingType = "Business";
                        }
                        favourite.destLocation.unitNumber = getVariableValue(locations[j], "UnitNumber", String.class).toString();
                        favourite.destLocation.streetNumber = getVariableValue(locations[j], "StreetNumber", String.class).toString();
                        favourite.destLocation.street.streetID = Long.parseLong(getVariableValue(locations[j], "StreetID", String.class).toString());
                        favourite.destLocation.street.designationID = Integer.parseInt(getVariableValue(locations[j], "DesignationID", String.class).toString());
                        favourite.destLocation.suburb.suburbID = Long.parseLong(getVariableValue(locations[j], "SuburbID", String.class).toString());
                        favourite.destLocation.remark = getVariableValue(locations[j], "Remark", String.class).toString();
                    }
                }
				
				// Each favourite is written as soon as its conditions and locations are parsed,
				// not in one batch at the end.
				dao.createFavourite(favourite);
            }

            // Read from the whole response after the loop; a response without an ErrorMessage tag
            // gives empty text and therefore counts as success.
            _error = getVariableValue("ErrorMessage", String.class).toString();
        }
        catch (Exception ex) {
			// Any network, parse or DAO exception ends here, and a generic connection message
			// replaces whatever the server said.
			_error = "Unable to connect. Please try again or call Sample Taxi Service";
        }
        return true;
    }

    /**
     * Returns a map with the keys FavouriteID and Error. The favourite is changed in place:
     * contact details are copied into it, and its favouriteID is set from the map. carType,
     * puLocation and destLocation must be non-null because they are dereferenced without checks.
     */
    public HashMap<String, String> saveFavourite(Favourite favourite)
    {
        HashMap<String, String> response = new HashMap<String, String>();
        
        // get contact details
        Contact contact = Contact.getInstance(context);
        // write information
        favourite.contactName = contact.ContactName;
        favourite.contactPhone = contact.ContactPhone;
        favourite.puLocation.customerName = contact.ContactName;
        favourite.puLocation.customerPhone = contact.ContactPhone;
        favourite.destLocation.customerName = contact.ContactName;
        favourite.destLocation.customerPhone = contact.ContactPhone;

        String wagonCondition = "10";
        // The FavouriteInfo payload lists ID, name, conditions, fleet and customer, then a PickUp
        // location with Sequence 1 and a DropOff with Sequence 2. Text fields go through xmlText,
        // while IDs and pax are inserted as they are. A new favourite sends ID 0.
        String methodBody = getAuthentication() + "<FavouriteInfo>" + "<FavouriteID>" + favourite.favouriteID + "</FavouriteID>" +
        "<FavouriteName>" + xmlText(favourite.favouriteName) + "</FavouriteName>" + "<Conditions>" +
        ((favourite.carType.equals("Wagon")) ? "<int>" + wagonCondition + "</int>" : "") +
        "</Conditions>" +

        "<FleetID>" + 1 + "</FleetID>" +
        "<CustomerName>" + xmlText(favourite.contactName) + "</CustomerName>" + 
        "<CustomerPhone>" + xmlText(favourite.contactPhone) + "</CustomerPhone>" +

        "<Locations>" + "<SaveFavouriteRequestLocation>" + "<LocationType>PickUp</LocationType>" +
        "<Place>" + xmlText(favourite.puLocation.businessName) + "</Place>" + 
        "<CustomerName>" + xmlText(favourite.puLocation.customerName) + "</CustomerName>" +
        "<CustomerPhone>" + xmlText(favourite.puLocation.customerPhone) + "</CustomerPhone>" +
        "<Pax>" + favourite.puLocation.pax + "</Pax>" + 
        "<Remark>" + xmlText(favourite.puLocation.remark) + "</Remark>" +
        "<Sequence>" + 1 + "</Sequence>" + 

        "<UnitNumber>" + xmlText(favourite.puLocation.unitNumber) + "</UnitNumber>" + "<StreetNumber>" + xmlText(favourite.puLocation.streetNumber) + "</StreetNumber>" + 
        "<StreetID>" + favourite.puLocation.street.streetID + "</StreetID>" +
        "<DesignationID>" + favourite.puLocation.street.designationID + "</DesignationID>" +
        "<SuburbID>" + favourite.puLocation.suburb.suburbID + "</SuburbID>" + 
        "</SaveFavouriteRequestLocation>" +

        "<SaveFavouriteRequestLocation>" + "<LocationType>DropOff</LocationType>" + "<Place>" + xmlText(favourite.destLocation.businessName) + "</Place>" +
        "<CustomerName>" + xmlText(favourite.destLocation.customerName) + "</CustomerName>" +
        "<CustomerPhone>" + xmlText(favourite.destLocation.customerPhone) + "</CustomerPhone>" + 
        "<Pax>" + favourite.destLocation.pax + "</Pax>" +
        "<Remark>" + xmlText(favourite.destLocation.remark) + "</Remark>" +
        "<Sequence>" + 2 + "</Sequence>" + 

        "<UnitNumber>" + xmlText(favourite.destLocation.unitNumber) + "</UnitNumber>" + "<StreetNumber>" + xmlText(favourite.destLocation.streetNumber) + "</StreetNumber>" +
        "<StreetID>" + favourite.destLocation.street.streetID + "</StreetID>" +
        "<DesignationID>" + favourite.destLocation.street.designationID + "</DesignationID>" +
        "<SuburbID>" + favourite.destLocation.suburb.suburbID + "</SuburbID>" +
        "</SaveFavouriteRequestLocation>" +
        "</Locations>" +
        "</FavouriteInfo>";
        
        // Captured before the call because favouriteID is overwritten below; 0 means the server
        // creates the favourite, so the local row is then created rather than updated.
        boolean newFavourite = (favourite.favouriteID == 0);
        try {
            call("SaveFavourite", methodBody);
            		
			// Asking for Long.class makes getVariableValue parse the value, so a response without
			// FavouriteID throws and lands in the catch.
			response.put("FavouriteID", getVariableValue("FavouriteID", Long.class).toString());
			response.put("Error", getVariableValue("ErrorMessage", String.class).toString());
        }
        catch (Exception ex) {
			response.put("FavouriteID", "0");
			response.put("Error", "Unable to connect. Please try again or call Sample Taxi Service");
        }
        // Copies the map's error into the shared _error, so getError agrees with the returned map.
        _error = response.get("Error");
        // on failure the favourite keeps its own ID
        if (_error.length() > 0) response.put("FavouriteID", Long.toString(favourite.favouriteID));

        // take the ID assigned by the server
        favourite.favouriteID = Long.parseLong(response.get("FavouriteID"));

        // SAVE TO THE DATABASE
        if (_error.length() == 0) {
            // The local store is touched only after the server accepts the save, so a failed save
            // never leaves a local-only row.
            FavouriteDAO dao = FavouriteDAO.getInstance(context);
            if (newFavourite) {
                dao.createFavourite(favourite);
            }
            else
            {
                dao.updateFavourite(favourite);
            }
        }
        return response;
    }

    /**
     * The server is asked first, and the local row is removed only when no error comes back, so a
     * failed call leaves both copies in place.
     */
    public void deleteFavourite(String favouriteID)
    {
    	String methodBody = getAuthentication() + "<FavouriteID>" + favouriteID + "</FavouriteID>";
        try {
            call("DeleteFavourite", methodBody);
            // A response without an ErrorMessage tag gives empty text, which counts as success.
            _error = getVariableValue("ErrorMessage", String.class).toString();
        }
        catch (Exception ex) {
        	_error = "Unable to connect. Please try again or call Sample Taxi Service";
        }
        if (_error.length() == 0) {
            FavouriteDAO dao = FavouriteDAO.getInstance(context);
            dao.deleteFavourite(favouriteID);
        }
    }
}
