package com.jalnodex.app.serializers;

import com.google.gson.annotations.Expose;

/**
 * The flight of a new price request: IATA codes, "One Way" or "Round Trip", dates as yyyy-MM-dd.
 */
public class NewFlightRequest {
    @Expose
    private String FromAirport;

    @Expose
    private String ToAirport;

    @Expose
    private String TicketType;

    @Expose
    private String DepartureDate;

    @Expose
    private String ReturnDate;

    public void setFromAirport(String fromAirport) {
        FromAirport = fromAirport;
    }

    public void setToAirport(String toAirport) {
        ToAirport = toAirport;
    }

    public void setTicketType(String ticketType) {
        TicketType = ticketType;
    }

    public void setDepartureDate(String departureDate) {
        DepartureDate = departureDate;
    }

    public void setReturnDate(String returnDate) {
        ReturnDate = returnDate;
    }
}
