/*
 * Called by SyncBookingsTask on completion; hasError is true when the sync failed.
 */
package com.sollanor.service;

public interface ISyncBookingsCaller {
	void BookingSyncComplete(boolean hasError);
}
