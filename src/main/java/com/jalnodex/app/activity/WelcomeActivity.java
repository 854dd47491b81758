/*
 * Decides at launch whether a stored session is still good. onCreate copies the saved token into
 * the shared Constants.AuthToken. With no token it just reveals the sign-in button; otherwise
 * CheckAuthToken asks the server's auth endpoint to accept the token. A 200 reply becomes the
 * shared MainActivity.currentUser, registers that user with Intercom and opens either the
 * change-password screen or the main screen, while a non-200 reply wipes the session. OkHttp runs
 * the callbacks off the main thread, so every view change and navigation is posted back with
 * runOnUiThread.
 */
package com.jalnodex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.jalnodex.app.R;
import com.jalnodex.app.serializers.UserProfile;
import com.jalnodex.app.util.Constants;
import com.jalnodex.app.util.SessionManager;
import com.google.gson.Gson;

import io.intercom.android.sdk.Company;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Hidden until the token check ends, so the user cannot start a login while a check is in
     * flight.
     */
    AppCompatButton btnSignIn;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        progressBar = findViewById(R.id.progressBar);
        btnSignIn = findViewById(R.id.btnSignIn);
        btnSignIn.setVisibility(View.INVISIBLE);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(intent);
                // Finishing removes the welcome screen from the back stack, so Back from the login
                // screen does not return here.
                finish();
            }
        });
        progressBar.setVisibility(View.VISIBLE);
        // This static field is shared with other code; it must be set before CheckAuthToken builds
        // its request header.
        Constants.AuthToken = SessionManager.getInstance(this).getAuthToken();
        if (Constants.AuthToken == null) {
            progressBar.setVisibility(View.INVISIBLE);
            btnSignIn.setVisibility(View.VISIBLE);
        } else {
            CheckAuthToken();
        }
    }

    /**
     * Sends the saved token to the APIUrl resource plus "auth/". Constants.AuthToken must be
     * non-null here, because String.concat rejects null.
     */
    void CheckAuthToken() {
        final Request request = new Request.Builder()
                .url(getResources().getString(R.string.APIUrl).concat("auth/"))
                .header("Authorization", "Token ".concat(Constants.AuthToken))
                .build();

        // A new client is built for each check. enqueue makes the call asynchronous, so onCreate
        // returns at once.
        OkHttpClient client = new OkHttpClient();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure shows a toast and the sign-in button. The stored session is kept;
                // only a non-200 reply clears it.
                call.cancel();
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WelcomeActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        btnSignIn.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only HTTP 200 counts as a valid session. Any other status, such as 401, takes
                // the else branch that clears stored credentials.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        // string() reads the whole body and closes it, so this branch needs no
                        // explicit close.
                        final String body = response.body().string();
                        // Published through a static field, so the next activity can read the
                        // signed-in profile without it being passed in the intent.
                        MainActivity.currentUser = new Gson().fromJson(body, UserProfile.class);
                        // The user hash from the profile is set before registerIdentifiedUser, so
                        // it accompanies the identity being registered.
                        Intercom.client().setUserHash(MainActivity.currentUser.getUser().getChatHMAC());
                        UserAttributes attributes;
                        // Company details are optional; when they are absent, the same attributes
                        // are built without a company.
                        if (MainActivity.currentUser.getCompanyDetails() != null) {
                            Company company = new Company.Builder()
                                    .withName(MainActivity.currentUser.getCompanyDetails().getCompanyName())
                                    .build();
                            attributes = new UserAttributes.Builder()
                                    .withName(MainActivity.currentUser.getFullName())
                                    .withEmail(MainActivity.currentUser.getUser().getEmail())
                                    .withPhone(MainActivity.currentUser.getFormatedPhoneNumber())
                                    .withUserId(MainActivity.currentUser.getUser().getEmail())
                                    .withCompany(company)
                                    .build();
                        } else {
                            attributes = new UserAttributes.Builder()
                                    .withName(MainActivity.currentUser.getFullName())
                                    .withEmail(MainActivity.currentUser.getUser().getEmail())
                                    .withPhone(MainActivity.currentUser.getFormatedPhoneNumber())
                                    .withUserId(MainActivity.currentUser.getUser().getEmail())
                                    .build();
                        }
                        Registration registration = Registration.create()
                                .withUserId(MainActivity.currentUser.getUser().getEmail())
                                .withEmail(MainActivity.currentUser.getUser().getEmail())
                                .withUserAttributes(attributes);

                        Intercom.client().registerIdentifiedUser(registration);

                        // A flagged account must set a new password before reaching the main
                        // screen. On either route this activity finishes, so Back skips it.
                        if (MainActivity.currentUser.isChangePassword()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(new Intent(WelcomeActivity.this, ChangePasswordActivity.class));
                                    finish();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                                    finish();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any exception while parsing the profile or registering with Intercom is
                        // handled like a network error: the session is kept and sign-in is
                        // offered.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WelcomeActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                                btnSignIn.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                } else {
                    // Closing releases the unread body and its connection on this path.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing runs on the UI thread before the toast, so the stored
                            // session is wiped and the sign-in button is offered.
                            SessionManager.getInstance(WelcomeActivity.this).ClearAll();
                            Toast.makeText(WelcomeActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                            btnSignIn.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });
    }
}
