/*
 * Sends free-text customer feedback to the remote service and keeps the outcome in the static
 * _error field, where an empty string means the call reported no error.
 */
package com.sollanor.service;

import android.content.Context;
import android.text.TextUtils;

public class AppFeedbackService extends Remoter {

    private static AppFeedbackService _instance = null;
    public static String _error = "";

    /**
     * Creates the single shared instance on first use and replaces its context on every call, so
     * the context from the most recent caller is the one used.
     */
    public static AppFeedbackService getInstance(Context context) {
        if (_instance == null) {
            _instance = new AppFeedbackService();
        }
        _instance.context = context;
        return _instance;
    }

    public String getError() {
        return _error;
    }

    public void sendCustomerFeedback(String comments) {
        String params = getAuthentication()
                + "<FeedbackRequest>"
                + "<Comments>" + xmlText(comments) + "</Comments>"
                + "</FeedbackRequest>";
        try {
            call("CustomerFeedback", params);
            _error = getVariableValue("ErrorMessage", String.class).toString();
        }catch (Exception e) {
            _error = "Unable to connect. Please try again or call Example Taxi Co";
        }
    }

    private static String xmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

}
