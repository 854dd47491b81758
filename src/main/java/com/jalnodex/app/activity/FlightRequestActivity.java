/*
 * Collects a flight price request on one screen. The user picks the from and to airports through a
 * dialog fragment, chooses one-way or round trip with departure and return dates, and builds a
 * list of passengers, each taken from a spinner of company users with a ticket class. On creation
 * the activity wires its views, enters one-way mode and fetches the company users over HTTP to
 * fill the spinner. Current_Selection records which airport box opened the dialog, so
 * onAirportSelection knows where to write the choice. dateDepart and dateReturn hold the picked
 * dates for validation and for the request body. Pressing request runs DoPriceRequest, which
 * validates the form and only then calls PriceRequestAction to post JSON and close the screen on
 * success.
 */
package com.jalnodex.app.activity;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.FragmentManager;

import com.jalnodex.app.R;
import com.jalnodex.app.adapters.PassengerAdapter;
import com.jalnodex.app.adapters.SpinnerUserAdapter;
import com.jalnodex.app.fragments.AirportSelectionFragment;
import com.jalnodex.app.serializers.AddPassenger;
import com.jalnodex.app.serializers.Airport;
import com.jalnodex.app.serializers.CompanyUsersResponse;
import com.jalnodex.app.serializers.NewFlightRequest;
import com.jalnodex.app.serializers.NewPriceRequest;
import com.jalnodex.app.serializers.PassengerDetails;
import com.jalnodex.app.serializers.UserProfile;
import com.jalnodex.app.util.Constants;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The activity listens for both the airport dialog and delete taps from passenger rows, so those
 * components call back into it through the two interfaces.
 */
public class FlightRequestActivity extends AppCompatActivity implements AirportSelectionFragment.OnAirportListListener, PassengerAdapter.OnItemClickListener{

