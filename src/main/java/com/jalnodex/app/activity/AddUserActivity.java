/*
 * Screen for creating a user account. It collects first, middle and last names, email, phone
 * number with country code and a user type, and checks them on the device. If they pass, it posts
 * a multipart form to the adduser endpoint with the shared auth token. onCreate wires the views
 * and picks the default country from the network's country ISO; DoSignUp validates and calls
 * SignUpAction only when every check passes. SignUpAction disables the button and shows progress
 * while the OkHttp call runs off the UI thread, and each callback path hops back to the UI thread
 * to restore both and show a toast. The user type defaults to the traveller code "3", and only a
 * current user of type 1 can pick another type.
 */
package com.jalnodex.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import com.jalnodex.app.R;
import com.jalnodex.app.util.Constants;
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

public class AddUserActivity extends AppCompatActivity {

    /**
     * Form inputs read by DoSignUp for validation and by SignUpAction to build the request.
     */
    AppCompatEditText txtFirstName,txtMiddleName,txtLastName, txtEmail,txtUserType;
    AppCompatEditText txtPhone;
    CountryCodePicker countryCodePicker;
    ProgressBar progressBar;
    AppCompatButton btnSignUp;
    /**
     * Numeric user-type code sent as the "usertype" form field; onCreate sets it and only the type
     * dialog changes it, mapping list position to code as position + 1.
     */
    String usertype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getNetworkCountryIso gives the registered network's two-letter country code in
        // lowercase, which becomes the picker's default country.
        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryISO = tMgr.getNetworkCountryIso();

        countryCodePicker = findViewById(R.id.ccp);
        txtPhone = findViewById(R.id.txtPhoneNo);
        // Binding the phone field lets the picker build full numbers from the selected country
        // code plus the typed digits, which getFullNumber and getFullNumberWithPlus rely on later.
        countryCodePicker.registerCarrierNumberEditText(txtPhone);
        countryCodePicker.setDefaultCountryUsingNameCode(countryISO);
        // Reset applies the default just set, so the selection starts at the network's country.
        countryCodePicker.resetToDefaultCountry();

        txtFirstName = findViewById(R.id.txtFirstName);
        txtMiddleName = findViewById(R.id.txtMiddleName);
        txtLastName = findViewById(R.id.txtLastName);
        txtEmail = findViewById(R.id.txtEmail);

        txtUserType = findViewById(R.id.txtUserType);
        // Non-admins get a fixed, disabled traveller field; the shown text and the "3" code must
        // stay in step, since the server receives only usertype.
        txtUserType.setText(R.string.traveller);
        usertype = "3";
        txtUserType.setEnabled(false);

