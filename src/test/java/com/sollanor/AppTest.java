package com.sollanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sollanor.dao.BookingDAO;
import com.sollanor.dao.FavouriteDAO;
import com.sollanor.dao.LocationDAO;
import com.sollanor.dao.ParameterDAO;
import com.sollanor.dao.RankDAO;
import com.sollanor.vo.Contact;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.TaxiService;

/**
 * Runs the app from Splash as the phone would, against the service replacement in stubs/, which
 * one JVM shares (the app's services read its URL once).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final TaxiService server;

	static {
		try {
			server = TaxiService.start(0, TaxiService.DATA_FILE);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("sollanor.service.url", server.url());
		System.setProperty("sollanor.directions.url", server.directionsUrl());
	}

	@Before
	public void resetState() {
		// The app keeps these in statics; each test starts from a new install.
		Contact._instance = null;
		ParameterDAO._instance = null;
		LocationDAO._instance = null;
		BookingDAO._instance = null;
		FavouriteDAO._instance = null;
		RankDAO._instance = null;
		server.users.clear();
		server.bookings.clear();
		server.favourites.clear();
		server.feedback.clear();
		server.issueReports.clear();
	}

	/** Starts the app at Splash and returns the MainMenu it opens once the database is built. */
	protected MainMenu startApp() {
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return next(splash, MainMenu.class);
	}

	/** Opens the screen that `from` started last, as the system would. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Returns a result to `from`, as the screen it started for a result would. */
	protected void returnResult(Activity from, int resultCode, Intent data) {
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).receiveResult(started, resultCode, data);
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the app's background work makes the condition true. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("timed out waiting");
	}

	/** Waits for an alert with the given message and returns it. */
	protected AlertDialog waitForMessage(String message) {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && d.isShowing() && message.equals(messageOf((AlertDialog) d));
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String messageOf(AlertDialog dialog) {
		TextView text = dialog.findViewById(android.R.id.message);
		return text == null ? null : text.getText().toString();
	}

	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void tap(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
	}

	/** Signs in through Settings -> MyDetails as a new user and returns to MainMenu. */
	protected MainMenu signIn(MainMenu menu) {
		tap(menu, R.id.settingsCell);
		SettingsMenu settings = next(menu, SettingsMenu.class);
		tap(settings, R.id.loginCell);
		MyDetails details = next(settings, MyDetails.class);
		type(details, R.id.contact_name, "Ann Lee");
		type(details, R.id.phone_number, "0412 345 678");
		type(details, R.id.email, "ann@example.com");
		type(details, R.id.pwd, "secret");
		tap(details, R.id.forwardButton);
		click(waitForMessage("Your details saved"), AlertDialog.BUTTON_POSITIVE);
		return menu;
	}
}
