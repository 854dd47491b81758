package com.jalnodex.app.serializers;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A booked quotation. A new booking carries only PriceRequest and Quotation, the ids of the request
 * and the chosen quotation.
 */
public class Bookings {
    @Expose
    private List<FlightRequest> FlightRequest;

    @Expose
    private String BookedBy;

    @Expose
    private List<PassengerDetails> PassengerDetails;

    @Expose
    private List<Tickets> Tickets;

    @Expose
    private long PriceRequest;

    @Expose
    private long Quotation;

    public List<FlightRequest> getFlightRequest() {
        return FlightRequest;
    }

    public String getBookedBy() {
        return BookedBy;
    }

    public List<PassengerDetails> getPassengerDetails() {
        return PassengerDetails;
    }

    public List<Tickets> getTickets() {
        return Tickets;
    }

    public void setPriceRequest(long priceRequest) {
        PriceRequest = priceRequest;
    }

    public void setQuotation(long quotation) {
        Quotation = quotation;
    }
}