        // Reads the static MainActivity.currentUser, so it must be set before this screen opens;
        // type 1 unlocks the type dialog.
        if(MainActivity.currentUser.getUserType() == 1)
        {
            txtUserType.setEnabled(true);
            txtUserType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {

                    // Option order defines the codes: which is 0-based, so choosing coordinator
                    // (index 1) stores "2" and traveller (index 2) stores "3".
                    final CharSequence[] options = { getResources().getString(R.string.admin),
                            getResources().getString(R.string.coordinator),
                            getResources().getString(R.string.traveller)};
                    final AlertDialog.Builder sdialog = new AlertDialog.Builder(AddUserActivity.this);
                    sdialog.setCancelable(false);
                    sdialog.setTitle("Select User Type:");

                    sdialog.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            txtUserType.setText(options[which]);
                            // Clears any earlier error on the field once a type is chosen.
                            txtUserType.setError(null);
                            usertype = String.valueOf(which+1);
                        }
                    });
                    sdialog.show();
                }
            });
        }


        progressBar = findViewById(R.id.progressBar);
        // Hidden until a request is in flight.
        progressBar.setVisibility(View.GONE);

        btnSignUp = findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DoSignUp();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Runs every check instead of stopping at the first, so each invalid field shows its own error
     * at once. flag records whether any check failed. The middle name is optional and never
     * checked.
     */
    protected void DoSignUp()
    {
        boolean flag = false;

        if(txtFirstName.getText().toString().isEmpty())
        {
            txtFirstName.setError("Please enter your first name");
            flag = true;
        }

        if(txtLastName.getText().toString().isEmpty())
        {
            txtLastName.setError("Please enter your last name");
            flag = true;
        }

        // Input shorter than 5 characters is rejected without parsing; longer input goes through
        // libphonenumber.
        if(txtPhone.getText().toString().length() < 5)
        {
            txtPhone.setError("Please enter correct phone number");
            flag = true;
        }
        else
        {
            // The full number carries a leading plus, so libphonenumber reads the country from the
            // number itself and the default country code only supplies the region hint.
            if(!isValidPhoneNumber(countryCodePicker.getDefaultCountryCode(),
                    countryCodePicker.getFullNumberWithPlus()))
            {
                txtPhone.setError("Please enter correct phone number");
                flag = true;
            }
        }

        // Empty text and text not matching the platform email pattern both fail.
        if(!isValidEmail(txtEmail.getText().toString()))
        {
            txtEmail.setError("Please enter correct email address");
            flag = true;
        }

        if(flag == false)
        {
            SignUpAction();
        }
    }

    /**
     * The button is disabled before the request so repeated taps can't send the same user twice;
     * every callback path re-enables it.
     */
    protected void SignUpAction()
    {
        btnSignUp.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        final OkHttpClient client = new OkHttpClient();

        // Local number without the country calling code
        String countryCode = countryCodePicker.getSelectedCountryCode();
        String fullPhone = countryCodePicker.getFullNumber();
        // getFullNumber is the country code followed by the local digits with no plus, so cutting
        // countryCode.length() leaves the local part: code "44" and full "441234567890" give
        // "1234567890".
        String phone = fullPhone.substring(countryCode.length(), fullPhone.length());

        // Email is lowercased with all spaces removed and names are trimmed; the middle name may
        // be sent empty.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("email",txtEmail.getText().toString().toLowerCase().replace(" ",""))
                .addFormDataPart("isdcode",countryCode)
                .addFormDataPart("phoneno",phone)
                .addFormDataPart("firstname",txtFirstName.getText().toString().trim())
                .addFormDataPart("middlename",txtMiddleName.getText().toString().trim())
                .addFormDataPart("lastname",txtLastName.getText().toString().trim())
                .addFormDataPart("usertype",usertype)
                .build();

        // The endpoint is the APIUrl string resource with "adduser/" appended directly, so the
        // resource must end with a slash. Authorization carries "Token " plus Constants.AuthToken,
        // which must already hold the session token.
        final Request request = new Request.Builder()
                .url(getResources().getString(R.string.APIUrl).concat("adduser/"))
                .header("Authorization","Token ".concat(Constants.AuthToken))
                .post(requestBody)
                .build();

        // enqueue runs the callbacks on an OkHttp worker thread, so every view change below goes
        // through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                e.printStackTrace();

                AddUserActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(AddUserActivity.this, R.string.network_error,
                                Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                        btnSignUp.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // Only HTTP 200 is parsed; any other status closes the response and shows the
                // generic network error.
                if (response.code() == 200)
                {
                    try
                    {
                        String myResponse = response.body().string();
                        JSONObject obj = new JSONObject(myResponse);
                        // msg is read before isSuccess is checked, so a 200 body without msg
                        // throws into the catch and shows the generic error.
                        final String msg = obj.getString("msg");

                        // A body with no isSuccess key is reported as a network error, not with
                        // the server's message.
                        if(obj.has("isSuccess"))
                        {
                            if(obj.getBoolean("isSuccess"))
                            {
                                AddUserActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        btnSignUp.setEnabled(true);
                                        progressBar.setVisibility(View.GONE);

                                        Toast.makeText(AddUserActivity.this, msg,
                                                Toast.LENGTH_LONG).show();

                                        // The screen closes only on success; a rejected request
                                        // leaves the form filled so the user can correct it.
                                        finish();
                                    }
                                });

                            }
                            else
                            {
                                AddUserActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        btnSignUp.setEnabled(true);
                                        progressBar.setVisibility(View.GONE);

                                        Toast.makeText(AddUserActivity.this, msg,
                                                Toast.LENGTH_LONG).show();

                                    }
                                });
                            }
                        }
                        else
                        {
                            AddUserActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    btnSignUp.setEnabled(true);
                                    progressBar.setVisibility(View.GONE);

                                    Toast.makeText(AddUserActivity.this, R.string.network_error,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    }
                    catch (Exception e)
                    {
                        // Reached for an unreadable body, malformed JSON or a missing or wrongly
                        // typed key.
                        e.printStackTrace();

                        AddUserActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                btnSignUp.setEnabled(true);
                                progressBar.setVisibility(View.GONE);

                                Toast.makeText(AddUserActivity.this, R.string.network_error,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                }
                else
                {
                    // The body is never read on this path, so closing releases the connection.
                    response.close();
                    AddUserActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            btnSignUp.setEnabled(true);
                            progressBar.setVisibility(View.GONE);

                            Toast.makeText(AddUserActivity.this, R.string.network_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns false for null or empty input before running the pattern match.
     */
    protected boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Maps the numeric calling code to a region, parses phoneNo against it and returns
     * libphonenumber's validity result; a parse failure returns false. A non-numeric countryCode
     * makes Integer.parseInt throw NumberFormatException.
     */
    private boolean isValidPhoneNumber(String countryCode, String phoneNo) {

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // For a calling code shared by several regions this returns the main one, for example 1
        // gives "US"; an unknown code gives "ZZ".
        String countryIso = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
        Phonenumber.PhoneNumber number = null;
        try {
            number = phoneUtil.parse(phoneNo, countryIso);
        } catch (NumberParseException e) {
            System.err.println(e);
            return false;
        }
        boolean isValid = phoneUtil.isValidNumber(number);
        if (isValid) {
            phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }
        return isValid;
    }
}
