/*
 * Shows one booking passed in as JSON under the "Bookings" intent extra. The first flight request
 * fills the route, city and date header, and the passenger names are joined into one line. Each
 * ticket becomes a page in a ViewPager. Gson turns the extra into a Bookings object once in
 * onCreate, and every view below reads from that object. When there are no tickets, a no-quote
 * label replaces the pager.
 */
package com.jalnodex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.jalnodex.app.R;
import com.jalnodex.app.adapters.TicketsAdapter;
import com.jalnodex.app.serializers.Bookings;
import com.jalnodex.app.serializers.PassengerDetails;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ViewTicketsActivity extends AppCompatActivity {

    /**
     * Booking decoded from the intent; it is set in onCreate before any view is filled.
     */
    Bookings booking;
    public TextView txtDepartureDate;
    public TextView txtReturnDate;
    public TextView txtFromAirport;
    public TextView txtToAirport;
    public TextView txtFromCity;
    public TextView txtToCity;
    public TextView txtBookedBy;
    public TextView txtTravellers;

    ViewPager vpPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_tickets);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The extra must hold a JSON Bookings object, since every later line reads from the
        // decoded result.
        booking = new Gson().fromJson(intent.getStringExtra("Bookings"), Bookings.class);
        findViewById(R.id.imgArrow).setVisibility(View.GONE);

        txtFromAirport = findViewById(R.id.txtFromAirport);
        txtToAirport = findViewById(R.id.txtToAirport);
        txtDepartureDate = findViewById(R.id.txtDepartureDate);
        txtReturnDate = findViewById(R.id.txtReturnDate);
        txtFromCity = findViewById(R.id.txtFromCity);
        txtToCity = findViewById(R.id.txtToCity);
        txtBookedBy = findViewById(R.id.txtBookedBy);
        txtTravellers = findViewById(R.id.txtTravellers);

        // Only the first flight request feeds the header, so the list needs at least one entry;
        // later legs are not shown on this screen.
        txtFromAirport.setText(booking.getFlightRequest().get(0).getFromAirport().getIATA());
        txtToAirport.setText(booking.getFlightRequest().get(0).getToAirport().getIATA());
        txtFromCity.setText(booking.getFlightRequest().get(0).getFromAirport().getCity());
        txtToCity.setText(booking.getFlightRequest().get(0).getToAirport().getCity());
        txtBookedBy.setText(booking.getBookedBy());
        String passengers = "";
        List<PassengerDetails> passengerDetailsList = booking.getPassengerDetails();
        if (passengerDetailsList != null) {
            for (PassengerDetails passenger : passengerDetailsList) {
                // Each name is followed by ", ". For "Ann" and "Bo" this builds "Ann, Bo, ", which
                // the trim below turns into "Ann, Bo".
                passengers += passenger.getUserProfile().getFullName() + ", ";
            }
        }
        // Drop the trailing ", " separator
        if (passengers.length() >= 2) {
            passengers = passengers.substring(0, passengers.length() - 2);
        }
        txtTravellers.setText(passengers);
        // Locale.US keeps weekday and month abbreviations in English whatever the device language;
        // d is unpadded and yyyy gives four digits.
        SimpleDateFormat sdfDestination = new SimpleDateFormat("EEE, d MMM yyyy", Locale.US);
        txtDepartureDate.setText(sdfDestination.format(booking.getFlightRequest().get(0).getDepartureDate()));
        if (booking.getFlightRequest().get(0).getReturnDate() != null) {
            txtReturnDate.setText(sdfDestination.format(booking.getFlightRequest().get(0).getReturnDate()));
        } else {
            // A null return date marks a one-way trip, so the one_way string resource is shown
            // instead of a date.
            txtReturnDate.setText(R.string.one_way);
        }

        vpPager = findViewById(R.id.viewPager);
        // Exactly one of the no-quote label and the pager is visible, and the adapter is only
        // built when there is at least one ticket.
        if (booking.getTickets().isEmpty()) {
            findViewById(R.id.lblNoQuote).setVisibility(View.VISIBLE);
            vpPager.setVisibility(View.GONE);
        } else {
            findViewById(R.id.lblNoQuote).setVisibility(View.GONE);
            vpPager.setVisibility(View.VISIBLE);
            TicketsAdapter itemsAdapter = new TicketsAdapter(getSupportFragmentManager(), booking.getTickets());
            vpPager.setAdapter(itemsAdapter);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing returns to whichever screen opened this one, rather than creating a new parent
        // screen.
        finish();
        return true;
    }
}
