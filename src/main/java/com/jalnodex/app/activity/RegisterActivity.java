/*
 * Collects sign-up details, checks them locally and posts them as a multipart form to the signup
 * endpoint. onCreate pre-selects the phone country from the mobile network's country and links the
 * country picker to the phone field. DoSignUp marks every invalid field at once and calls
 * SignUpAction only when none failed. The request runs on an OkHttp worker thread, and each
 * outcome is shown on the UI thread, where the button is re-enabled and the spinner hidden. A 200
 * reply with isSuccess true shows the server's msg and moves to LoginActivity. A false flag shows
 * msg in a Snackbar, and every other outcome shows the generic network error.
 */
package com.jalnodex.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalnodex.app.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    AppCompatEditText txtFirstName, txtMiddleName, txtLastName, txtEmail, txtPhone, txtCompany;
    CountryCodePicker countryCodePicker;
    AppCompatButton btnSignUp;
    ConstraintLayout constraintLayout;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        constraintLayout = findViewById(R.id.container);

        // The network country ISO code becomes the picker's default, and resetToDefaultCountry
        // applies it. Registering the phone field lets the picker read the number typed there.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = manager.getNetworkCountryIso();
        countryCodePicker = findViewById(R.id.ccp);
        txtPhone = findViewById(R.id.txtPhoneNo);
        countryCodePicker.registerCarrierNumberEditText(txtPhone);
        countryCodePicker.setDefaultCountryUsingNameCode(countryCode);
        countryCodePicker.resetToDefaultCountry();

        txtFirstName = findViewById(R.id.txtFirstName);
        txtMiddleName = findViewById(R.id.txtMiddleName);
        txtLastName = findViewById(R.id.txtLastName);
        txtEmail = findViewById(R.id.txtEmail);

        txtCompany = findViewById(R.id.txtUserType);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        btnSignUp = findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DoSignUp();
            }
        });
    }

    /**
     * Runs every check before deciding, so all invalid fields show their errors together instead
     * of one per tap. Middle name and company are optional and are not checked.
     */
    protected void DoSignUp() {
        boolean hasErr = false;
        if (txtFirstName.getText().toString().isEmpty()) {
            txtFirstName.setError("Please enter your first name");
            hasErr = true;
        }

        if (txtLastName.getText().toString().isEmpty()) {
            txtLastName.setError("Please enter your last name");
            hasErr = true;
        }

        // Input shorter than five characters is rejected at once. Longer input is parsed with
        // libphonenumber, using the picker's default country code and the full number with a plus
        // sign.
        if (txtPhone.getText().toString().length() < 5) {
            txtPhone.setError("Please enter correct phone number");
            hasErr = true;
        } else {
            if (!isValidPhoneNumber(countryCodePicker.getDefaultCountryCode(), countryCodePicker.getFullNumberWithPlus())) {
                txtPhone.setError("Please enter correct phone number");
                hasErr = true;
            }
        }

        // Empty text fails before the pattern is tried; otherwise the address must match the
        // platform's EMAIL_ADDRESS pattern.
        if (!isValidEmail(txtEmail.getText().toString())) {
            txtEmail.setError("Please enter correct email address");
            hasErr = true;
        }

        if (!hasErr) {
            SignUpAction();
        }
    }

    /**
     * The button is disabled first, so a second tap cannot send a duplicate sign-up while this one
     * is pending.
     */
    protected void SignUpAction() {
        btnSignUp.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        OkHttpClient client = new OkHttpClient();
        // getFullNumber puts the country code in front of the national digits, so the first
        // isdCode.length() characters are dropped. For example, code 91 with full number
        // 919876543210 sends isdcode 91 and phoneno 9876543210.
        String isdCode = countryCodePicker.getSelectedCountryCode();
        String phoneNo = countryCodePicker.getFullNumber();
        phoneNo = phoneNo.substring(isdCode.length(), phoneNo.length());

        // The email is lowercased and has all spaces removed, the names and company are trimmed,
        // and usertype is always sent as 1.
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("email", txtEmail.getText().toString().toLowerCase().replace(" ", ""))
                .addFormDataPart("isdcode", isdCode)
                .addFormDataPart("phoneno", phoneNo)
                .addFormDataPart("firstname", txtFirstName.getText().toString().trim())
                .addFormDataPart("middlename", txtMiddleName.getText().toString().trim())
                .addFormDataPart("lastname", txtLastName.getText().toString().trim())
                .addFormDataPart("company", txtCompany.getText().toString().trim())
                .addFormDataPart("usertype", "1")
                .build();
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.APIUrl).concat("signup/"))
                .post(formBody)
                .build();
        // Callbacks run on an OkHttp worker thread, so every view change is posted with
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(constraintLayout, R.string.network_error, BaseTransientBottomBar.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                        btnSignUp.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 200 status is parsed; any other status closes the response and shows the
                // network error.
                if (response.code() == 200) {
                    try {
                        String mMessage = response.body().string();
                        JSONObject responseObject = new JSONObject(mMessage);
                        // msg is read before isSuccess is checked. A reply without msg therefore
                        // throws and ends in the catch below as a network error, even when
                        // isSuccess is present.
                        final String msg = responseObject.getString("msg");

                        if (responseObject.has("isSuccess")) {
                            boolean isSuccess = responseObject.getBoolean("isSuccess");
                            if (isSuccess) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On success the server's msg appears as a Toast, which
                                        // stays visible after the finish that follows, and the
                                        // user is sent to LoginActivity to sign in.
                                        btnSignUp.setEnabled(true);
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_LONG).show();
                                        Intent signupIntent = new Intent(RegisterActivity.this, LoginActivity.class);
                                        startActivity(signupIntent);
                                        finish();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnSignUp.setEnabled(true);
                                        progressBar.setVisibility(View.GONE);
                                        // A false isSuccess shows the server-supplied message as
                                        // it is.
                                        Snackbar.make(constraintLayout, msg, BaseTransientBottomBar.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnSignUp.setEnabled(true);
                                    progressBar.setVisibility(View.GONE);
                                    Snackbar.make(constraintLayout, R.string.network_error, BaseTransientBottomBar.LENGTH_LONG).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // JSON parse errors, missing keys and body read failures are all reported
                        // as a network error.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnSignUp.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                                Snackbar.make(constraintLayout, R.string.network_error, BaseTransientBottomBar.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    // Closing releases the response body, which is never read on this path.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnSignUp.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            Snackbar.make(constraintLayout, R.string.network_error, BaseTransientBottomBar.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * TextUtils.isEmpty also returns true for null, so both null and empty input fail.
     */
    protected boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * The numeric calling code is mapped to a region, for example 1 to US, which serves as the
     * default region for parse. A number with a leading plus is still read by its own code.
     * Unparseable input returns false; otherwise the result is libphonenumber's isValidNumber for
     * the parsed number.
     */
    private boolean isValidPhoneNumber(String countryCode, String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String isoCode = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
        Phonenumber.PhoneNumber phoneNumberProto = null;
        try {
            phoneNumberProto = phoneUtil.parse(phoneNumber, isoCode);
        } catch (NumberParseException e) {
            System.err.println(e);
            return false;
        }
        if (phoneUtil.isValidNumber(phoneNumberProto)) {
            phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            return true;
        } else {
            return false;
        }
    }
}
