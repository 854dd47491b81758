/*
 * Signs a customer in by posting the typed credentials as a multipart form to the login endpoint
 * and reacting to the JSON reply. OkHttp runs the request on a worker thread, and the callback
 * moves back to the UI thread through runOnUiThread to show the outcome. DoLogin prepares the
 * screen first: it shows the spinner, hides the keyboard and disables the button, and then calls
 * LoginAction. Every failure path re-enables the button and hides the spinner so the user can
 * retry. A reply that holds a token stores it in the static Constants.AuthToken and through
 * SessionManager, then replaces this screen with WelcomeActivity.
 */
package com.jalnodex.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalnodex.app.R;
import com.jalnodex.app.util.Constants;
import com.jalnodex.app.util.SessionManager;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity  {

    /**
     * Views are looked up once in onCreate and read later by the network callbacks, so they must
     * be assigned before DoLogin can run.
     */
    ConstraintLayout constraintLayout;
    ProgressBar progressBar;
    AppCompatButton btnSignin;
    AppCompatEditText txtUsername, txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        constraintLayout = findViewById(R.id.container);
        txtUsername = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtUserType);

        btnSignin = findViewById(R.id.btnSignUp);

        btnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DoLogin();
            }
        });

        // The keyboard's Done key on the password field submits just like the button. Returning
        // true consumes that action, while false for any other action lets the default editor
        // handling go on.
        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    DoLogin();
                    return true;
                }

                return false;
            }
        });

        progressBar = findViewById(R.id.progressBar);
        // Kept hidden until a request is in flight; DoLogin shows it and each callback path hides
        // it again.
        progressBar.setVisibility(View.GONE);

        AppCompatTextView txtSignUp = findViewById(R.id.txtRegister);
        SignUpTextView(txtSignUp);
    }

    /**
     * Shared entry point for the button and the Done key. Disabling the button before sending
     * stops a second tap from queuing another request while the first is pending.
     */
    protected void DoLogin() {
        progressBar.setVisibility(View.VISIBLE);
        final InputMethodManager imm = (InputMethodManager)txtPassword.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for whichever of the two fields has it open.
        imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        imm.hideSoftInputFromWindow(txtUsername.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

        btnSignin.setEnabled(false);

        LoginAction();
    }

    /**
     * Sends the username, the password and a fixed login_type of customer to the APIUrl string
     * resource with login/ appended. enqueue returns at once, and the result arrives later in the
     * callback on an OkHttp worker thread.
     */
    void LoginAction() {
        final OkHttpClient client = new OkHttpClient();
        RequestBody postData = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("username", txtUsername.getText().toString())
                .addFormDataPart("password", txtPassword.getText().toString())
                .addFormDataPart("login_type", "customer")
                .build();

        Request request = new Request.Builder()
                .url(getResources().getString(R.string.APIUrl).concat("login/"))
                .post(postData)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // This callback runs off the main thread, so all view changes go through
                // runOnUiThread. The network_error message separates a transport failure from
                // rejected credentials, which show login_failed.
                call.cancel();
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(constraintLayout, R.string.network_error, BaseTransientBottomBar.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                        btnSignin.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any HTTP status is parsed as JSON. Success depends only on whether the object
                // has a token key, so an error body without one goes to the else branch, and a
                // non-JSON body throws into the catch.
                try {
                    String mMessage = response.body().string();
                    JSONObject responseObject = new JSONObject(mMessage);
                    if (responseObject.has("token")) {
                        // The token is kept in memory in Constants for the running process and is
                        // also handed to SessionManager.
                        Constants.AuthToken = responseObject.getString("token");

                        SessionManager.getInstance(LoginActivity.this).setAuthToken(Constants.AuthToken);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(constraintLayout, R.string.login_success, BaseTransientBottomBar.LENGTH_LONG).show();
                                // finish removes the login screen, so Back from WelcomeActivity
                                // does not return here.
                                Intent mainIntent = new Intent(LoginActivity.this, WelcomeActivity.class);
                                startActivity(mainIntent);
                                finish();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnSignin.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                                Snackbar.make(constraintLayout, R.string.login_failed, BaseTransientBottomBar.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Throwable t) {
                    // Catching Throwable covers an unreadable or missing body and JSON errors
                    // alike, and all of them are reported as login_failed rather than
                    // network_error.
                    t.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnSignin.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            Snackbar.make(constraintLayout, R.string.login_failed, BaseTransientBottomBar.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Turns the whole sign-up string into one clickable span. LinkMovementMethod routes touches to
     * ClickableSpan, and without it the span would not react. A click opens RegisterActivity and
     * finishes this activity.
     */
    private void SignUpTextView(TextView t) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.signup));
        ClickableSpan signUpSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent mainIntent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(mainIntent);
                finish();
            }
        };
        ssb.setSpan(signUpSpan, 0, ssb.length(), 0);
        t.setMovementMethod(LinkMovementMethod.getInstance());
        t.setText(ssb, TextView.BufferType.SPANNABLE);
    }
}
