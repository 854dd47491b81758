/*
 * Outgoing wrapper that carries one Bookings object, the ids of a new booking's request and
 * quotation.
 */
package com.jalnodex.app.serializers;

import com.google.gson.annotations.Expose;

public class NewBookingRequest {
    @Expose
    private Bookings Bookings;

    public Bookings getBookings() {
        return Bookings;
    }

    public void setBookings(Bookings bookings) {
        Bookings = bookings;
    }
}
