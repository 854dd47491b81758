/*
 * Screen for changing the signed-in user's password. It checks the lengths and the confirmation on
 * the device. It then posts the current, new and confirmation passwords as a multipart form to the
 * changepassword endpoint with the shared auth token. DoChangePassword shows progress before
 * validating and hides it again if a check fails, so PasswordChangeAction starts with the spinner
 * already visible. The response is parsed on OkHttp's worker thread and each outcome is shown on
 * the UI thread: a toast and a move to MainActivity on success, otherwise a snackbar on the
 * container layout.
 */
package com.jalnodex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalnodex.app.R;
import com.jalnodex.app.util.Constants;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    TextInputEditText txtNewPassword, txtPassword, txtConfirmPassword;
    Button btn;
    ProgressBar progressBar;
    /**
     * Anchor view for every snackbar the callbacks show.
     */
    ConstraintLayout constraintLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        constraintLayout = findViewById(R.id.container);

        txtPassword = findViewById(R.id.txtPassword);
        txtNewPassword = findViewById(R.id.txtNewPassword);
        txtConfirmPassword = findViewById(R.id.txtConfirmPassword);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        btn = findViewById(R.id.btnChangePassword);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DoChangePassword();
            }
        });
    }

    /**
     * Both length checks run even after one fails, so each field gets its own error. The match
     * check runs only when the new password is long enough, so a short new password never also
     * gets a mismatch error.
     */
    protected void DoChangePassword()
    {
        boolean flag = false;

        progressBar.setVisibility(View.VISIBLE);
        // Length counts raw characters with no trimming: "abc12" (5) fails, "abc123" (6) passes.
        if(txtPassword.getText().toString().length() < 6)
        {
            txtPassword.setError("Password should be at least 6 characters long.");
            flag = true;
        }

        if(txtNewPassword.getText().toString().length() < 6)
        {
            txtNewPassword.setError("Password should be at least 6 characters long.");
            flag = true;
        }
        else if(!txtNewPassword.getText().toString().equals(txtConfirmPassword.getText().toString()))
        {
            txtConfirmPassword.setError("Password does not match.");
            flag = true;
        }

        if(flag)
        {
            progressBar.setVisibility(View.GONE);
            return;
        }

        PasswordChangeAction();
    }

    /**
     * Disables the button for the whole request; only the failure paths re-enable it, because
     * success leaves the screen.
     */
    void PasswordChangeAction()
    {
        btn.setEnabled(false);
        final OkHttpClient client = new OkHttpClient();

        // Passwords are sent exactly as typed, and the confirmation is sent too even though it
        // already matched locally.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("current_password",txtPassword.getText().toString())
                .addFormDataPart("new_password",txtNewPassword.getText().toString())
                .addFormDataPart("confirm_password",txtConfirmPassword.getText().toString())
                .build();

        // The "changepassword/" path is appended directly to the APIUrl resource, so that resource
        // must end with a slash.
        final Request request = new Request.Builder()
                .url(getResources().getString(R.string.APIUrl).concat("changepassword/"))
                .header("Authorization","Token ".concat(Constants.AuthToken))
                .post(requestBody)
                .build();


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure: shows the generic error and restores the spinner and button.
                call.cancel();
                e.printStackTrace();

                ChangePasswordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Snackbar snackbar = Snackbar.make(constraintLayout,
                                R.string.network_error, Snackbar.LENGTH_LONG);
                        snackbar.show();

                        progressBar.setVisibility(View.GONE);
                        btn.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // The HTTP status isn't checked; any body that is JSON with isSuccess and msg is
                // handled by those fields, and anything else ends in the catch.
                try
                {
                    String myResponse = response.body().string();
                    JSONObject obj = new JSONObject(myResponse);

                    // isSuccess and msg are both required; a missing key throws JSONException into
                    // the catch block.
                    boolean success = obj.getBoolean("isSuccess");

                    final String msg = obj.getString("msg");

                    if(success)
                    {
                        ChangePasswordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(ChangePasswordActivity.this, msg, Toast.LENGTH_LONG).show();
                                // Opens MainActivity and finishes this screen so it drops off the
                                // back stack.
                                startActivity(new Intent(ChangePasswordActivity.this, MainActivity.class));
                                finish();
                            }
                        });
                    }
                    else
                    {
                        ChangePasswordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                btn.setEnabled(true);
                                progressBar.setVisibility(View.GONE);

                                Snackbar snackbar = Snackbar.make(constraintLayout,
                                        msg, Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        });
                    }

                }
                catch (Throwable e)
                {
                    // Catching Throwable also covers a null body and runtime errors; all of them
                    // are reported as a network error.
                    e.printStackTrace();

                    ChangePasswordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            btn.setEnabled(true);
                            progressBar.setVisibility(View.GONE);

                            Snackbar snackbar = Snackbar.make(constraintLayout,
                                    R.string.network_error, Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                    });
                }

            }
        });
    }
}
