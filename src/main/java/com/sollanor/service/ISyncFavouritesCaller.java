/*
 * Single callback that receives whether a favourite sync failed.
 */
package com.sollanor.service;

public interface ISyncFavouritesCaller {
	void FavouriteSyncComplete(boolean hasError);
}
