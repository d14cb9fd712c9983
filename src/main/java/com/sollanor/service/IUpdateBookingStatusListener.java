/*
 * Receives a booking along with a flag saying whether updating its status failed.
 */
package com.sollanor.service;

import com.sollanor.vo.Booking;

public interface IUpdateBookingStatusListener {
	void bookingStatusUpdated(Booking booking, boolean inError);
}
