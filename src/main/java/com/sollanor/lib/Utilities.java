/*
 * Static, stateless helpers: parsing and formatting the web service's "yyyy-MM-ddTHH:mm:ss" dates,
 * building address and booking-status text, validating input, and reading version, build and
 * device ids. Dates parsed by dateFromDBDateTime feed dateFormat and the time test in
 * getStatusDescription, which compares them with the current time from getLocalDate.
 * getFullAddress builds on getStreetAddress, and both treat null parts as empty.
 */
package com.sollanor.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sollanor.dao.ParameterDAO;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {

	/**
	 * A date value rather than a pattern: year 1, January 1, midnight, laid out as
	 * DATETIME_WEBSERVICE_FORMAT.
	 */
	public static final String DEFAULT_DATETIME_WEBSERVICE_FORMAT = "0001-01-01T00:00:00";
	public static final String DATETIME_WEBSERVICE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String DATETIME_DISPLAY_FORMAT = "dd MMMM h:mma";
	public static final String TIME_FORMAT = "h:mma";
	public static final String DATETIME_DISPLAY_FORMAT_SHORT = "dd/MM/yyyy h:mma";
	public static final String DATE_DISPLAY_FORMAT = "dd MMMM yyyy";
	public static final String DATE_DISPLAY_FORMAT_SHORT = "dd/MM/yyyy";

	/**
	 * The zone has a fixed offset ten hours behind UTC and is named after the first system zone
	 * with that raw offset. Daylight saving runs from the first Sunday of April to the last Sunday
	 * of October, starting and ending at 02:00. If no system zone has that offset, the process
	 * exits.
	 */
	public static TimeZone getLocalTimeZone() {

		String[] ids = TimeZone.getAvailableIDs(-10 * 60 * 60 * 1000);
		if (ids.length == 0)
			System.exit(0);

		SimpleTimeZone pdt = new SimpleTimeZone(-10 * 60 * 60 * 1000, ids[0]);
		pdt.setStartRule(Calendar.APRIL, 1, Calendar.SUNDAY, 2 * 60 * 60
				* 1000);
		pdt.setEndRule(Calendar.OCTOBER, -1, Calendar.SUNDAY, 2 * 60 * 60
				* 1000);

		return pdt;
	}

	public static GregorianCalendar getLocalDate() {
		return new GregorianCalendar(getLocalTimeZone());
	}

	/**
	 * Fields have no padding, so a minute of 5 prints as "5", not "05"; January is month 1.
	 */
	public static String toDisplayDateString(GregorianCalendar date) {
		StringBuilder builder = new StringBuilder();
		builder.append(date.get(Calendar.DAY_OF_MONTH)).append("/")
				.append(date.get(Calendar.MONTH) + 1).append("/")
				.append(date.get(Calendar.YEAR)).append(" ")
				.append(date.get(Calendar.HOUR_OF_DAY)).append(" ")
				.append(date.get(Calendar.MINUTE));
		return builder.toString();

	}

	/**
	 * Formats in the default time zone and locale, not in the calendar's own zone; for example,
	 * DATETIME_DISPLAY_FORMAT turns 7 May 2013 14:30 into "07 May 2:30PM" in English.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String dateFormat(GregorianCalendar date, String format) {
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.format(date.getTime());
	}

	/**
	 * Example: "2013-05-07T14:30:12.75" gives 2013, month 4, day 7, 14:30:12 in the default zone,
	 * and the int cast drops the fraction. Input that doesn't split into two parts on "T" returns
	 * the current time, and malformed parts throw.
	 */
	public static GregorianCalendar dateFromDBDateTime(String dateString) {
		GregorianCalendar datetime = new GregorianCalendar();
		String[] parts = dateString.split("T");
		if (parts.length == 2) {
			String[] dateParts = parts[0].split("-");
			String[] timeParts = parts[1].split(":");

			// Android Gregorian Calendar months start at 0 (January=0);
			int year = Integer.parseInt(dateParts[0]);
			int month = Integer.parseInt(dateParts[1]) - 1;
			int day = Integer.parseInt(dateParts[2]);
			int hour = Integer.parseInt(timeParts[0]);
			int minute = Integer.parseInt(timeParts[1]);
			// Remove Fractional Seconds:
			int second = (int) Float.parseFloat(timeParts[2]);
			datetime.set(year, month, day, hour, minute, second);
			
		}
		return datetime;
	}

	public static boolean validateEmailAddress(String emailAddress) {

		String expression = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$";

		CharSequence inputStr = emailAddress;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(inputStr);

		return matcher.matches();
	}

	/**
	 * Only the ends are trimmed, not inner gaps; ("3", "12", "Main", "St") gives "3/12 Main St",
	 * and a null number gives "Main St".
	 */
	public static String getStreetAddress(String unitNumber,
			String streetNumber, String streetName, String designationName) {
		String unit = replaceNullWithEmptyString(unitNumber);
		String number = replaceNullWithEmptyString(streetNumber);
		String name = replaceNullWithEmptyString(streetName);
		String designation = replaceNullWithEmptyString(designationName);

		String result = (number + " " + name + " " + designation).trim();

		if (unit.length() > 0)
			result = unit + "/" + result;

		return result;
	}

	public static String getFullAddress(String unitNumber, String streetNumber,
			String streetName, String designationName, String suburbName) {
		String result = getStreetAddress(unitNumber, streetNumber, streetName,
				designationName);

		String suburb = replaceNullWithEmptyString(suburbName);
		if (suburb.length() > 0) {
			result += " " + suburb;
		}

		return result;
	}

	/**
	 * Spaces are removed first; what is left needs 8 or more characters and must parse as an int,
	 * so "1234 5678" passes and "1234-5678" fails.
	 */
	public static boolean validatePhoneNumber(String phoneNumber) {
		// need to strip out spaces for validation;
		boolean returnVal = true;

		String s = phoneNumber.trim().replace(" ", "");
		if (s.length() < 8)
			returnVal = false;
		else {
			try {
				Integer.parseInt(s);
			} catch (NumberFormatException e) {
				returnVal = false;
			}
		}
		return returnVal;
	}

	public static boolean validateNotBlank(String inputString) {
		return !(inputString.trim().length() == 0);
	}

	public static String getApplicationID() {
		return "YOUR_APPLICATION_ID";
	}

	/**
	 * Looks up the fixed package "com.cabs"; if that package isn't found, this returns "Unknown",
	 * and getAppVersionCode returns Integer.MIN_VALUE.
	 */
	public static String getAppVersionName(Context c) {
		String s = "Unknown";
		try {
			s = c.getPackageManager().getPackageInfo("com.cabs", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return s;
	}

	public static int getAppVersionCode(Context c) {
		int i = Integer.MIN_VALUE;
		try {
			i = c.getPackageManager().getPackageInfo("com.cabs", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return i;
	}

	/**
	 * Unlike getAppVersionName, reads the "version" entry from the parameter store rather than
	 * from the package manager.
	 */
	public static String getAppVersion(Context c) {
		return ParameterDAO.getInstance(c).getParameter("version").parameterValue;
	}

	public static String getBuild(Context c) {
		return ParameterDAO.getInstance(c).getParameter("build").parameterValue;
	}

	public static String getDeviceID(Context context) {
		DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(context);
		return deviceUuidFactory.getDeviceUuid().toString();
	}

	/**
	 * Request type "NextAvailable" shows "ASAP"; any other type formats the pickup time with
	 * DATETIME_DISPLAY_FORMAT.
	 */
	public static String getPUDateTime(String requestType, String puDateTime) {
		if (requestType.equals("NextAvailable")) {
			return "ASAP";
		} else {
			return dateFormat(dateFromDBDateTime(puDateTime),
					DATETIME_DISPLAY_FORMAT);
		}

	}

	/**
	 * Assigned, Completed, Cancelled and PickedUp get fixed text, and Assigned adds the car when
	 * carNumber is non-empty. Any other status shows "Booked, awaiting dispatch" for a
	 * SpecificTime pickup far enough ahead; otherwise it shows "Waiting for driver to accept" for
	 * Dispatching, or "Not available".
	 */
	public static String getStatusDescription(String status, String timeMode, String expectedTime, String carNumber) {
		String s = "";

		if (status.equals("Assigned")) {
			s = "Accepted";

			if (carNumber.length() > 0)
				s += " By Car # " + carNumber;

		} else if (status.equals("Completed")) {
			s = "Completed";

		} else if (status.equals("Cancelled")) {
			s = "Cancelled";

		} else if (status.equals("PickedUp")) {
			s = "Picked up booked passenger";

		} else {
			if (timeMode.equals("SpecificTime")) {
				s = "Booked, awaiting dispatch";
				// The current time's fields come from the fixed zone of getLocalTimeZone, while
				// the pickup's fields come from the default zone.
				GregorianCalendar currentDateTime = getLocalDate();
				GregorianCalendar puDateTime = dateFromDBDateTime(expectedTime);

				// The first field that differs decides: a later pickup returns "Booked, awaiting
				// dispatch" early, and so does one in the same hour more than 10 minutes ahead.
				// Otherwise control reaches the Dispatching check.
				int diff = puDateTime.get(Calendar.YEAR)
						- currentDateTime.get(Calendar.YEAR);
				if (diff == 0)
					diff = puDateTime.get(Calendar.MONTH)
							- currentDateTime.get(Calendar.MONTH);
				if (diff == 0)
					diff = puDateTime.get(Calendar.DAY_OF_MONTH)
							- currentDateTime.get(Calendar.DAY_OF_MONTH);
				if (diff == 0)
					diff = puDateTime.get(Calendar.HOUR_OF_DAY)
							- currentDateTime.get(Calendar.HOUR_OF_DAY);
				// Example: at 14:10, a pickup at 14:25 the same day leaves diff 0 with 15 minutes
				// ahead, so the method returns; a pickup at 14:15 gives 5 minutes and falls
				// through, as does any earlier hour.
				if (diff > 0 || (diff == 0 && puDateTime.get(Calendar.MINUTE)
						- currentDateTime.get(Calendar.MINUTE) > 10))
					return s;

			}

			if (status.equals("Dispatching")) {
				s = "Waiting for driver to accept";
			} else {
				s = "Not available";
			}

		}

		return s;
	}

	public static String replaceNull(String inputString, String replaceString) {
		return inputString != null ? inputString : replaceString;
	}

	public static String replaceNullWithEmptyString(String inputString) {
		return replaceNull(inputString, "");
	}

	/**
	 * Stops at the first digit; an empty string gives false.
	 */
	public static boolean stringContainsNumber(String string) {
		boolean returnVal = false;
		char[] c = string.toCharArray();
		for (int i = 0; i < string.length(); i++) {
			if (Character.isDigit(c[i])) {
				returnVal = true;
				break;
			}
		}
		return returnVal;
	}

	public static boolean stringIsNullOrEmptyOrBlank(String s) {
		if (s == null)
			return true;
		else
			return s.trim().equals("");
	}

	/**
	 * A car coordinate in degrees, or 0, which callers take as no known position, when
	 * the service sends an empty or non-numeric value.
	 */
	public static double parseCoordinate(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
