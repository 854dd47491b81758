/*
 * Read-only holder for one airport as the API returns it: its IATA code, airport name and city,
 * filled in by Gson.
 */
package com.jalnodex.app.serializers;

import com.google.gson.annotations.Expose;

public class Airport {
    @Expose
    private String IATA;

    @Expose
    private String AirportName;

    @Expose
    private String City;

    public String getIATA() {
        return IATA;
    }

    public String getAirportName() {
        return AirportName;
    }

    public String getCity() {
        return City;
    }
}
