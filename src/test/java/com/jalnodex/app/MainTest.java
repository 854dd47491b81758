/*
 * Checks the main screen's navigation after a session is opened through WelcomeActivity. Each
 * drawer item must put its fragment into main_content and set the action bar title. The invite
 * item must start a share chooser, and sign-out must clear the stored token and return to the
 * welcome screen. The new-request menu action must open a screen that depends on the section
 * shown.
 */
package com.jalnodex.app;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.jalnodex.app.activity.AddUserActivity;
import com.jalnodex.app.activity.FlightRequestActivity;
import com.jalnodex.app.activity.MainActivity;
import com.jalnodex.app.activity.WelcomeActivity;
import com.jalnodex.app.fragments.MyProfileFragment;
import com.jalnodex.app.fragments.RequestsTabsFragment;
import com.jalnodex.app.fragments.TicketsTabsFragment;
import com.jalnodex.app.fragments.UsersFragment;
import com.jalnodex.app.util.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTestCase {

    private static Class<?> section(MainActivity main) {
        // main_content holds the current section's fragment, so its class tells which section the
        // drawer put there.
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        return f.getClass();
    }

    @Test
    public void drawerItemsPutTheirSectionsAndTitles() throws Exception {
        MainActivity main = openMain("maya@acme.example", "maya-pass-1");
        // Lets the first section and the drawer header load their data before they are read.
        waitFor(() -> true);
        assertEquals(RequestsTabsFragment.class, section(main));
        // The header's phone is compared as one string, code and number joined by a dash.
        assertEquals("+44-7700900101", text(main, R.id.txtPhoneNo));
        select(main, R.id.nav_tickets);
        assertEquals(TicketsTabsFragment.class, section(main));
        assertEquals(main.getString(R.string.tickets), main.getSupportActionBar().getTitle());
        select(main, R.id.nav_users);
        assertEquals(UsersFragment.class, section(main));
        assertEquals(main.getString(R.string.users), main.getSupportActionBar().getTitle());
        select(main, R.id.nav_my_profile);
        assertEquals(MyProfileFragment.class, section(main));
        select(main, R.id.nav_requests);
        assertEquals(RequestsTabsFragment.class, section(main));
        assertEquals(main.getString(R.string.requests), main.getSupportActionBar().getTitle());
        // For this item only the title is checked, not the section class.
        select(main, R.id.nav_why);
        assertEquals(main.getString(R.string.why_jalnodex), main.getSupportActionBar().getTitle());
        select(main, R.id.nav_invite);
        // The invite item starts ACTION_CHOOSER; the send intent it wraps sits in EXTRA_INTENT and
        // must carry text/plain.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The chat item is only tapped; the test passes if that doesn't throw.
        select(main, R.id.nav_chat);
    }

    @Test
    public void signOutClearsSessionAndShowsSignIn() throws Exception {
        MainActivity main = openMain("maya@acme.example", "maya-pass-1");
        select(main, R.id.nav_signout);
        assertNull(SessionManager.getInstance(app()).getAuthToken());
        // Sign-out finishes the main screen as well as clearing the token.
        assertTrue(main.isFinishing());
        // The finished screen starts WelcomeActivity, which finds no token and must show its
        // sign-in button.
        WelcomeActivity welcome = follow(main, WelcomeActivity.class);
        assertTrue(shown(welcome, R.id.btnSignIn));
    }

    @Test
    public void newRequestActionOpensAddUserOnUsersElseFlightRequest() throws Exception {
        MainActivity main = openMain("maya@acme.example", "maya-pass-1");
        ShadowActivity shadow = shadowOf(main);
        // On the first section the new-request action opens FlightRequestActivity.
        shadow.clickMenuItem(R.id.action_new_request);
        assertEquals(FlightRequestActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        select(main, R.id.nav_users);
        // The same action on the users section opens AddUserActivity instead.
        shadow.clickMenuItem(R.id.action_new_request);
        assertEquals(AddUserActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
