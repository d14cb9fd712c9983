/*
 * Checks start-up through what Splash leaves behind: the database file on disk and MainMenu's view
 * tree. The first test opens the built database to check its build parameter. It then gathers the
 * text of each TableRow through collectRows and collectText, prints it, and expects at least five
 * rows. The second test marks the stored version as an older one and starts the app again, and it
 * passes if that start completes.
 */
package com.sollanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Start-up: Splash builds the database from its asset parts and opens MainMenu. The README's
 * start command runs this test; it prints the screen reached and its rows.
 */
public class StartUpTest extends AppTest {

	@Test
	public void splashBuildsDatabaseAndOpensMainMenu() {
		MainMenu menu = startApp();

		// The file is opened read-only, so this check cannot change the database the app goes on
		// to use.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(menu.getDatabasePath("13cabs.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT parameter_value FROM sys_parameter WHERE parameter_name = ?", new String[] {"build"});
		c.moveToFirst();
		assertEquals("5", c.getString(0));
		c.close();
		db.close();

		List<String> rows = new ArrayList<String>();
		collectRows(menu.findViewById(android.R.id.content), rows);
		System.out.println("Screen: " + menu.getClass().getSimpleName());
		for (String row : rows) {
			System.out.println("  " + row);
		}
		assertTrue(rows.size() >= 5);
	}

	@Test
	public void startsAgainOverADatabaseOfAnEarlierVersion() {
		MainMenu menu = startApp();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(menu.getDatabasePath("13cabs.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Setting the version to '0' makes the stored file look like an earlier version, so the
		// second startApp meets an existing, older database.
		db.execSQL("UPDATE sys_parameter SET parameter_value = '0' WHERE parameter_name = 'version'");
		db.close();
		startApp();
	}

	/**
	 * A TableRow ends the descent: all of its text, however deeply nested, joins into one trimmed
	 * line. Other groups are searched child by child, and leaf views outside any row are dropped.
	 */
	private static void collectRows(View view, List<String> rows) {
		if (view instanceof TableRow) {
			StringBuilder text = new StringBuilder();
			collectText(view, text);
			rows.add(text.toString().trim());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectRows(((ViewGroup) view).getChildAt(i), rows);
			}
		}
	}

	/**
	 * Appends each TextView's text followed by a space, and collectRows trims the last one off;
	 * buttons and fields count as well, being TextView subclasses.
	 */
	private static void collectText(View view, StringBuilder text) {
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append(' ');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
