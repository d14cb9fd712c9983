/*
 * Builds alerts and one progress spinner on the held context, and keeps the last wait, choice and
 * confirm dialogs so they can be dismissed later. Every show method first closes any open wait
 * dialog, so a pending spinner goes away when its answer appears. All alerts are non-cancelable,
 * so only a button press closes them.
 */
package com.sollanor.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's dialogs: error, info, wait, choice and confirm. A null listener just closes the
 * dialog.
 */
public class PopupDialogManager {

	private final Context context;
	private ProgressDialog waitDialog;
	private AlertDialog choiceDialog;
	private AlertDialog confirmDialog;

	public PopupDialogManager(Context context) {
		this.context = context;
	}

	public void showErrorMessage(String title, String message, DialogInterface.OnClickListener listener) {
		hideWaitMessage();
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("OK", listener).setCancelable(false).show();
	}

	public void showInfoMessage(String message, DialogInterface.OnClickListener listener) {
		hideWaitMessage();
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton("OK", listener).setCancelable(false).show();
	}

	public void showWaitMessage(String title, String message) {
		hideWaitMessage();
		// The last argument makes the progress indeterminate; the dialog is kept so
		// hideWaitMessage can close it.
		waitDialog = ProgressDialog.show(context, title, message, true);
	}

	public void hideWaitMessage() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		// Cleared even when already dismissed, so a second call does nothing.
		waitDialog = null;
	}

	public void showChoiceMessage(String title, String message, String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		hideWaitMessage();
		// The field is overwritten on each call, so hideChoiceMessage reaches only the most
		// recently shown choice.
		choiceDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(positiveText, positiveListener)
				.setNegativeButton(negativeText, negativeListener).setCancelable(false).show();
	}

	public void hideChoiceMessage() {
		if (choiceDialog != null && choiceDialog.isShowing()) {
			choiceDialog.dismiss();
		}
	}

	public void showConfirmMessage(String title, String message, DialogInterface.OnClickListener listener) {
		hideWaitMessage();
		confirmDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("Yes", listener).setNegativeButton("No", null).setCancelable(false).show();
	}

	public void hideConfirmMessage() {
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
	}
}
