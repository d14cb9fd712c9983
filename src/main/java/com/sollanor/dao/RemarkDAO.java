/*
 * Returns every remark string from sys_remark, with no ORDER BY, so the order is whatever SQLite
 * yields.
 */
package com.sollanor.dao;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class RemarkDAO extends DatabaseHelper {
	
	public RemarkDAO(Context context) {
		super(context);
	}
	
	public ArrayList<Object> getRemarks() {
		String query = "SELECT remark FROM sys_remark";
		
		openDatabase();
		
		Cursor result = db.rawQuery(query, null);
		result.moveToFirst();
		
		// Empty when the table has no rows.
		ArrayList<Object> remarks = new ArrayList<Object>(0);
		
		while (!result.isAfterLast()) {
			String remark = result.getString(0);
			remarks.add(remark);
			result.moveToNext();
		}
		result.close();
		db.close();
		
		return remarks;
	}
	
}
