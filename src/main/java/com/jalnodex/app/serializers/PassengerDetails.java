/*
 * One passenger as the API returns it: the full UserProfile with its ticket class. The setters let
 * code build rows itself, such as the list that PassengerAdapter shows.
 */
package com.jalnodex.app.serializers;

import com.google.gson.annotations.Expose;

public class PassengerDetails {
    @Expose
    private UserProfile UserProfile;

    @Expose
    private String TicketClass;

    public UserProfile getUserProfile() {
        return UserProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        UserProfile = userProfile;
    }

    public String getTicketClass() {
        return TicketClass;
    }

    public void setTicketClass(String ticketClass) {
        TicketClass = ticketClass;
    }
}