    Button btnRequest,btnOneWay, btnRoundTrip;
    /**
     * True in one-way mode. PriceRequestAction reads it to pick the ticket type, and
     * DoPriceRequest skips the return-date checks while it holds.
     */
    boolean isOneWay;
    TextInputEditText txtFromAirport, txtToAirport, txtDepartureDate, txtReturnDate;
    TextView txtFromCity,txtToCity,txtDepartureDay,txtReturnDay;
    /**
     * Set to "FROM" or "TO" just before the airport dialog opens. Any value other than "FROM"
     * sends the chosen airport to the destination fields.
     */
    String Current_Selection;
    AppCompatImageButton btnSwap;
    AirportSelectionFragment airportSelectionFragment;
    AppCompatSpinner spinUsers;
    final String TAG = "airport_search";
    /**
     * Both are null until picked. Each holds the picked day at the clock time when it was set,
     * because the calendar in the listener starts from the current instant.
     */
    Date  dateDepart, dateReturn;
    /**
     * Filled on the UI thread once the users request succeeds.
     */
    private List<UserProfile> CompanyUsers;
    PassengerAdapter passengerAdapter;
    /**
     * Backing list shared with passengerAdapter. Every change must be followed by
     * notifyDataSetChanged so the ListView redraws.
     */
    private ArrayList<PassengerDetails> passengerDetails;
    ProgressBar progressBar;
    RadioGroup rdgTicketClass;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_request);

        //Back Button
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRequest = findViewById(R.id.btnRequest);
        btnRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoPriceRequest();
            }
        });
        progressBar = findViewById(R.id.progressBar);
        // Hidden until a price request is in flight.
        progressBar.setVisibility(View.GONE);

        rdgTicketClass = findViewById(R.id.rdgTicketClass);
        passengerDetails = new ArrayList<>();
        // The adapter receives this activity twice: once as the context and once as the listener
        // for row deletes.
        passengerAdapter = new PassengerAdapter(FlightRequestActivity.this,R.layout.passenger_list_item, passengerDetails,FlightRequestActivity.this);
        ((ListView) findViewById(R.id.listView)).setAdapter(passengerAdapter);
        findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PassengerDetails passengerDetail = new PassengerDetails();
                // Any state other than economy or business falls through to first class, including
                // no checked button at all (id -1).
                if(rdgTicketClass.getCheckedRadioButtonId()==R.id.btnEconomy) {
                    passengerDetail.setTicketClass("Economy");
                }else if(rdgTicketClass.getCheckedRadioButtonId()==R.id.btnBusiness){
                    passengerDetail.setTicketClass("Business");
                }else{
                    passengerDetail.setTicketClass("First Class");
                }

                // This may be null before the users request has filled the spinner, and such an
                // entry is dropped below.
                passengerDetail.setUserProfile((UserProfile)spinUsers.getSelectedItem());
                boolean isFound = false;
                // Profiles are compared by reference, which works because every spinner entry
                // comes from one adapter list, so picking the same entry twice is caught. A
                // passenger already in the list is not added again, even with a different class.
                for (PassengerDetails item : passengerDetails) {
                    if (item.getUserProfile() == passengerDetail.getUserProfile()) {
                        isFound = true;
                    }
                }
                if(!isFound && passengerDetail.getUserProfile() != null) {
                    passengerDetails.add(passengerDetail);
                    passengerAdapter.notifyDataSetChanged();
                }
            }
        });




        txtFromAirport = findViewById(R.id.txtFromAirport);
        txtToAirport = findViewById(R.id.txtToAirport);
        txtDepartureDate = findViewById(R.id.txtDepartureDate);
        txtReturnDate = findViewById(R.id.txtReturnDate);
        txtFromCity = findViewById(R.id.txtFromCity);
        txtToCity = findViewById(R.id.txtToCity);
        txtDepartureDay = findViewById(R.id.txtDepartureDay);
        txtReturnDay = findViewById(R.id.txtReturnDay);
        btnOneWay = findViewById(R.id.btnOneWay);
        btnRoundTrip = findViewById(R.id.btnRoundTrip);
        btnSwap = findViewById(R.id.btnSwap);
        spinUsers = findViewById(R.id.spinUsers);

        // Every field starts empty, so the length checks in DoPriceRequest and the null dates
        // agree with what is shown.
        txtDepartureDate.setText("");
        txtReturnDate.setText("");
        txtFromAirport.setText("");
        txtToAirport.setText("");
        txtDepartureDay.setText("Date");
        txtReturnDay.setText("Date");
        txtFromCity.setText(R.string.departure);
        txtToCity.setText(R.string.arival);



        //Show from airport search dialog
        txtFromAirport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Current_Selection = "FROM";
                showAirportDialog();
            }
        });
        //Show to airport search dialog
        txtToAirport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Current_Selection = "TO";
                showAirportDialog();
            }
        });
        btnOneWay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OneWay();
            }
        });
        btnRoundTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoundTrip();
            }
        });
        txtDepartureDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // The picker opens on today's date.
            final Calendar c = Calendar.getInstance();
            DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // Date select
                    Calendar newCalendar = Calendar.getInstance();
                    // The fifth of March, for example, shows as "05 MAR" in the date box, and the
                    // day label holds the upper-case short weekday followed by the four-digit
                    // year.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM",Locale.US);
                    newCalendar.set(Calendar.YEAR, year);
                    newCalendar.set(Calendar.MONTH, month);
                    newCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    txtDepartureDate.setText(dateFormatter.format(newCalendar.getTime()).toUpperCase());
                    // Clears any error left on the box by an earlier failed DoPriceRequest.
                    txtDepartureDate.setError(null);
                    SimpleDateFormat dayFormatter = new SimpleDateFormat("EEE yyyy",Locale.US);
                    newCalendar.set(Calendar.YEAR, year);
                    newCalendar.set(Calendar.MONTH, month);
                    newCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    txtDepartureDay.setText(dayFormatter.format(newCalendar.getTime()).toUpperCase());
                    // Storing the Date here is what DoPriceRequest checks and PriceRequestAction
                    // formats; the text in the box is never read back as a date.
                    dateDepart= newCalendar.getTime();
                }
            };
            DatePickerDialog datePickerDialog = new DatePickerDialog(FlightRequestActivity.this, onDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            // Days before today cannot be picked.
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
            datePickerDialog.show();
            }
        });


        txtReturnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Calendar c = Calendar.getInstance();
                DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                        // Date select
                        Calendar newCalendar = Calendar.getInstance();
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM",Locale.US);
                        newCalendar.set(Calendar.YEAR, year);
                        newCalendar.set(Calendar.MONTH, month);
                        newCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        txtReturnDate.setText(dateFormatter.format(newCalendar.getTime()).toUpperCase());
                        txtReturnDate.setError(null);
                        SimpleDateFormat dayFormatter = new SimpleDateFormat("EEE yyyy",Locale.US);
                        newCalendar.set(Calendar.YEAR, year);
                        newCalendar.set(Calendar.MONTH, month);
                        newCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        txtReturnDay.setText(dayFormatter.format(newCalendar.getTime()).toUpperCase());
                        dateReturn= newCalendar.getTime();
                    }
                };
                DatePickerDialog datePickerDialog = new DatePickerDialog(FlightRequestActivity.this, onDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                // The return picker cannot go earlier than the chosen departure, or earlier than
                // now if no departure is set yet. A return date picked before the departure is
                // changed is still checked again in DoPriceRequest.
                if(dateDepart!=null) {
                    datePickerDialog.getDatePicker().setMinDate(dateDepart.getTime());
                }else{
                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
                }
                datePickerDialog.show();
            }
        });

        //Swap Button
        btnSwap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the airport codes and the city labels are swapped, so each airport stays
                // paired with its city.
                String fromIATA, toIATA, fromCity, toCity;
                fromIATA = txtFromAirport.getText().toString();
                toIATA =txtToAirport.getText().toString();
                txtFromAirport.setText(toIATA);
                txtToAirport.setText(fromIATA);
                //Swap cities
                fromCity = txtFromCity.getText().toString();
                toCity =txtToCity.getText().toString();
                txtFromCity.setText(toCity);
                txtToCity.setText(fromCity);
            }
        });

        // Puts the screen in one-way mode before the user sees the form, so isOneWay and the
        // disabled return box start out consistent.
        OneWay();
        // Runs asynchronously, and the spinner stays empty until the response arrives.
        QueryCompanyUsers();



    }


    /**
     * Also wipes any return date, so switching modes never leaves a stale dateReturn behind.
     */
    private void OneWay(){
        isOneWay = true;
        btnOneWay.setBackgroundResource(R.drawable.primary_round_corners_40dp);
        btnOneWay.setTextColor(getResources().getColor(R.color.white));
        btnRoundTrip.setBackgroundColor(Color.TRANSPARENT);
        btnRoundTrip.setTextColor(getResources().getColor(R.color.colorPrimary));
        txtReturnDate.setText("");
        txtReturnDay.setText("Date");
        dateReturn = null;
        txtReturnDate.setEnabled(false);
    }
    /**
     * Like OneWay, this clears the return date, so the user must pick it again after each switch.
     */
    private void RoundTrip(){
        isOneWay = false;
        btnRoundTrip.setBackgroundResource(R.drawable.primary_round_corners_40dp);
        btnRoundTrip.setTextColor(getResources().getColor(R.color.white));
        btnOneWay.setBackgroundColor(Color.TRANSPARENT);
        btnOneWay.setTextColor(getResources().getColor(R.color.colorPrimary));
        txtReturnDate.setText("");
        txtReturnDay.setText("Date");
        dateReturn = null;
        txtReturnDate.setEnabled(true);
    }


    /**
     * A new fragment is built on every open and kept in airportSelectionFragment, so
     * onAirportSelection can dismiss the one that is showing.
     */
    private void showAirportDialog() {
        FragmentManager fm = getSupportFragmentManager();
        airportSelectionFragment = new AirportSelectionFragment();
        airportSelectionFragment.show(fm, TAG);
    }
    @Override
    public void onAirportSelection(Airport airport) {
        // Current_Selection was set by whichever airport box was tapped last.
        if(Current_Selection.equals("FROM")) {
            txtFromAirport.setText(airport.getIATA());
            txtFromCity.setText(airport.getCity());
            txtFromAirport.setError(null);
        }else{
            txtToAirport.setText(airport.getIATA());
            txtToCity.setText(airport.getCity());
            txtToAirport.setError(null);
        }
        //Close the fragment
        airportSelectionFragment.dismiss();

    }

    void QueryCompanyUsers() {

        // A fresh client is created for each call, and the request carries the token from
        // Constants in the Authorization header.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(getResources().getString(R.string.APIUrl)+"companyusers/")
                .header("Authorization","Token "+Constants.AuthToken)
                .build();

        okhttp3.Call call = client.newCall(request);
        // enqueue runs the callbacks on an OkHttp worker thread, so every view and toast update
        // below goes through runOnUiThread.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {

                call.cancel();
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(FlightRequestActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, final Response response) {

                // Only status 200 is parsed. Any other status closes the response and shows the
                // network error toast.
                if (response.code()==200) {

                    try {
                        // Read data in the worker thread
                        final String data = response.body().string();
                        Gson gson = new Gson();
                        final CompanyUsersResponse usersResponse = gson.fromJson(data, CompanyUsersResponse.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The same list backs the spinner, which is why passenger entries
                                // picked from it can be compared by reference.
                                CompanyUsers = usersResponse.getUsers();
                                SpinnerUserAdapter adapter = new SpinnerUserAdapter(FlightRequestActivity.this, R.layout.user_spinner_item, R.id.title, usersResponse.getUsers());
                                spinUsers.setAdapter(adapter);
                            }
                        });

                    } catch (Exception e) {

                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FlightRequestActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    response.close();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            Toast.makeText(FlightRequestActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDeleteItem(PassengerDetails item, int position) {
        // Removes the entry by the position the adapter row reports, then redraws the list.
        passengerDetails.remove(position);
        passengerAdapter.notifyDataSetChanged();
    }

    /**
     * Every field is checked before returning, so all problems are flagged at once rather than
     * only the first one.
     */
    private void DoPriceRequest() {
        boolean isError = false;
        if(txtFromAirport.getText().toString().length()<1){
            txtFromAirport.setError("Please select from airport.");
            isError = true;
        }
        if(txtToAirport.getText().toString().length()<1){
            txtToAirport.setError("Please select to airport.");
            isError = true;
        }
        if(dateDepart==null){
            txtDepartureDate.setError("Please select departure date.");
            isError = true;
        }
        // Return checks apply only in round-trip mode. Each date keeps the clock time at which it
        // was picked, so a same-day return picked after the departure still passes after().
        if(!isOneWay){
            if(dateReturn==null){
                txtReturnDate.setError("Please select return date.");
                isError = true;
            }else if(dateDepart!=null){
                if(!dateReturn.after(dateDepart)){
                    txtReturnDate.setError("Please select correct return date.");
                    isError = true;
                }
                if(dateReturn.equals(dateDepart)){
                    txtReturnDate.setError(null);
                    isError = false;
                }
            }
        }
        // At least one passenger is required. The toast appears alongside any field errors set
        // above.
        if(passengerDetails.isEmpty()){
            Toast.makeText(this, "Atleast one passenger should be added", Toast.LENGTH_LONG).show();
            isError = true;
        }



        if(!isError){
            PriceRequestAction();
        }
    }


    /**
     * Called only after DoPriceRequest passes, so dateDepart is non-null and every listed
     * passenger has a profile.
     */
    void PriceRequestAction() {
        // Disabling the button blocks a second submit while the call runs. Each path below that
        // keeps the screen open enables it again.
        btnRequest.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        NewFlightRequest flightRequest = new NewFlightRequest();
        flightRequest.setFromAirport(txtFromAirport.getText().toString());
        flightRequest.setToAirport(txtToAirport.getText().toString());
        if(isOneWay){
            flightRequest.setTicketType("One Way");
        }else{
            flightRequest.setTicketType("Round Trip");
        }
        // Dates go to the server as a four-digit year, two-digit month and two-digit day joined by
        // dashes.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
        flightRequest.setDepartureDate(dateFormatter.format(dateDepart));
        // In one-way mode OneWay has already cleared dateReturn, so no return date is set.
        if(dateReturn!=null) {
            flightRequest.setReturnDate(dateFormatter.format(dateReturn));
        }

        ArrayList<AddPassenger> addPassengers = new ArrayList<AddPassenger>();

        // Each passenger is sent as the profile id plus the class string, not as the full profile.
        for (PassengerDetails item : passengerDetails) {
            AddPassenger addPassenger = new AddPassenger();
            addPassenger.setUserProfile(item.getUserProfile().getId());
            addPassenger.setTicketClass(item.getTicketClass());
            addPassengers.add(addPassenger);
        }
        NewPriceRequest newPriceRequest = new NewPriceRequest();
        newPriceRequest.setFlightRequest(flightRequest);
        newPriceRequest.setPassengerDetails(addPassengers);

        Gson gson = new Gson();
        // The JSON body nests the flight fields and the passenger list under the names
        // NewPriceRequest gives its fields.
        String requestBody = gson.toJson(newPriceRequest);

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);


        Request request = new Request.Builder()
                .url(getResources().getString(R.string.APIUrl)+"pricerequest/")
                .header("Authorization","Token "+Constants.AuthToken)
                .post(body)
                .build();

        okhttp3.Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {

                call.cancel();
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FlightRequestActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                        btnRequest.setEnabled(true);
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, final Response response) {
                // The HTTP status is not checked here. The outcome comes from the "isSuccess" flag
                // in the body, and a body that is not JSON or lacks the flag throws into the
                // catch, which restores the button and hides the progress bar.
                try {

                    // Read data in the worker thread
                    final String data = response.body().string();

                    JSONObject obj = new JSONObject(data);
                    boolean isSuccess = obj.getBoolean("isSuccess");

                    if (isSuccess) {

                        //Show toast message
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FlightRequestActivity.this, "Price request created.", Toast.LENGTH_LONG).show();
                                // On success the screen closes, so the progress bar and the
                                // disabled button are left as they are.
                                finish();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnRequest.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(FlightRequestActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();

                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnRequest.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(FlightRequestActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        });
    }





}
