/*
 * Exercises RegisterActivity. fill picks India in the country picker, types a full form and
 * presses sign-up, and profile searches the ApiServer state's Users array for the saved profile by
 * e-mail. The tests check that a valid form creates a company user and hands back to login, that a
 * short phone number and a malformed e-mail mark their fields and send nothing, and that an e-mail
 * already on file shows the server's refusal.
 */
package com.jalnodex.app;

import android.widget.EditText;

import com.jalnodex.app.activity.LoginActivity;
import com.jalnodex.app.activity.RegisterActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RegisterTest extends AppTestCase {

    private RegisterActivity fill(String phone, String email) {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        ((CountryCodePicker) register.findViewById(R.id.ccp)).setCountryForNameCode("IN");
        ((EditText) register.findViewById(R.id.txtFirstName)).setText("Priya");
        ((EditText) register.findViewById(R.id.txtLastName)).setText("Shah");
        ((EditText) register.findViewById(R.id.txtPhoneNo)).setText(phone);
        ((EditText) register.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) register.findViewById(R.id.txtUserType)).setText("Shah Textiles");
        // Clicks before returning, so every test starts from a submitted form.
        register.findViewById(R.id.btnSignUp).performClick();
        return register;
    }

    private JsonObject profile(String email) {
        // Reads the server's state on each call, so it sees what the sign-up just stored.
        for (JsonElement u : api.state().getAsJsonArray("Users")) {
            JsonObject profile = u.getAsJsonObject().getAsJsonObject("Profile");
            if (profile.getAsJsonObject("User").get("Email").getAsString().equals(email)) {
                return profile;
            }
        }
        // null when no stored profile has that e-mail, which the validation test relies on.
        return null;
    }

    @Test
    public void signUpCreatesCompanyUserAndReturnsToLogin() throws Exception {
        RegisterActivity register = fill("9876543210", "Priya@Shah.example");
        follow(register, LoginActivity.class);
        // The form's e-mail is mixed-case but the lookup uses the lowercase form, so the address
        // must be stored lowercased.
        JsonObject profile = profile("priya@shah.example");
        assertEquals("Shah Textiles", profile.getAsJsonObject("CompanyDetails").get("CompanyName").getAsString());
        // The ISD code is stored without a plus, taken from the picker set to IN.
        assertEquals("91", profile.get("ISDCode").getAsString());
        assertEquals("9876543210", profile.get("PhoneNumber").getAsString());
        // A newly registered profile is stored with ChangePassword true.
        assertTrue(profile.get("ChangePassword").getAsBoolean());
    }

    @Test
    public void badPhoneAndEmailBlockSignUp() throws Exception {
        RegisterActivity register = fill("12345", "not-an-email");
        assertNotNull(((EditText) register.findViewById(R.id.txtPhoneNo)).getError());
        assertNotNull(((EditText) register.findViewById(R.id.txtEmail)).getError());
        // A valid field carries no error, so errors are set field by field, not on the whole form.
        assertNull(((EditText) register.findViewById(R.id.txtFirstName)).getError());
        // The button stays enabled because nothing was sent.
        assertTrue(register.findViewById(R.id.btnSignUp).isEnabled());
        assertNull(profile("not-an-email"));
    }

    @Test
    public void registeredEmailIsRefusedWithServerMessage() throws Exception {
        RegisterActivity register = fill("9876543210", "maya@acme.example");
        // Matches any shown text containing the server's words, since the message may be wrapped
        // in other text.
        waitFor(() -> texts(register).stream().anyMatch(t -> t.contains("already registered")));
        assertTrue(register.findViewById(R.id.btnSignUp).isEnabled());
    }
}
