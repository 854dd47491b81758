/*
 * Lets the signed-in user edit the passport-style profile held in MainActivity.currentUser and
 * post it to the server. onCreate binds the views, fills them through SetValues, and wires pickers
 * for the dates, the issue country and the gender. Tapping the photo first passes a runtime
 * permission check, then opens ImagePickerActivity, whose result is kept as a bitmap. Update runs
 * the field checks in DoUpdateUserProfile; if they pass, UpdateProfileAction sends a multipart
 * form asynchronously with OkHttp. A reply that parses into a profile with a user replaces
 * MainActivity.currentUser and closes the screen; any other reply re-enables the button and shows
 * a message.
 */
package com.jalnodex.app.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.jalnodex.app.R;
import com.jalnodex.app.serializers.UserProfile;
import com.jalnodex.app.util.CircleTransform;
import com.jalnodex.app.util.Constants;
import com.jalnodex.app.util.EditTextDateSelector;
import com.google.gson.Gson;
import com.hbb20.CountryCodePicker;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity {

    /**
     * Request code passed with both picker launches; onActivityResult acts only on results that
     * carry it and come back with RESULT_OK.
     */
    public static final int REQUEST_IMAGE = 100;

    /**
     * Editable form fields; DoUpdateUserProfile requires each of them except the middle name to be
     * non-empty before anything is sent.
     */
    AppCompatEditText txtFirstName;
    AppCompatEditText txtLastName;
    AppCompatEditText txtMiddleName;
    AppCompatEditText txtPassportNo;
    AppCompatEditText txtIssueCountry;
    AppCompatEditText txtGender;
    AppCompatEditText txtPlaceofIssue;
    AppCompatEditText txtPlaceofBirth;
    AppCompatEditText txtDateofBirth;
    AppCompatEditText txtDateofIssue;
    AppCompatEditText txtDateofExpiry;
    /**
     * Email and phone are shown as plain text views and are not part of the form sent by
     * UpdateProfileAction.
     */
    AppCompatTextView txtEmail;
    AppCompatTextView txtPhoneNo;

    /**
     * Image picked in this session, null until onActivityResult decodes one; when set,
     * UpdateProfileAction attaches it to the upload as a JPEG.
     */
    Bitmap bitmap;
    AppCompatImageView imgProfile;
    AppCompatImageButton btnCamera;
    CountryCodePicker countryCodePicker;
    Button btnUpdate;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // The up arrow enabled here is handled by onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imgProfile = findViewById(R.id.imgProfile);
        btnCamera = findViewById(R.id.btnCamera);

        txtEmail = findViewById(R.id.txtEmail);
        txtPhoneNo = findViewById(R.id.txtPhoneNo);

        txtFirstName = findViewById(R.id.txtFirstName);
        txtLastName = findViewById(R.id.txtLastName);
        txtMiddleName = findViewById(R.id.txtMiddleName);
        txtPassportNo = findViewById(R.id.txtPassportNo);
        txtIssueCountry = findViewById(R.id.txtIssueCountry);
        txtDateofBirth = findViewById(R.id.txtDateofBirth);
        txtGender = findViewById(R.id.txtGender);
        txtPlaceofBirth = findViewById(R.id.txtPlaceofBirth);
        txtPlaceofIssue = findViewById(R.id.txtPlaceofIssue);
        txtDateofIssue = findViewById(R.id.txtDateofIssue);
        txtDateofExpiry = findViewById(R.id.txtDateofExpiry);

        // Runs only after every field has been bound, because it writes into those views.
        SetValues();

        // Each date field gets a selector attached; the expiry field passes true where the birth
        // and issue fields pass false.
        new EditTextDateSelector(txtDateofBirth, this, false);
        new EditTextDateSelector(txtDateofIssue, this, false);
        new EditTextDateSelector(txtDateofExpiry, this, true);

        countryCodePicker = findViewById(R.id.ccp);
        // Dial codes are hidden because the picker is used only to choose a country name.
        countryCodePicker.setCcpDialogShowPhoneCode(false);
        countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // The picker's choice is written as an English name into the issue-country field,
                // and any error left there by DoUpdateUserProfile is cleared.
                txtIssueCountry.setText(countryCodePicker.getSelectedCountryEnglishName());
                txtIssueCountry.setError(null);
            }
        });

        txtIssueCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the issue-country field opens the picker's own dialog instead of free
                // typing.
                countryCodePicker.launchCountrySelectionDialog();
            }
        });

        txtGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen option's text is copied as-is into the gender field, so the form
                // sends either "Male" or "Female".
                final CharSequence[] options = { "Male", "Female" };
                AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                // Not cancelable, so the dialog can't be dismissed with back or an outside tap;
                // the user has to pick an option.
                builder.setCancelable(false);
                builder.setTitle("Select your Gender:");

                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        txtGender.setText(options[item]);
                        txtGender.setError(null);
                    }
                });
                builder.show();
            }
        });

        // One listener shared by the photo and the camera button, so both start the same
        // permission and picker flow.
        View.OnClickListener clk = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onProfileImageClick();
            }
        };
        imgProfile.setOnClickListener(clk);
        btnCamera.setOnClickListener(clk);

        btnUpdate = findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoUpdateUserProfile();
            }
        });
        progressBar = findViewById(R.id.progressBar);
        // Hidden until UpdateProfileAction has a request in flight.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation only finishes the activity, so unsaved edits are discarded.
        finish();
        return true;
    }

    /**
     * Reads everything from the static MainActivity.currentUser, which must be non-null and have a
     * non-null getUser(). Names and email come from the nested user object; the passport fields
     * come from the profile itself.
     */
    protected void SetValues() {
        SetTextValue(txtFirstName, MainActivity.currentUser.getUser().getFirstName());
        SetTextValue(txtMiddleName, MainActivity.currentUser.getMiddleName());
        SetTextValue(txtLastName, MainActivity.currentUser.getUser().getLastName());
        SetTextValue(txtEmail, MainActivity.currentUser.getUser().getEmail());
        SetTextValue(txtPhoneNo, MainActivity.currentUser.getFormatedPhoneNumber());
        SetTextValue(txtPassportNo, MainActivity.currentUser.getPassportNo());
        SetTextValue(txtIssueCountry, MainActivity.currentUser.getIssueCountry());
        SetTextValue(txtDateofBirth, MainActivity.currentUser.getDateOfBirth());
        SetTextValue(txtGender, MainActivity.currentUser.getGender());
        SetTextValue(txtPlaceofBirth, MainActivity.currentUser.getPlaceOfBirth());
        SetTextValue(txtPlaceofIssue, MainActivity.currentUser.getPlaceOfIssue());
        SetTextValue(txtDateofIssue, MainActivity.currentUser.getDateOfIssue());
        SetTextValue(txtDateofExpiry, MainActivity.currentUser.getDateOfExpiry());

        // Shows the stored profile image cropped to a circle, with the person icon both while
        // loading and when loading fails.
        Picasso.get().load(MainActivity.currentUser.getProfileImg()).transform(new CircleTransform())
                .placeholder(R.drawable.ic_person_black_24dp)
                .error(R.drawable.ic_person_black_24dp)
                .into(imgProfile);
    }

    /**
     * The overloads are chosen by the static type of the arguments. AppCompatEditText is a
     * subclass of AppCompatTextView, so edit fields resolve to the more specific overloads below.
     * A null or empty string becomes an empty field.
     */
    private void SetTextValue(AppCompatTextView txt, String value) {
        if (value != null && !value.isEmpty()) {
            txt.setText(value);
        } else {
            txt.setText("");
        }
    }

    /**
     * Uses Date.toString(), so a read-only text view shows the platform's long date form rather
     * than the yyyy-MM-dd form used for edit fields.
     */
    private void SetTextValue(AppCompatTextView txt, Date value) {
        if (value != null) {
            txt.setText(value.toString());
        } else {
            txt.setText("");
        }
    }

    private void SetTextValue(AppCompatEditText txt, String value) {
        if (value != null && !value.isEmpty()) {
            txt.setText(value);
        } else {
            txt.setText("");
        }
    }

    private void SetTextValue(AppCompatEditText txt, Date value) {
        if (value != null) {
            // Locale.US keeps the digits ASCII whatever the device locale. For example, 5 March
            // 1990 becomes "1990-03-05", and UpdateProfileAction sends that text unchanged.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            txt.setText(sdf.format(value));
        } else {
            txt.setText("");
        }
    }

    void onProfileImageClick() {
        // Asks for camera and storage write access together. The picker opens only if both are
        // granted; if either is denied, nothing further happens.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            showImagePickerOptions();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues the request straight away without showing the user any
                        // explanation first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }


    private void showImagePickerOptions() {
        ImagePickerActivity.showImagePickerOptions(this, new ImagePickerActivity.PickerOptionListener() {
            @Override
            public void onTakeCameraSelected() {
                launchCameraIntent();
            }

            @Override
            public void onChooseGallerySelected() {
                launchGalleryIntent();
            }
        });
    }

    private void launchCameraIntent() {
        Intent intent = new Intent(EditProfileActivity.this, ImagePickerActivity.class);
        // Option 0 is sent for the camera choice and 1 for the gallery choice. ImagePickerActivity
        // reads these extras by exact key, so the key strings must stay as written.
        intent.putExtra("image_picker_option", 0);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);

        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true);
        // Only the camera path caps the result, at 1000 by 1000; launchGalleryIntent sets no
        // maximum size.
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);

        startActivityForResult(intent, REQUEST_IMAGE);
    }

    private void launchGalleryIntent() {
        Intent intent = new Intent(EditProfileActivity.this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            // ImagePickerActivity returns the image Uri under the "path" extra. The decoded bitmap
            // is kept for upload, and Picasso loads the same Uri for display. On IOException the
            // previous bitmap, if any, stays.
            Uri uri = data.getParcelableExtra("path");
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                Picasso.get().load(uri).transform(new CircleTransform())
                        .placeholder(R.drawable.ic_person_black_24dp)
                        .error(R.drawable.ic_person_black_24dp)
                        .into(imgProfile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected void DoUpdateUserProfile() {
        // Every check runs even after one fails, so all the faulty fields show their errors at
        // once.
        boolean error = false;

        if (txtFirstName.getText().toString().length() < 1) {
            txtFirstName.setError("Please enter your first name.");
            error = true;
        }
        if (txtLastName.getText().toString().length() < 1) {
            txtLastName.setError("Please enter your last name.");
            error = true;
        }

        // The passport number needs at least 5 characters while the other fields need at least 1.
        // Lengths are taken before trimming, so "AB12" fails but "AB12 " with a trailing space
        // passes.
        if (txtPassportNo.getText().toString().length() < 5) {
            txtPassportNo.setError("Please enter your Passport number.");
            error = true;
        }
        if (txtIssueCountry.getText().toString().length() < 1) {
            txtIssueCountry.setError("Please enter your Passport issue country.");
            error = true;
        }
        if (txtDateofBirth.getText().toString().length() < 1) {
            txtDateofBirth.setError("Please enter your date of birth.");
            error = true;
        }
        if (txtGender.getText().toString().length() < 1) {
            txtGender.setError("Please enter your gender.");
            error = true;
        }
        if (txtPlaceofBirth.getText().toString().length() < 1) {
            txtPlaceofBirth.setError("Please enter your birth place.");
            error = true;
        }
        if (txtPlaceofIssue.getText().toString().length() < 1) {
            txtPlaceofIssue.setError("Please enter your Passport issue place.");
            error = true;
        }
        if (txtDateofIssue.getText().toString().length() < 1) {
            txtDateofIssue.setError("Please enter issue date of your passport.");
            error = true;
        }
        if (txtDateofExpiry.getText().toString().length() < 1) {
            txtDateofExpiry.setError("Please enter expiry date of your passport.");
            error = true;
        }

        // The middle name is never checked; it is sent even when empty.
        if (!error) UpdateProfileAction();
    }

    void UpdateProfileAction() {
        // The button stays disabled and the progress bar visible until a callback re-enables them,
        // which blocks a second submission while one is pending. The success path finishes the
        // activity instead.
        btnUpdate.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        OkHttpClient client = new OkHttpClient();
        MultipartBody.Builder fb = new MultipartBody.Builder();

        // Values are trimmed before sending, so surrounding spaces never reach the server even
        // though validation counted them.
        fb.setType(MultipartBody.FORM).addFormDataPart("firstname", txtFirstName.getText().toString().trim())
                .addFormDataPart("middlename", txtMiddleName.getText().toString().trim())
                .addFormDataPart("lastname", txtLastName.getText().toString().trim())
                .addFormDataPart("passportno", txtPassportNo.getText().toString().trim())
                .addFormDataPart("issue_country", txtIssueCountry.getText().toString().trim())
                .addFormDataPart("date_of_birth", txtDateofBirth.getText().toString().trim())
                .addFormDataPart("gender", txtGender.getText().toString().trim())
                .addFormDataPart("place_of_birth", txtPlaceofBirth.getText().toString().trim())
                .addFormDataPart("place_of_issue", txtPlaceofIssue.getText().toString().trim())
                .addFormDataPart("date_of_issue", txtDateofIssue.getText().toString().trim())
                .addFormDataPart("date_of_expiry", txtDateofExpiry.getText().toString().trim());

        if (bitmap != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Compresses at JPEG quality 100 into memory, so the whole encoded image is held as a
            // byte array before it is added as the "profileimg" file part.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            byte[] byteArray = outputStream.toByteArray();
            fb.addFormDataPart("profileimg", "profileimg.jpg", RequestBody.create(MediaType.parse("image/jpeg"), byteArray));
        }

        RequestBody formBody = fb.build();

        // The endpoint is the APIUrl string resource followed by "userprofile/". The header is
        // "Token " followed by Constants.AuthToken, so that token must be set before this runs.
        Request request = new Request.Builder()
                .url(this.getResources().getString(R.string.APIUrl).concat("userprofile/"))
                .header("Authorization", "Token ".concat(Constants.AuthToken))
                .post(formBody)
                .build();

        // enqueue runs the callbacks on a background thread, which is why every view change below
        // goes through runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditProfileActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                        btnUpdate.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Success is judged by the shape of the body, not by the HTTP status: any
                    // reply that Gson maps to a UserProfile with a non-null user counts as saved.
                    final String res = response.body().string();
                    Gson gson = new Gson();
                    final UserProfile u = gson.fromJson(res, UserProfile.class);

                    if (u != null && u.getUser() != null) {
                        MainActivity.currentUser = u;
                        finish();
                    } else {
                        //response has error object
                        final JSONObject jsonOb = new JSONObject(res);
                        // The value is not used, but the call throws if "isSuccess" is missing or
                        // not a boolean, which sends the reply to the generic error path below.
                        jsonOb.getBoolean("isSuccess");
                        // The server's "msg" text is shown to the user as-is.
                        final String msg = jsonOb.getString("msg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnUpdate.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(EditProfileActivity.this, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (final Throwable p) {
                    p.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnUpdate.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(EditProfileActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }
}
