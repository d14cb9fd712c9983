/*
 * Sends password-reset and user-profile requests to the remote service and reports each outcome
 * through the static _error field, which stays null until the first operation sets it. A
 * successful saveContact also copies the phone, name, username and password into local parameters
 * through ParameterDAO. Later reads of those parameters therefore match what the server accepted.
 */
package com.sollanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.sollanor.dao.ParameterDAO;
import com.sollanor.lib.Parameter;
import com.sollanor.vo.Contact;

public class ContactService extends Remoter {
	private static ContactService _instance = null;
	
	public static String _error;
	
	public static ContactService getInstance(Context context) {
		if (_instance == null) {
			_instance = new ContactService();
		}
		_instance.context = context;
		return _instance;
	}
	
	public String getError() {
		return _error;
	}

	private static String xmlText(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}
	
	/**
	 * The email is escaped and wrapped in a ResetPasswordRequest, and only the server's
	 * ErrorMessage or the connection message comes back.
	 */
	public void resetPassword(String email) {
		String params = getAuthentication() +
			"<ResetPasswordRequest><Email>"+ xmlText(email) +"</Email></ResetPasswordRequest>";
		
		try {
			call("ResetPassword", params);
			_error = getVariableValue("ErrorMessage", String.class).toString();
			
		}catch (Exception e) {
			_error = "Unable to connect. Please try again or call Example Taxi Co";
		}
	}
	
	public void saveContact(Contact contact) {
		String params = getAuthentication() +
			"<UserInfo>" +
				"<FullName>"+ xmlText(contact.ContactName) +"</FullName>" +
				"<Phone>"+ xmlText(contact.ContactPhone) +"</Phone>" +
				"<Username>"+ xmlText(contact.Username) +"</Username>" +
				"<Pwd>"+ xmlText(contact.Pwd) +"</Pwd>" +
			"</UserInfo>";
		
		try {
			call("SaveUser", params);
			_error = getVariableValue("ErrorMessage", String.class).toString();

		}catch (Exception e) {
			_error = "Unable to connect. Please try again or call Example Taxi Co";
		}

		// This runs after either outcome of the try, and _error is non-empty after a failed
		// connection. Local parameters are therefore written only when the server reported no
		// error.
		if (_error.length() == 0){
			Parameter paramPhone = new Parameter("phone", contact.ContactPhone);
			Parameter paramName = new Parameter("contact_name",	contact.ContactName);
			Parameter paramUser = new Parameter("user",	contact.Username);
			Parameter paramPwd = new Parameter("pwd",	contact.Pwd);
			ParameterDAO paramDAO = ParameterDAO.getInstance(this.context);
					 
			paramDAO.saveParameter(paramPhone);
			paramDAO.saveParameter(paramName);
			paramDAO.saveParameter(paramUser);
			paramDAO.saveParameter(paramPwd);
		}
	}
}
