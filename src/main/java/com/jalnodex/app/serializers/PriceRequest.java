/*
 * A price request as read from the API: its id, flight legs, creator and approver, passengers, the
 * quotations offered and any bookings made. It has only getters; Gson fills it. Approved is a
 * primitive, so a missing key reads as false. ApprovedBy and the lists stay null when their keys
 * are absent.
 */
package com.jalnodex.app.serializers;

import com.google.gson.annotations.Expose;

import java.util.List;

public class PriceRequest {
    @Expose
    private long RequestID;

    @Expose
    private List<FlightRequest> FlightRequest;

    @Expose
    private User CreatedBy;

    @Expose
    private User ApprovedBy;

    @Expose
    private boolean Approved;

    @Expose
    private List<PassengerDetails> PassengerDetails;

    @Expose
    private List<Quotation> Quotations;

    @Expose
    private List<Bookings> Bookings;

    public long getRequestID() {
        return RequestID;
    }

    public List<FlightRequest> getFlightRequest() {
        return FlightRequest;
    }

    public User getCreatedBy() {
        return CreatedBy;
    }

    public User getApprovedBy() {
        return ApprovedBy;
    }

    public boolean isApproved() {
        return Approved;
    }

    public List<PassengerDetails> getPassengerDetails() {
        return PassengerDetails;
    }

    public List<Quotation> getQuotations() {
        return Quotations;
    }

    public List<Bookings> getBookings() {
        return Bookings;
    }
}
