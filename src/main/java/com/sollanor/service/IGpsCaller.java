/*
 * Called by GpsService after each new fix or when the provider is disabled.
 */
package com.sollanor.service;

public interface IGpsCaller {
	void gpsCallComplete();
}
