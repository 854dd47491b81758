/*
 * Hosts the signed-in area: a navigation drawer whose header shows the static currentUser, and a
 * main_content container whose fragment changes as drawer items are picked. The fragment field
 * tracks what is on screen, and both the toolbar's new-request action and onApproveClicked read
 * it. Fragments report taps through the listener interfaces this activity implements. It answers
 * by starting detail activities, passing the chosen item as Gson JSON. On creation it also fetches
 * the Firebase instance ID token and registers it with Intercom for push. Signing out logs out of
 * Intercom, clears SessionManager and returns to WelcomeActivity.
 */
package com.jalnodex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jalnodex.app.R;
import com.jalnodex.app.fragments.MyProfileFragment;
import com.jalnodex.app.fragments.PriceRequestFragment;
import com.jalnodex.app.fragments.RequestsTabsFragment;
import com.jalnodex.app.fragments.TicketsFragment;
import com.jalnodex.app.fragments.TicketsTabsFragment;
import com.jalnodex.app.fragments.UsersFragment;
import com.jalnodex.app.serializers.Bookings;
import com.jalnodex.app.serializers.PriceRequest;
import com.jalnodex.app.serializers.UserProfile;
import com.jalnodex.app.util.CircleTransform;
import com.jalnodex.app.util.SessionManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.push.IntercomPushClient;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, PriceRequestFragment.OnPriceRequestInteractionListener, UsersFragment.OnUserFragmentInteractionListener, TicketsFragment.TicketsFragmentListener {

    TextView txtFullName, txtEmail, txtPhoneNo;
    ImageView imgProfile;

    /**
     * This static field is shared across the app. onCreate dereferences it without a null check,
     * so it must be set before this activity starts.
     */
    public static UserProfile currentUser;

    /**
     * One client for the activity's lifetime; it is used only to forward the push token.
     */
    private final IntercomPushClient intercomPushClient = new IntercomPushClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState aligns the toggle icon with the drawer's current open or closed state.
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        // The first header view holds the views that show the current user's name, email,
        // formatted phone number and picture.
        View headerLayout = navigationView.getHeaderView(0);
        txtFullName = headerLayout.findViewById(R.id.txtFullName);
        txtEmail = headerLayout.findViewById(R.id.txtEmail);
        txtPhoneNo = headerLayout.findViewById(R.id.txtPhoneNo);
        imgProfile = headerLayout.findViewById(R.id.imgProfile);

        txtFullName.setText(currentUser.getFullName());
        txtEmail.setText(currentUser.getUser().getEmail());
        txtPhoneNo.setText(currentUser.getFormatedPhoneNumber());

        // Picasso loads the profile image asynchronously and crops it to a circle. The person icon
        // shows while the image loads and also when the load fails.
        Picasso.get()
                .load(currentUser.getProfileImg())
                .transform(new CircleTransform())
                .placeholder(R.drawable.ic_person_black_24dp)
                .error(R.drawable.ic_person_black_24dp)
                .into(imgProfile);

        getSupportActionBar().setTitle(R.string.requests);

        // Requests is the starting screen, matching the title set just above. From here on the
        // fragment field is non-null, which onOptionsItemSelected relies on when it calls
        // getClass.
        fragment = new RequestsTabsFragment();
        if (null != fragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_content, fragment);
            transaction.commit();
        }

        // The task completes asynchronously. If it fails the token is not sent, and it is fetched
        // again only on the next onCreate.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get the Instance ID token
                        String token = task.getResult().getToken();
                        intercomPushClient.sendTokenToIntercom(getApplication(), token);
                    }
                });
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Back first closes an open drawer, and it leaves the activity only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The same toolbar action means "add user" on the Users screen and "new flight request"
        // everywhere else. The class comparison is exact, so a subclass of UsersFragment would
        // take the flight-request branch.
        if (id == R.id.action_new_request) {
            if (fragment.getClass().equals(UsersFragment.class)) {
                Intent usersIntent = new Intent(this, AddUserActivity.class);
                startActivity(usersIntent);
            } else {
                Intent flightRequestIntent = new Intent(this, FlightRequestActivity.class);
                startActivity(flightRequestIntent);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the fragment now on screen. Only branches that build a new screen reassign it; invite,
     * how-it-works, why, sign-out and chat leave it as it was.
     */
    Fragment fragment = null;

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // My profile sets no title, so the previous screen's title stays in the toolbar.
        if (id == R.id.nav_my_profile) {
            fragment = new MyProfileFragment();
        } else if (id == R.id.nav_requests) {
            fragment = new RequestsTabsFragment();
            getSupportActionBar().setTitle(R.string.requests);
        } else if (id == R.id.nav_tickets) {
            getSupportActionBar().setTitle(R.string.tickets);
            fragment = new TicketsTabsFragment();
        } else if (id == R.id.nav_users) {
            getSupportActionBar().setTitle(R.string.users);
            fragment = new UsersFragment();
        } else if (id == R.id.nav_invite) {
            // Sends a plain-text invitation through the system chooser; this branch does not
            // change the fragment.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String shareSubject = "Wayfarer Travel App";
            String shareBody = "Hi I'm using Wayfarer for all my travel needs and I save 25% in travel expenses. You can also save money by using the Wayfarer app. Check out https://wayfarer.example";
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_using)));
        } else if (id == R.id.nav_howitworks) {
            // These two branches only change the title, and the content area keeps the previous
            // fragment.
            getSupportActionBar().setTitle(R.string.how_it_works);
        } else if (id == R.id.nav_why) {
            getSupportActionBar().setTitle(R.string.why_jalnodex);
        } else if (id == R.id.nav_signout) {
            // Intercom logout and clearing the stored session both happen before WelcomeActivity
            // starts. finish then keeps Back from returning to the signed-in screen.
            Intercom.client().logout();
            SessionManager.getInstance(MainActivity.this).ClearAll();
            Intent welcomeActivity = new Intent(this, WelcomeActivity.class);
            startActivity(welcomeActivity);
            finish();
        } else if (id == R.id.nav_chat) {
            Intercom.client().displayMessenger();
        }

        // Commits whatever fragment is current, including the unchanged one when a branch above
        // did not replace it.
        if (null != fragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_content, fragment);
            transaction.commit();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Returning true marks the tapped item as selected in the drawer.
        return true;
    }

    @Override
    public void onPriceRequestSelected(PriceRequest p) {
        Intent i;
        // A request with no bookings yet opens the quote view; otherwise the booking view opens.
        // Either activity receives the request as Gson JSON under the PriceRequest key.
        if (p.getBookings().isEmpty()) {
            i = new Intent(this, ViewQuoteActivity.class);
        } else {
            i = new Intent(this, ViewBookingActivity.class);
        }
        i.putExtra("PriceRequest", new Gson().toJson(p));
        startActivity(i);
    }

    /**
     * Left empty, so tapping a user in UsersFragment does nothing at this level.
     */
    @Override
    public void onUserSelected(UserProfile u) {

    }

    @Override
    public void onApproveClicked(PriceRequest p) {
        if (null != fragment) {
            // The rows are shown by the PriceRequestFragments that RequestsTabsFragment pages, so
            // the click goes to each of them and the one whose list holds the request approves it.
            for (Fragment f : fragment.getChildFragmentManager().getFragments()) {
                if (f instanceof PriceRequestFragment) {
                    ((PriceRequestFragment) f).ApproveAction(p);
                }
            }
        }
    }

    /**
     * Opens the ticket view and passes the booking as Gson JSON under the Bookings key, which the
     * receiving activity must read back.
     */
    @Override
    public void onTicketItemSelect(Bookings b) {
        Intent i = new Intent(this, ViewTicketsActivity.class);
        i.putExtra("Bookings", new Gson().toJson(b));
        startActivity(i);
    }
}
