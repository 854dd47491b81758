/*
 * Robolectric tests of the forced password change. A profile flagged to change its password opens
 * ChangePasswordActivity, fills the current, new and confirmation fields and submits. The tests
 * check that a matching pair is stored by the API server and opens MainActivity, that a mismatched
 * confirmation fails on the form without a request, and that the server's message for a wrong
 * current password is shown.
 */
package com.jalnodex.app;

import android.widget.EditText;

import com.jalnodex.app.activity.ChangePasswordActivity;
import com.jalnodex.app.activity.MainActivity;
import com.jalnodex.app.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ChangePasswordTest extends AppTestCase {

    /**
     * Signs in as the flagged profile, fills the three fields and clicks. It returns at once,
     * without waiting for any answer.
     */
    private ChangePasswordActivity change(String current, String password, String confirm) throws Exception {
        storeSession("ravi@acme.example", "ravi-temp-5");
        ChangePasswordActivity change = follow(Robolectric.setupActivity(WelcomeActivity.class), ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.txtPassword)).setText(current);
        ((EditText) change.findViewById(R.id.txtNewPassword)).setText(password);
        ((EditText) change.findViewById(R.id.txtConfirmPassword)).setText(confirm);
        change.findViewById(R.id.btnChangePassword).performClick();
        return change;
    }

    @Test
    public void newPasswordIsStoredAndMainOpens() throws Exception {
        ChangePasswordActivity change = change("ravi-temp-5", "ravi-new-pass", "ravi-new-pass");
        follow(change, MainActivity.class);
        // The fifth entry of Users in the server state is the account that change() signs in.
        assertEquals("ravi-new-pass", api.state().getAsJsonArray("Users").get(4).getAsJsonObject().get("Password").getAsString());
    }

    @Test
    public void differentConfirmationBlocksChange() throws Exception {
        ChangePasswordActivity change = change("ravi-temp-5", "ravi-new-pass", "ravi-other");
        assertNotNull(((EditText) change.findViewById(R.id.txtConfirmPassword)).getError());
        // Runs the looper once, so a request sent by mistake would reach the server before the
        // checks.
        waitFor(() -> true);
        assertNull(shadowOf(change).getNextStartedActivity());
        // The stored password must still be the old one.
        assertEquals("ravi-temp-5", api.state().getAsJsonArray("Users").get(4).getAsJsonObject().get("Password").getAsString());
    }

    @Test
    public void wrongCurrentPasswordShowsServerMessage() throws Exception {
        ChangePasswordActivity change = change("not-it", "ravi-new-pass", "ravi-new-pass");
        waitFor(() -> texts(change).contains("The current password is wrong."));
    }
}
