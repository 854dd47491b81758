/*
 * Reply that holds the list of user profiles under the key Users.
 */
package com.jalnodex.app.serializers;

import com.google.gson.annotations.Expose;

import java.util.List;

public class CompanyUsersResponse {
    @Expose
    private List<UserProfile> Users;

    public List<UserProfile> getUsers() {
        return Users;
    }
}
