package com.jalnodex.app.serializers;

import com.google.gson.annotations.Expose;

/**
 * Ticket is the address of the ticket's PDF.
 */
public class Tickets {
    @Expose
    private String Ticket;

    @Expose
    private String TicketTitle;

    public String getTicket() {
        return Ticket;
    }

    public String getTicketTitle() {
        return TicketTitle;
    }
}
