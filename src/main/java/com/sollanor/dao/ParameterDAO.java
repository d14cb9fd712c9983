/*
 * Reads and writes name/value settings in sys_parameter. saveParameter only updates a row that
 * already exists, so a new name must first be added with addParameter. Each method opens the
 * database before use and closes it before returning.
 */
package com.sollanor.dao;

import android.content.Context;
import android.database.Cursor;

import com.sollanor.lib.Parameter;

import java.util.ArrayList;

public class ParameterDAO extends DatabaseHelper {
	
	/**
	 * Shared instance, created lazily by getInstance with the first Context passed.
	 */
	public static ParameterDAO _instance;
	
	public static ParameterDAO getInstance(Context c) {
    	if (_instance == null) _instance = new ParameterDAO(c);
    	return _instance;
    }
	
	public ParameterDAO(Context context) {
		super(context);
	}
	
	public Parameter getParameter(String parameterName) {
		
		String query = "SELECT parameter_name, parameter_value FROM sys_parameter WHERE parameter_name = ? ";

		openDatabase();
		
		Cursor result = db.rawQuery(query, new String[] {parameterName});
		result.moveToFirst();
		
		// Returned when the name is absent; if more than one row had the name, the last is kept.
		Parameter parameter = new Parameter();
		
		while (!result.isAfterLast()) {
			parameter = new Parameter(result.getString(0), result.getString(1));
			result.moveToNext();
		}
		result.close();
		db.close();
		
		return parameter;

	}

	public ArrayList<Object> getParameters() {
		
		String query = "SELECT parameter_name, parameter_value  FROM sys_parameter ORDER BY parameter_name";
		
		openDatabase();
		
		Cursor result = db.rawQuery(query, null);
		result.moveToFirst();
		
		ArrayList<Object> parameters = new ArrayList<Object>(0);
		
		while (!result.isAfterLast()) {
			Parameter parameter = new Parameter(result.getString(0), result.getString(1));
			parameters.add(parameter);
			result.moveToNext();
		}
		result.close();
		db.close();
		
		return parameters;
	
	}

	public void saveParameter(Parameter parameter) {
		
		// Updates only an existing row; a name with no row changes nothing and adds nothing.
		String query = "UPDATE sys_parameter SET parameter_value = ? WHERE parameter_name = ?";
		
		openDatabase();
		
		db.execSQL(query, new String[] {parameter.parameterValue, parameter.parameterName});
		
		db.close();
	
	}
	
	public void clearContactInfo() {
		
		// Blanks the values of the four listed parameters while keeping their rows, so later
		// saveParameter calls on them still find a row.
		String query = "UPDATE sys_parameter SET parameter_value = '' WHERE parameter_name IN ('user','pwd','phone','contact_name')";
		
		openDatabase();

		db.execSQL(query);
		
		db.close();
	
	}

	public void addParameter(Parameter parameter) {
		
		String query = "INSERT INTO sys_parameter (parameter_name, parameter_value) VALUES(?,?)";

		openDatabase();
		db.execSQL(query, new String[] {
				parameter.parameterName
				,parameter.parameterValue
		});
		db.close();		
	}

}
