package com.jalnodex.app.serializers;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * One leg of a price request. ReturnDate is null for a one-way trip.
 */
public class FlightRequest {
    @Expose
    private Airport FromAirport;

    @Expose
    private Airport ToAirport;

    @Expose
    private Date DepartureDate;

    @Expose
    private Date ReturnDate;

    public Airport getFromAirport() {
        return FromAirport;
    }

    public Airport getToAirport() {
        return ToAirport;
    }

    public Date getDepartureDate() {
        return DepartureDate;
    }

    public Date getReturnDate() {
        return ReturnDate;
    }
}
