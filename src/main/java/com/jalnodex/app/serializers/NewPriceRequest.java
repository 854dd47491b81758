/*
 * Outgoing body of a new price request: one NewFlightRequest for the trip and a list of
 * AddPassenger entries, each a profile id with a ticket class. It has only setters, so it is built
 * and sent, never read.
 */
package com.jalnodex.app.serializers;

import com.google.gson.annotations.Expose;

import java.util.List;

public class NewPriceRequest {
    @Expose
    private NewFlightRequest FlightRequest;

    @Expose
    private List<AddPassenger> PassengerDetails;

    public void setFlightRequest(NewFlightRequest flightRequest) {
        FlightRequest = flightRequest;
    }

    public void setPassengerDetails(List<AddPassenger> passengerDetails) {
        PassengerDetails = passengerDetails;
    }
}
