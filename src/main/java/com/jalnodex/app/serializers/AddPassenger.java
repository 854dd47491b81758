package com.jalnodex.app.serializers;

import com.google.gson.annotations.Expose;

/**
 * A passenger of a new price request: the id of the traveller's UserProfile and the ticket class.
 */
public class AddPassenger {
    @Expose
    private long UserProfile;

    @Expose
    private String TicketClass;

    public void setUserProfile(long userProfile) {
        UserProfile = userProfile;
    }

    public void setTicketClass(String ticketClass) {
        TicketClass = ticketClass;
    }
}
