/*
 * Keeps the user's login and contact details, loaded from stored parameters by name, and checks
 * that phone, email username, name and password are acceptable. getInstance builds one shared
 * instance on first use and returns that same one afterwards, even if the stored parameters
 * change.
 */
package com.sollanor.vo;

import android.content.Context;

import com.sollanor.dao.ParameterDAO;
import com.sollanor.lib.Parameter;
import com.sollanor.lib.Utilities;

import java.io.Serializable;
import java.util.ArrayList;

public class Contact implements Serializable {
	private static final long serialVersionUID = 1L;
	public static Contact _instance;
	
	public String ContactPhone;
	public String ContactName;
	public String Username;
	public String Pwd ;	

	private StringBuilder errorMsg = new StringBuilder("");

	public Contact(Context c) {
		getContact(c);
	}

	public static Contact getInstance(Context c) {
		if (_instance==null) {
			_instance = new Contact(c);
		}
		return _instance;
	}
	
	
	/**
	 * Matches the parameter names user, pwd, phone and contact_name; other names are ignored, a
	 * missing name leaves its field null, and a repeated name keeps the last value.
	 */
	public void getContact(Context c) {
		ParameterDAO parameterDAO = ParameterDAO.getInstance(c);
		ArrayList<Object> parameters = parameterDAO.getParameters();
		for (Object obj : parameters) {
			Parameter param = (Parameter) obj; 
			if (param.parameterName.equals("user")) {
				Username = param.parameterValue;
			} else if (param.parameterName.equals("pwd")) {
				Pwd = param.parameterValue;
			} else if (param.parameterName.equals("phone")) {
				ContactPhone = param.parameterValue;
			} else if (param.parameterName.equals("contact_name")) {
				ContactName = param.parameterValue;
			}
		}
	}

	/**
	 * Runs all four checks and ends each message with a newline; getErrorMessage trims the final
	 * one.
	 */
	public boolean isValid() {
		boolean valid = false;
		errorMsg.setLength(0);

		if (!Utilities.validatePhoneNumber(ContactPhone)) {
			errorMsg.append("Invalid phone number\n");
		}

		if (!Utilities.validateEmailAddress(Username)) {
			errorMsg.append("Invalid email address\n");
		}

		if (!Utilities.validateNotBlank(ContactName)) {
			errorMsg.append("Name cannot be blank\n");
		}

		if (!Utilities.validateNotBlank(Pwd)) {
			errorMsg.append("Password cannot be blank\n");
		}

		if (errorMsg.length() == 0) {
			valid = true;
		}

		return valid;
	}

	public String getErrorMessage() {
		return errorMsg.toString().trim();
	}
}
