/*
 * Shows the quotations attached to a price request, which arrives as a Gson JSON string in the
 * "PriceRequest" extra. Each quotation is a PDF fragment page in a ViewPager, and two price labels
 * follow the selected page. Route, traveller and approval details are filled the same way as on
 * the booking screen. Two OkHttp POSTs carry a token Authorization header: approve sends the
 * request ID as a multipart form, and book sends a JSON NewBookingRequest holding the request ID
 * and the quotation on the current page. Each action disables its button while in flight, and its
 * callbacks move view changes to the UI thread through runOnUiThread.
 */
package com.jalnodex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalnodex.app.R;
import com.jalnodex.app.fragments.ViewPDFFragment;
import com.jalnodex.app.serializers.Bookings;
import com.jalnodex.app.serializers.NewBookingRequest;
import com.jalnodex.app.serializers.PassengerDetails;
import com.jalnodex.app.serializers.PriceRequest;
import com.jalnodex.app.serializers.Quotation;
import com.jalnodex.app.util.Constants;
import com.google.gson.Gson;

import io.intercom.android.sdk.Intercom;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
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

public class ViewQuoteActivity extends AppCompatActivity {

    public Button btnBook;
    public TextView txtActualPrice;
    public TextView txtOfferPrice;
    public TextView lblBooked;
    public TextView txtFromAirport;
    public TextView txtToAirport;
    public TextView txtDepartureDate;
    public TextView txtReturnDate;
    public TextView txtFromCity;
    public TextView txtToCity;
    public TextView txtBookedBy;
    public TextView txtApprovedBy;
    public TextView txtTravellers;
    public TextView lblApprovedBy;
    public Button btnApprove;
    ViewPager vpPager;
    /**
     * Holds the QuotationAdapter only when the request has at least one quotation; otherwise it
     * stays unset.
     */
    FragmentPagerAdapter adapterViewPager;
    PriceRequest priceRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_quote);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        priceRequest = new Gson().fromJson(intent.getStringExtra("PriceRequest"), PriceRequest.class);
        // The progress bar stays hidden until BookingAction starts a request. The field is
        // declared further down the class.
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        txtActualPrice = findViewById(R.id.txtActualPrice);
        txtOfferPrice = findViewById(R.id.txtOfferPrice);
        lblBooked = findViewById(R.id.lblBooked);
        btnBook = findViewById(R.id.btnBook);

        vpPager = findViewById(R.id.viewPager);
        // With no quotations there is nothing to page, price or book. The pager, the book button
        // and the price comparison block are hidden, and the no-quote label is shown.
        if (priceRequest.getQuotations().isEmpty()) {
            vpPager.setVisibility(View.GONE);
            findViewById(R.id.lblNoQuote).setVisibility(View.VISIBLE);
            btnBook.setVisibility(View.GONE);
            findViewById(R.id.layoutPriceCompare).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lblNoQuote).setVisibility(View.GONE);

            btnBook.setVisibility(View.VISIBLE);

            btnBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // BookingAction reads vpPager.getCurrentItem(), so the quotation booked is
                    // whichever page is on screen when the button is tapped.
                    BookingAction();
                }
            });

            // The adapter and the listener below index the same quotations list, so page n always
            // pairs with quotations.get(n).
            adapterViewPager = new QuotationAdapter(getSupportFragmentManager(), priceRequest.getQuotations());

            vpPager.setAdapter(adapterViewPager);

            vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Both labels are rebuilt from the selected quotation's own currency. For
                    // example, moving to page 1 shows quotations.get(1)'s actual and offer prices.
                    txtActualPrice.setText(GetFormatedPrice(priceRequest.getQuotations().get(position).getCurrency(), priceRequest.getQuotations().get(position).getActualPrice()));
                    txtOfferPrice.setText(GetFormatedPrice(priceRequest.getQuotations().get(position).getCurrency(), priceRequest.getQuotations().get(position).getOfferPrice()));


                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // The page listener is attached after the adapter, so the first page's prices are set
            // here directly rather than through onPageSelected.
            txtActualPrice.setText(GetFormatedPrice(priceRequest.getQuotations().get(0).getCurrency(), priceRequest.getQuotations().get(0).getActualPrice()));
            txtOfferPrice.setText(GetFormatedPrice(priceRequest.getQuotations().get(0).getCurrency(), priceRequest.getQuotations().get(0).getOfferPrice()));


        }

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


        txtFromAirport.setText(priceRequest.getFlightRequest().get(0).getFromAirport().getIATA());
        txtToAirport.setText(priceRequest.getFlightRequest().get(0).getToAirport().getIATA());
        txtFromCity.setText(priceRequest.getFlightRequest().get(0).getFromAirport().getCity());
        txtToCity.setText(priceRequest.getFlightRequest().get(0).getToAirport().getCity());
        txtBookedBy.setText(priceRequest.getCreatedBy().getFirstName() + " " + priceRequest.getCreatedBy().getLastName());


        // Same joining as the booking screen: names "A" and "B" become "A, B, ", then "A, B". A
        // null or empty list gives an empty string, and the trim is skipped.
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


        // Locale.US keeps weekday and month abbreviations in English; the day is unpadded and the
        // year has four digits.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy", Locale.US);

        txtDepartureDate.setText(sdf.format(priceRequest.getFlightRequest().get(0).getDepartureDate()));

        if (priceRequest.getFlightRequest().get(0).getReturnDate() != null)
            txtReturnDate.setText(sdf.format(priceRequest.getFlightRequest().get(0).getReturnDate()));
        else
            txtReturnDate.setText(R.string.one_way);


        if (priceRequest.getApprovedBy() != null)
            txtApprovedBy.setText(priceRequest.getApprovedBy().getFirstName() + " " + priceRequest.getApprovedBy().getLastName());
        else
            txtApprovedBy.setText("NOT APPROVED");

        // Corporate profiles see the approver row. User types 1 and 2 also get the approve button
        // while the request is unapproved. Any other profile hides all three views.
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


        // The listener is attached whatever the visibility; it can only fire while the role checks
        // and the booking check leave the button visible.
        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApproveAction(priceRequest);
            }
        });


        // An existing booking hides the approve button whatever the role check decided above, and
        // shows the booked label.
        if (priceRequest.getBookings().isEmpty()) {
            lblBooked.setVisibility(View.GONE);
        } else {
            btnApprove.setVisibility(View.GONE);
            lblBooked.setVisibility(View.VISIBLE);
        }


    }

    ProgressBar progressBar;

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * A null price yields "N/A". Otherwise the number is formatted by the device locale's currency
     * rules with the currency switched to the given code. For example, "EUR" and 1234.5 under a US
     * locale give "€1,234.50". Currency.getInstance throws IllegalArgumentException for a code it
     * does not recognise.
     */
    private String GetFormatedPrice(String currencyCode, Float price) {
        if (price == null)
            return "N/A";
        NumberFormat defaultFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        defaultFormat.setCurrency(Currency.getInstance(currencyCode));
        return defaultFormat.format(price);
    }


    /**
     * Serves one page per quotation, each a ViewPDFFragment built from that quotation's
     * getQuotation() value. Titles are 1-based, so position 0 reads "Quotation 1". This screen
     * uses the constructor that takes a list; getCount and getItem both read that list.
     */
    public class QuotationAdapter extends FragmentPagerAdapter {
        private List<Quotation> quotations;

        public QuotationAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public QuotationAdapter(FragmentManager fragmentManager, List<Quotation> quotations) {
            super(fragmentManager);
            this.quotations = quotations;
        }

        @Override
        public int getCount() {
            return quotations.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ViewPDFFragment.newInstance(quotations.get(position).getQuotation());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Quotation " + (position + 1);
        }
    }

    /**
     * Disabling the button blocks repeat taps until the server replies. On success the button is
     * hidden and the current user's full name is shown as approver. A transport failure, an
     * isSuccess of false or an unreadable body all re-enable the button and show network_error.
     */
    public void ApproveAction(PriceRequest priceRequest) {

        btnApprove.setEnabled(false);
        OkHttpClient client = new OkHttpClient();

        // The form carries a single RequestID field, written as the decimal string of the request
        // ID.
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("RequestID", String.valueOf(priceRequest.getRequestID()))

                .build();

        // The endpoint is the APIUrl string resource with "approverequest/" appended. The header
        // value is "Token " followed by Constants.AuthToken.
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.APIUrl).concat("approverequest/"))
                .header("Authorization", "Token ".concat(Constants.AuthToken))
                .post(formBody)
                .build();

        // enqueue returns at once and runs the callbacks on an OkHttp worker thread. For that
        // reason every view change below is posted through runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ViewQuoteActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                        btnApprove.setEnabled(true);
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read as a string and parsed as JSON. A missing isSuccess key or
                    // a non-JSON body throws, and the catch below handles that like a failure.
                    String resp = response.body().string();

                    final JSONObject obj = new JSONObject(resp);
                    if (!obj.getBoolean("isSuccess")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(ViewQuoteActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                                btnApprove.setEnabled(true);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnApprove.setVisibility(View.GONE);
                                txtApprovedBy.setText(MainActivity.currentUser.getFullName());
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ViewQuoteActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                            btnApprove.setEnabled(true);
                        }
                    });

                }
            }
        });


    }


    /**
     * The progress bar and the disabled book button stay in place until a reply arrives. Success
     * toasts and closes the screen; any failure restores both views and shows network_error.
     */
    void BookingAction() {
        btnBook.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        NewBookingRequest newBookingRequest = new NewBookingRequest();
        newBookingRequest.setBookings(new Bookings());
        newBookingRequest.getBookings().setPriceRequest(priceRequest.getRequestID());
        // The quotation ID comes from the pager's current index, the same index that set the
        // displayed prices. For example, on the second page quotations.get(1)'s ID is sent.
        newBookingRequest.getBookings().setQuotation(priceRequest.getQuotations().get(vpPager.getCurrentItem()).getQuotationID());

        // Gson turns the request into JSON, which is posted as a UTF-8 JSON body to the
        // "bookings/" path under APIUrl.
        String json = new Gson().toJson(newBookingRequest);
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.APIUrl).concat("bookings/"))
                .header("Authorization", "Token ".concat(Constants.AuthToken))
                .post(body)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ViewQuoteActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                        btnBook.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Any exception from reading or parsing the body lands in the catch below,
                    // which undoes the in-flight state.
                    String resp = response.body().string();
                    final JSONObject obj = new JSONObject(resp);
                    if (obj.getBoolean("isSuccess")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ViewQuoteActivity.this, "Booking created for selected quotation.", Toast.LENGTH_LONG).show();
                                // Closing the screen after a successful booking returns the user
                                // to the screen that opened it.
                                ViewQuoteActivity.this.finish();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnBook.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(ViewQuoteActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnBook.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(ViewQuoteActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the chat menu; returning true makes the menu show.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The chat item opens the Intercom messenger, and every item is then also passed to the
        // superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.nav_chat) {
            Intercom.client().displayMessenger();
        }

        return super.onOptionsItemSelected(item);
    }
}
