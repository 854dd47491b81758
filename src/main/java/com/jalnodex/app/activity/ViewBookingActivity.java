/*
 * Shows a read-only summary of one price request that arrives as a Gson JSON string under the
 * "PriceRequest" intent extra. Route, dates, booker and approver come from the first flight
 * request and the request itself, and the tickets of the first booking are paged through a
 * TicketsAdapter. The approval row and button are shown or hidden from the profile type and user
 * type of the static MainActivity.currentUser. That choice is then overridden once any booking
 * exists. The up arrow closes the screen, and a chat menu item opens the Intercom messenger.
 */
package com.jalnodex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.jalnodex.app.R;
import com.jalnodex.app.adapters.TicketsAdapter;
import com.jalnodex.app.serializers.PassengerDetails;
import com.jalnodex.app.serializers.PriceRequest;
import com.google.gson.Gson;

import io.intercom.android.sdk.Intercom;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ViewBookingActivity extends AppCompatActivity {


    public TextView lblBooked;
    public TextView txtActualPrice;
    public TextView txtOfferPrice;
    public TextView txtFromAirport;
    public TextView txtToAirport;
    public TextView txtDepartureDate;
    public TextView txtReturnDate;
    public TextView txtFromCity;
    public TextView txtToCity;
    public TextView txtBookedBy;
    public TextView txtApprovedBy;
    public TextView txtTravellers;
    public Button btnApprove;
    public TextView lblApprovedBy;
    ViewPager vpPager;
    PriceRequest priceRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_booking);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        Intent intent = getIntent();
        // The request is decoded once here, and every later step in onCreate reads from this
        // field.
        priceRequest = new Gson().fromJson(intent.getStringExtra("PriceRequest"), PriceRequest.class);


        txtActualPrice = findViewById(R.id.txtActualPrice);
        txtOfferPrice = findViewById(R.id.txtOfferPrice);
        lblBooked = findViewById(R.id.lblBooked);

        // The arrow image in the shared layout is hidden on this screen.
        findViewById(R.id.imgArrow).setVisibility(View.GONE);
        txtFromAirport = findViewById(R.id.txtFromAirport);
        txtToAirport = findViewById(R.id.txtToAirport);
        txtDepartureDate = findViewById(R.id.txtDepartureDate);
        txtReturnDate = findViewById(R.id.txtReturnDate);
        txtFromCity = findViewById(R.id.txtFromCity);
        txtToCity = findViewById(R.id.txtToCity);
        txtBookedBy = findViewById(R.id.txtBookedBy);
        txtApprovedBy = findViewById(R.id.txtApprovedBy);
        txtTravellers = findViewById(R.id.txtTravellers);
        btnApprove = findViewById(R.id.btnApprove);
        lblApprovedBy = findViewById(R.id.lblApprovedBy);


        // Only the first flight request is displayed, so get(0) expects at least one leg in the
        // list.
        txtFromAirport.setText(priceRequest.getFlightRequest().get(0).getFromAirport().getIATA());
        txtToAirport.setText(priceRequest.getFlightRequest().get(0).getToAirport().getIATA());
        txtFromCity.setText(priceRequest.getFlightRequest().get(0).getFromAirport().getCity());
        txtToCity.setText(priceRequest.getFlightRequest().get(0).getToAirport().getCity());
        txtBookedBy.setText(priceRequest.getCreatedBy().getFirstName() + " " + priceRequest.getCreatedBy().getLastName());


        // Each name is followed by ", ", and the trailing pair is removed below. For example, "A"
        // and "B" give "A, B, " and then "A, B". A null or empty list leaves "" and skips the
        // trim.
        String travellers = "";
        List<PassengerDetails> passengerDetailsList = priceRequest.getPassengerDetails();

        if (passengerDetailsList != null) {
            for (PassengerDetails details : passengerDetailsList) {
                travellers += details.getUserProfile().getFullName() + ", ";
            }
        }

        // drop the trailing ", " separator
        if (travellers.length() >= 2)
            travellers = travellers.substring(0, travellers.length() - 2);
        txtTravellers.setText(travellers);


        // Locale.US keeps weekday and month abbreviations in English whatever the device language
        // is. The day is unpadded and the year has four digits.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy", Locale.US);

        txtDepartureDate.setText(sdf.format(priceRequest.getFlightRequest().get(0).getDepartureDate()));

        // A null return date marks a one-way trip, which shows the one_way string in place of a
        // date.
        if (priceRequest.getFlightRequest().get(0).getReturnDate() != null)
            txtReturnDate.setText(sdf.format(priceRequest.getFlightRequest().get(0).getReturnDate()));
        else
            txtReturnDate.setText(R.string.one_way);


        if (priceRequest.getApprovedBy() != null)
            txtApprovedBy.setText(priceRequest.getApprovedBy().getFirstName() + " " + priceRequest.getApprovedBy().getLastName());
        else
            txtApprovedBy.setText("NOT APPROVED");

        // Corporate profiles see the approver row. Among them, only user types 1 and 2 get the
        // approve button, and only while the request is unapproved. Any other profile hides all
        // three views.
        if (MainActivity.currentUser.getProfileType().equals("Corporate")) {
            lblApprovedBy.setVisibility(View.VISIBLE);
            txtApprovedBy.setVisibility(View.VISIBLE);
            btnApprove.setVisibility(View.VISIBLE);

            if (MainActivity.currentUser.getUserType() == 1 || MainActivity.currentUser.getUserType() == 2) {
                if (priceRequest.isApproved())
                    btnApprove.setVisibility(View.GONE);
                else
                    btnApprove.setVisibility(View.VISIBLE);
            } else
                btnApprove.setVisibility(View.GONE);
        } else {
            lblApprovedBy.setVisibility(View.GONE);
            txtApprovedBy.setVisibility(View.GONE);
            btnApprove.setVisibility(View.GONE);
        }


        // This runs after the role checks, so an existing booking hides the approve button for
        // every role and reveals the booked label.
        if (!priceRequest.getBookings().isEmpty()) {
            btnApprove.setVisibility(View.GONE);
            lblBooked.setVisibility(View.VISIBLE);
        }

        vpPager = findViewById(R.id.viewPager);
        // The first booking's ticket list decides between the no-quote label and the ticket pager.
        if (priceRequest.getBookings().get(0).getTickets().isEmpty()) {
            findViewById(R.id.lblNoQuote).setVisibility(View.VISIBLE);
            vpPager.setVisibility(View.GONE);
        } else {
            findViewById(R.id.lblNoQuote).setVisibility(View.GONE);

            vpPager.setVisibility(View.VISIBLE);
            TicketsAdapter ticketsAdapter = new TicketsAdapter(getSupportFragmentManager(), priceRequest.getBookings().get(0).getTickets());

            vpPager.setAdapter(ticketsAdapter);
        }


    }


    /**
     * Up navigation just finishes this activity, which returns to whichever screen launched it.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The chat item opens the Intercom messenger. Every item, chat included, is still passed
        // on to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.nav_chat) {
            Intercom.client().displayMessenger();
        }

        return super.onOptionsItemSelected(item);
    }
}
