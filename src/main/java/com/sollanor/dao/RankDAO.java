/*
 * Returns every row of sys_rank as Rank objects, ordered by rank name.
 */
package com.sollanor.dao;

import android.content.Context;
import android.database.Cursor;

import com.sollanor.vo.Rank;

import java.util.ArrayList;

public class RankDAO extends DatabaseHelper {
	
	/**
	 * Shared instance, created lazily by getInstance with the first Context passed.
	 */
	public static RankDAO _instance;
	
	public static RankDAO getInstance(Context c) {
    	if (_instance == null) _instance = new RankDAO(c);
    	return _instance;
    }
	
	public RankDAO(Context context) {
		super(context);
	}
	
	public ArrayList<Rank> getRanks() {
		
		String query = "SELECT latitude, longitude, rank_suburb, rank_name FROM sys_rank ORDER BY rank_name ";
		
		openDatabase();
		
		Cursor result = db.rawQuery(query, null);
		result.moveToFirst();
		
		ArrayList<Rank> ranks = new ArrayList<Rank>(0);
		
		while (!result.isAfterLast()) {
			// Latitude and longitude are read as doubles; suburb and name as text.
			Rank rank = new Rank(result.getDouble(0), result.getDouble(1), result.getString(2), result.getString(3));
			ranks.add(rank);
			result.moveToNext();
		}
		result.close();
		db.close();
		
		return ranks;

	}

}
