/*
 * Tests the users section, adding a user, and editing the signed-in user's profile. profile reads
 * a stored profile from the ApiServer state by index, while openAddUser and openEdit walk the
 * screens a person would. openEdit keeps the main screen's controller in a field so a test can
 * pause and resume it. fillPassport fills every passport field. The tests check the saved profile,
 * field validation, a server refusal that must leave the cached currentUser untouched, the hidden
 * country list behind the issue-country field, and a picked image's upload.
 */
package com.jalnodex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnodex.app.activity.AddUserActivity;
import com.jalnodex.app.activity.EditProfileActivity;
import com.jalnodex.app.activity.ImagePickerActivity;
import com.jalnodex.app.activity.MainActivity;
import com.jalnodex.app.activity.WelcomeActivity;
import com.jalnodex.app.serializers.UserProfile;
import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UsersProfileTest extends AppTestCase {

    private JsonObject profile(int index) {
        // Follows the order of the server's Users array; the tests read index 1 as the profile
        // openEdit signs in with and index 5 as the one a test adds.
        return api.state().getAsJsonArray("Users").get(index).getAsJsonObject().getAsJsonObject("Profile");
    }

    private AddUserActivity openAddUser(String email, String password) throws Exception {
        MainActivity main = openMain(email, password);
        select(main, R.id.nav_users);
        // On the users section the new-request menu action opens AddUserActivity.
        shadowOf(main).clickMenuItem(R.id.action_new_request);
        return follow(main, AddUserActivity.class);
    }

    @Test
    public void usersSectionListsTheCompanysUsers() throws Exception {
        MainActivity main = openMain("omar@acme.example", "omar-pass-2");
        select(main, R.id.nav_users);
        RecyclerView list = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
        // The section's root view is the list; four rows are expected for this company.
        waitFor(() -> list.getChildCount() == 4);
        // texts collects every visible text across the rows, so this pins both the names and their
        // order.
        assertEquals(List.of("Maya Fernandes", "Omar Haddad", "Lena Marie Novak", "Ravi Kumar"), texts(list));
        // Tapping a row is only checked not to throw.
        list.getChildAt(0).performClick();
    }

    @Test
    public void adminAddsACoordinator() throws Exception {
        AddUserActivity add = openAddUser("maya@acme.example", "maya-pass-1");
        ((CountryCodePicker) add.findViewById(R.id.ccp)).setCountryForNameCode("IN");
        ((EditText) add.findViewById(R.id.txtFirstName)).setText("Ana");
        ((EditText) add.findViewById(R.id.txtLastName)).setText("Silva");
        ((EditText) add.findViewById(R.id.txtPhoneNo)).setText("9876543211");
        ((EditText) add.findViewById(R.id.txtEmail)).setText("ana@acme.example");
        // The type field opens a list dialog instead of taking typed text.
        add.findViewById(R.id.txtUserType).performClick();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the coordinator entry; choosing it writes its label into the field.
        shadowOf(types.getListView()).performItemClick(1);
        assertEquals(add.getString(R.string.coordinator), text(add, R.id.txtUserType));
        add.findViewById(R.id.btnSignUp).performClick();
        // Finishing marks the end of the add; the stored profile is read after that.
        waitFor(add::isFinishing);
        JsonObject added = profile(5);
        assertEquals("ana@acme.example", added.getAsJsonObject("User").get("Email").getAsString());
        // A coordinator is stored as UserType 2.
        assertEquals(2, added.get("UserType").getAsInt());
        // The new user takes the adding account's company, which the form never asks for.
        assertEquals("Acme Exports", added.getAsJsonObject("CompanyDetails").get("CompanyName").getAsString());
    }

    @Test
    public void travellerCannotChooseTheNewUsersType() throws Exception {
        AddUserActivity add = openAddUser("lena@acme.example", "lena-pass-3");
        // For this account the field is disabled and fixed to traveller, so the click below opens
        // no dialog.
        assertFalse(add.findViewById(R.id.txtUserType).isEnabled());
        assertEquals(add.getString(R.string.traveller), text(add, R.id.txtUserType));
        add.findViewById(R.id.txtUserType).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * My profile's edit button, as the signed-in user taps it; the main screen's controller is
     * kept so that it can be brought back.
     */
    private ActivityController<MainActivity> main;

    private EditProfileActivity openEdit() throws Exception {
        // The stored token makes WelcomeActivity go on to MainActivity.
        storeSession("omar@acme.example", "omar-pass-2");
        // start is used instead of follow so the controller is kept in main for a later pause and
        // resume.
        main = start(Robolectric.setupActivity(WelcomeActivity.class), MainActivity.class);
        select(main.get(), R.id.nav_my_profile);
        Fragment myProfile = main.get().getSupportFragmentManager().findFragmentById(R.id.main_content);
        myProfile.getView().findViewById(R.id.btnEdit).performClick();
        return follow(main.get(), EditProfileActivity.class);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Every passport field is filled, so a test changes only the passport number and birth date;
     * dates go in as yyyy-MM-dd text.
     */
    private static void fillPassport(EditProfileActivity edit, String passport, String birth) {
        type(edit, R.id.txtPassportNo, passport);
        type(edit, R.id.txtIssueCountry, "Jordan");
        type(edit, R.id.txtDateofBirth, birth);
        type(edit, R.id.txtGender, "Male");
        type(edit, R.id.txtPlaceofBirth, "Amman");
        type(edit, R.id.txtPlaceofIssue, "Amman");
        type(edit, R.id.txtDateofIssue, "2022-01-10");
        type(edit, R.id.txtDateofExpiry, "2032-01-09");
    }

    @Test
    public void savedPassportShowsOnMyProfile() throws Exception {
        EditProfileActivity edit = openEdit();
        // The edit screen comes prefilled from the signed-in profile.
        assertEquals("omar@acme.example", text(edit, R.id.txtEmail));
        fillPassport(edit, "N0987654", "1984-11-02");
        edit.findViewById(R.id.btnUpdate).performClick();
        waitFor(edit::isFinishing);
        assertEquals("N0987654", profile(1).get("PassportNo").getAsString());
        // The cached currentUser is updated with the saved passport number too.
        assertEquals("N0987654", MainActivity.currentUser.getPassportNo());
        // Pausing and resuming the main screen makes My profile show the new data.
        main.pause().resume();
        waitFor(() -> true);
        List<String> shown = texts(main.get().findViewById(R.id.main_content));
        // Passes if one shown text holds the passport number, birth date and place together.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains("N0987654") && t.contains("1984-11-02") && t.contains("Amman")));
    }

    @Test
    public void issueCountryFieldOpensTheHiddenCountryList() throws Exception {
        EditProfileActivity edit = openEdit();
        // The country picker itself stays hidden; the issue-country field opens its list.
        assertFalse(shown(edit, R.id.ccp));
        edit.findViewById(R.id.txtIssueCountry).performClick();
        Dialog countries = ShadowDialog.getLatestDialog();
        ((EditText) countries.findViewById(com.hbb20.R.id.editText_search)).setText("Jordan");
        // Lets the filtered list lay out its rows before the first is tapped.
        waitFor(() -> true);
        RecyclerView list = countries.findViewById(com.hbb20.R.id.recycler_countryDialog);
        list.getChildAt(0).performClick();
        assertEquals("Jordan", text(edit, R.id.txtIssueCountry));
    }

    @Test
    public void shortPassportNumberBlocksUpdate() throws Exception {
        EditProfileActivity edit = openEdit();
        fillPassport(edit, "N09", "1984-11-02");
        edit.findViewById(R.id.btnUpdate).performClick();
        assertNotNull(((EditText) edit.findViewById(R.id.txtPassportNo)).getError());
        // The length check stops the update on the client, so the button stays enabled.
        assertTrue(edit.findViewById(R.id.btnUpdate).isEnabled());
        waitFor(() -> true);
        // Even after the looper runs, the server holds no PassportNo for this profile.
        assertFalse(profile(1).has("PassportNo"));
    }

    @Test
    public void refusedDateShowsServerMessageAndKeepsProfile() throws Exception {
        EditProfileActivity edit = openEdit();
        UserProfile before = MainActivity.currentUser;
        // The thirtieth of February passes the client's checks but the server refuses it.
        fillPassport(edit, "N0987654", "1984-02-30");
        edit.findViewById(R.id.btnUpdate).performClick();
        // The server's message must appear as a toast, word for word.
        waitFor(() -> "The date of birth must be a date as yyyy-mm-dd.".equals(ShadowToast.getTextOfLatestToast()));
        // assertSame: a failed update must leave the same currentUser object in place.
        assertSame(before, MainActivity.currentUser);
        assertFalse(edit.isFinishing());
        // The screen stays open with its button enabled so the user can correct the date.
        assertTrue(edit.findViewById(R.id.btnUpdate).isEnabled());
    }

    @Test
    public void pickedImageIsUploaded() throws Exception {
        EditProfileActivity edit = openEdit();
        // Permissions are granted first so the camera button goes straight to its choice dialog.
        shadowOf(edit.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edit.findViewById(R.id.btnCamera).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Item 1 of that dialog leads to ImagePickerActivity, started for a result.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        Intent toPicker = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The picker is built from the exact intent the edit screen sent, so it gets the same
        // extras.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, toPicker).setup().get();
        Intent toGallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The picker in turn asks the system gallery with ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, toGallery.getAction());

        File photo = new File(app().getCacheDir(), "photo.png");
        // Writes a real 80 by 40 PNG to the cache dir so the picker can read the file URI it gets
        // back.
        ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The gallery's answer is fed back by hand, and the picker must finish once it has it.
        shadowOf(picker).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(picker.isFinishing());
        // Passes the picker's result code and intent back to the edit screen, as the system would.
        shadowOf(edit).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        fillPassport(edit, "N0987654", "1984-11-02");
        edit.findViewById(R.id.btnUpdate).performClick();
        waitFor(edit::isFinishing);
        // The stored ProfileImg must be a URL under the API's files/ path with the profile-2-
        // prefix.
        assertTrue(profile(1).get("ProfileImg").getAsString().startsWith(app().getString(R.string.APIUrl) + "files/profile-2-"));
    }
}
