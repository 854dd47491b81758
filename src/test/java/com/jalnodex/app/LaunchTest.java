package com.jalnodex.app;

import com.jalnodex.app.activity.LoginActivity;
import com.jalnodex.app.activity.MainActivity;
import com.jalnodex.app.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestCase {

    @Test
    public void withoutSessionShowsSignIn() throws Exception {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertTrue(shown(welcome, R.id.btnSignIn));
        welcome.findViewById(R.id.btnSignIn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedSessionOpensMain() throws Exception {
        storeSession("maya@acme.example", "maya-pass-1");
        final WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        waitFor(() -> shadowOf(welcome).getNextStartedActivity() != null || welcome.isFinishing());
        assertEquals("Maya Fernandes", MainActivity.currentUser.getFullName());
    }
}
