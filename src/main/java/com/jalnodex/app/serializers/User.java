package com.jalnodex.app.serializers;

import com.google.gson.annotations.Expose;

/**
 * The account behind a profile. ChatHMAC is the server's HMAC of the e-mail, handed to the chat SDK
 * as the user hash.
 */
public class User {
    @Expose
    private String FirstName;

    @Expose
    private String LastName;

    @Expose
    private String Email;

    @Expose
    private String ChatHMAC;

    public String getFirstName() {
        return FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public String getEmail() {
        return Email;
    }

    public String getChatHMAC() {
        return ChatHMAC;
    }
}
