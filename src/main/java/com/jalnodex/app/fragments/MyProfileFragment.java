/*
 * Shows the signed-in user's name, contact and passport details and profile picture, taken from
 * MainActivity.currentUser, with a button that opens EditProfileActivity. The view is inflated
 * once in onCreateView and filled in onResume, so the values are read again each time the fragment
 * comes to the foreground.
 */
package com.jalnodex.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jalnodex.app.R;
import com.jalnodex.app.activity.EditProfileActivity;
import com.jalnodex.app.activity.MainActivity;
import com.jalnodex.app.serializers.UserProfile;
import com.jalnodex.app.util.CircleTransform;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The My profile section: the signed-in user's profile with the passport details, and the way to
 * EditProfileActivity. It is filled again on every return, so a saved edit shows at once.
 */
public class MyProfileFragment extends Fragment {

    /**
     * Kept from onCreateView so that onResume can find the views it fills.
     */
    private View view;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_profile, container, false);
        view.findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), EditProfileActivity.class));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is loaded here; what is shown is whatever the static MainActivity.currentUser
        // holds at resume time.
        UserProfile u = MainActivity.currentUser;
        ((TextView) view.findViewById(R.id.txtFullName)).setText(u.getFullName());
        // Each label is followed by its value on its own line, and a missing optional field leaves
        // only the label, e.g. "Gender: ".
        String details = getString(R.string.email) + ": " + u.getUser().getEmail()
                + "\n" + getString(R.string.phone_no) + ": " + u.getFormatedPhoneNumber()
                + "\n" + getString(R.string.passport_no) + ": " + text(u.getPassportNo())
                + "\n" + getString(R.string.issue_country) + ": " + text(u.getIssueCountry())
                + "\n" + getString(R.string.date_of_birth) + ": " + text(u.getDateOfBirth())
                + "\n" + getString(R.string.gender) + ": " + text(u.getGender())
                + "\n" + getString(R.string.place_of_birth) + ": " + text(u.getPlaceOfBirth())
                + "\n" + getString(R.string.place_of_issue) + ": " + text(u.getPlaceOfIssue())
                + "\n" + getString(R.string.date_of_issue) + ": " + text(u.getDateOfIssue())
                + "\n" + getString(R.string.date_of_expiry) + ": " + text(u.getDateOfExpiry());
        ((TextView) view.findViewById(R.id.txtDetails)).setText(details);
        // CircleTransform shapes the loaded picture; the person icon shows while loading and if
        // loading fails.
        Picasso.get().load(u.getProfileImg()).transform(new CircleTransform())
                .placeholder(R.drawable.ic_person_black_24dp)
                .error(R.drawable.ic_person_black_24dp)
                .into((ImageView) view.findViewById(R.id.imgProfile));
    }

    /**
     * Null becomes an empty string, so the concatenation above never prints "null".
     */
    private static String text(String value) {
        return value != null ? value : "";
    }

    private static String text(Date value) {
        // Dates are written as a four-digit year, month and day with Locale.US, so the digits do
        // not change with the device language.
        return value != null ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(value) : "";
    }
}
