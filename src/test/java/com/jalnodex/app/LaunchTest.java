/*
 * Robolectric tests of the routing WelcomeActivity does at start. Without a session, its sign-in
 * button leads to LoginActivity. A stored session opens MainActivity with the profile loaded, or
 * ChangePasswordActivity for a flagged profile. A token the server rejects is cleared. A check
 * that fails to connect, or gets a reply with no user, still offers sign-in with the progress bar
 * hidden.
 */
package com.jalnodex.app;

import com.jalnodex.app.activity.ChangePasswordActivity;
import com.jalnodex.app.activity.LoginActivity;
import com.jalnodex.app.activity.MainActivity;
import com.jalnodex.app.activity.WelcomeActivity;
import com.jalnodex.app.util.SessionManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;
import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestCase {

    @Test
    public void withoutSessionSignInLeadsToLogin() throws Exception {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertTrue(shown(welcome, R.id.btnSignIn));
        welcome.findViewById(R.id.btnSignIn).performClick();
        follow(welcome, LoginActivity.class);
    }

    @Test
    public void storedSessionOpensMainWithTheProfile() throws Exception {
        MainActivity main = openMain("maya@acme.example", "maya-pass-1");
        assertEquals("Maya Fernandes", MainActivity.currentUser.getFullName());
        // 64 lowercase hex digits, the length of a hex-encoded SHA-256 HMAC.
        assertTrue(MainActivity.currentUser.getUser().getChatHMAC().matches("[0-9a-f]{64}"));
        assertEquals("maya@acme.example", text(main, R.id.txtEmail));
    }

    @Test
    public void flaggedProfileMustChangePassword() throws Exception {
        storeSession("ravi@acme.example", "ravi-temp-5");
        follow(Robolectric.setupActivity(WelcomeActivity.class), ChangePasswordActivity.class);
    }

    @Test
    public void rejectedTokenClearsSession() throws Exception {
        // A token the server does not know.
        SessionManager.getInstance(app()).setAuthToken("stale");
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        waitFor(() -> shown(welcome, R.id.btnSignIn));
        // Rejection removes the stored token, so the next start asks for sign-in.
        assertNull(SessionManager.getInstance(app()).getAuthToken());
        assertFalse(shown(welcome, R.id.progressBar));
    }

    @Test
    public void failedTokenCheckStillOffersSignIn() throws Exception {
        storeSession("maya@acme.example", "maya-pass-1");
        // The session is stored first, then the server stops, so the token check fails to connect.
        api.stop();
        WelcomeActivity offline = Robolectric.setupActivity(WelcomeActivity.class);
        waitFor(() -> shown(offline, R.id.btnSignIn));
        assertFalse(shown(offline, R.id.progressBar));

        // A reply that holds no user.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(app().getString(R.string.APIUrl)).getPort()), 0);
        empty.createContext("/", ex -> {
            // The length 2 matches the body "{}", which is answered for every path.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        empty.start();
        try {
            WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
            waitFor(() -> shown(welcome, R.id.btnSignIn));
            assertFalse(shown(welcome, R.id.progressBar));
        } finally {
            // Stops with no delay, freeing the port before the test ends.
            empty.stop(0);
        }
    }
}
