/*
 * Puts a prebuilt SQLite database in the app's databases folder and applies numbered SQL script
 * assets to it. createDatabase copies the asset parts only when no database opens at the path.
 * openDatabase opens the file into the protected db field that subclasses query through.
 * updateDatabase runs scripts against that same field, so the database has to be open before it is
 * called.
 */
package com.sollanor.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * The app's databases folder, shared by the existence check, the copy and every open. The
	 * device's folder is the default; each helper made with a context takes it from the context.
	 */
	private static String DB_PATH = "/data/data/com.sollanor/databases/";
	private static String DB_NAME = "13cabs.sqlite";
	private final Context myContext;
	private final int VERSION = 1;
	/**
	 * Used both as the number of asset parts that copyDatabase joins and as the newest script
	 * build that updateDatabase applies for VERSION.
	 */
	private final int BUILD = 5;
	
	protected SQLiteDatabase db;
	
	public DatabaseHelper(Context context)
	{
		super(context, DB_NAME, null, 1);
		this.myContext = context;
		if (context != null) DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
	}
	
	public void createDatabase() throws IOException
	{
		boolean dbExist = checkDataBase();
		
		if (dbExist)
		{
			try 
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Opening through the helper creates the database file, and with it the databases
			// folder, so copyDatabase's FileOutputStream has a folder to write into; the copy then
			// overwrites that file.
			this.getWritableDatabase();
			
			try 
			{
				copyDatabase();
			}
			catch (IOException e)
			{
				// A missing or unreadable asset part ends up here and is rethrown as an Error.
				throw new Error("Error copying database");
			}
		}
	}
	
	private boolean checkDataBase()
	{
		boolean exists = false;
		
		try
		{
			// Any SQLiteException, a missing file included, counts as no database.
			db = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			db.close();
			exists = true;
		}
		catch (SQLiteException e)
		{}
		
		return exists;
	}
	
	private void copyDatabase() throws IOException
	{
		String outFileName;
		String filename;
		OutputStream myOutput;
		InputStream myInput;
		byte[] buffer;
		int length;
		
		outFileName = DB_PATH + DB_NAME;
		myOutput = new FileOutputStream(outFileName);
		buffer = new byte[1024];
		
		// The database ships as numbered asset parts that are concatenated
		for (int i = 1; i <= BUILD; i++)
		{
			filename = DB_NAME + "." + i;
			myInput = myContext.getAssets().open(filename);
			
			while ((length = myInput.read(buffer)) > 0)
			{
				myOutput.write(buffer, 0, length);
			}
	
			myOutput.flush();
			myInput.close();
		}
		
		myOutput.close();
	}
	
	public void openDatabase() throws SQLException
	{
		db = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}
	
	public void updateDatabase()
	{
		String file;
		InputStream myInput;
		BufferedReader br;
		String tempLine;
		ParameterDAO parameterDAO;
		int version;
		int build;
		int buildStart;
		int buildEnd;

		parameterDAO = ParameterDAO.getInstance(myContext);
		version = Integer.parseInt(parameterDAO.getParameter("version").parameterValue);
		
		if (version <= VERSION)
		{
			build = Integer.parseInt(parameterDAO.getParameter("build").parameterValue);
			
			// For example, a stored version 1 and build 3 with BUILD 5 runs 1/3.sql, 1/4.sql and
			// 1/5.sql, so the stored build's own script runs again; a stored build of 5 stops at
			// the check below. Each script line runs as one statement, and a failing statement
			// skips the rest of that file. The stored version and build are not written back here.
			for (int i = version; i <= VERSION; i++)
			{
				buildEnd = (i == VERSION)? BUILD: Integer.MAX_VALUE;
				buildStart = (i == VERSION)? build: 1;
				
				if (buildStart == buildEnd)
				{
					break;
				}
				
				for (int j = buildStart; j <= buildEnd; j++)
				{
					try
					{
						file = Integer.toString(i) + "/" + Integer.toString(j) + ".sql";
						myInput = myContext.getAssets().open(file);
						br = new BufferedReader(new InputStreamReader(myInput));
						
						while ((tempLine = br.readLine()) != null)
						{
							db.execSQL(tempLine);
						}
						br.close();
					}
					catch (SQLException e) {}
					// an earlier version's scripts end at its first missing build
					catch (IOException e) { if (i < VERSION) break; }
				}
			}
		}
	}

	/**
	 * The schema comes from the copied file and the update scripts, not from these callbacks.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
	
	@Override
	public synchronized void close()
	{
		// The db field is closed before the helper's own connection.
		db.close();
		super.close();
	}
}
