/*
 * Read-only holder for a company's name as the API returns it.
 */
package com.jalnodex.app.serializers;

import com.google.gson.annotations.Expose;

public class CompanyDetails {
    @Expose
    private String CompanyName;

    public String getCompanyName() {
        return CompanyName;
    }
}
