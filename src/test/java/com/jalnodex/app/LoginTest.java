/*
 * Drives LoginActivity against the ApiServer that AppTestCase starts. type fills the two fields,
 * and each test checks where a sign-in, a keyboard Done, a wrong password or the sign-up link
 * leads. Success is judged by the next started activity and the token SessionManager keeps;
 * failure by the re-enabled button, the shown message and the absent token.
 */
package com.jalnodex.app;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnodex.app.activity.LoginActivity;
import com.jalnodex.app.activity.RegisterActivity;
import com.jalnodex.app.activity.WelcomeActivity;
import com.jalnodex.app.util.Constants;
import com.jalnodex.app.util.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class LoginTest extends AppTestCase {

    private LoginActivity type(String email, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtUserType)).setText(password);
        return login;
    }

    @Test
    public void signInStoresTokenAndHandsOverToWelcome() throws Exception {
        LoginActivity login = type("omar@acme.example", "omar-pass-2");
        login.findViewById(R.id.btnSignUp).performClick();
        follow(login, WelcomeActivity.class);
        // startHost set both tokens to null, so this checks that the in-memory token and the one
        // SessionManager persisted end up the same.
        assertEquals(Constants.AuthToken, SessionManager.getInstance(app()).getAuthToken());
    }

    @Test
    public void keyboardDoneSignsIn() throws Exception {
        LoginActivity login = type("omar@acme.example", "omar-pass-2");
        ((EditText) login.findViewById(R.id.txtUserType)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        follow(login, WelcomeActivity.class);
    }

    @Test
    public void wrongPasswordShowsFailureAndReenablesSignIn() throws Exception {
        LoginActivity login = type("omar@acme.example", "wrong");
        login.findViewById(R.id.btnSignUp).performClick();
        // Checked right after the click, before the looper runs, so the button is disabled while
        // the request is pending.
        assertFalse(login.findViewById(R.id.btnSignUp).isEnabled());
        waitFor(() -> login.findViewById(R.id.btnSignUp).isEnabled());
        waitFor(() -> texts(login).contains(login.getString(R.string.login_failed)));
        // startHost cleared the SessionManager singleton, so null here means the failed attempt
        // stored nothing.
        assertNull(SessionManager.getInstance(app()).getAuthToken());
    }

    @Test
    public void signUpLinkOpensRegistration() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        TextView link = login.findViewById(R.id.txtRegister);
        Spanned text = (Spanned) link.getText();
        // The sign-up link is a ClickableSpan inside the text, not a view listener, so the first
        // span's onClick is called directly.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        follow(login, RegisterActivity.class);
    }
}
