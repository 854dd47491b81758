/*
 * Robolectric tests of FlightRequestActivity, opened from the main menu. They pick airports
 * through the search dialog, dates through DatePickerDialog, and passengers through the spinner
 * and the ticket-class radio group, then submit. They check what the API server stores, the field
 * errors on an incomplete form, and that a refused form posts nothing. The server starts with five
 * price requests, so a new one has index 5 and a refused form leaves the count at 5.
 */
package com.jalnodex.app;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnodex.app.activity.FlightRequestActivity;
import com.jalnodex.app.activity.MainActivity;
import com.jalnodex.app.adapters.PassengerAdapter;
import com.jalnodex.app.serializers.PassengerDetails;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class FlightRequestTest extends AppTestCase {

    /**
     * Waits until the spinner lists four users. addPassenger picks users by position, so the list
     * must be loaded first.
     */
    private FlightRequestActivity openForm() throws Exception {
        MainActivity main = openMain("omar@acme.example", "omar-pass-2");
        shadowOf(main).clickMenuItem(R.id.action_new_request);
        FlightRequestActivity form = follow(main, FlightRequestActivity.class);
        waitFor(() -> ((Spinner) form.findViewById(R.id.spinUsers)).getCount() == 4);
        return form;
    }

    /**
     * Opens the search dialog tagged "airport_search", types the search text, waits for a single
     * result row that shows the expected code, taps it, and waits for the dialog to close.
     */
    private static void pickAirport(FlightRequestActivity form, int field, String search, String iata) throws Exception {
        form.findViewById(field).performClick();
        waitFor(() -> form.getSupportFragmentManager().findFragmentByTag("airport_search") != null);
        DialogFragment dialog = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("airport_search");
        // The dialog's view exists only after its fragment transaction has run on the looper.
        waitFor(() -> dialog.getView() != null);
        ((EditText) dialog.getView().findViewById(R.id.txtSearch)).setText(search);
        RecyclerView list = dialog.getView().findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 1 && texts(list.getChildAt(0)).contains(iata));
        list.getChildAt(0).performClick();
        waitFor(() -> form.getSupportFragmentManager().findFragmentByTag("airport_search") == null);
    }

    /**
     * The month is zero-based, as in DatePicker: (2030, 5, 14) shows "14 JUN" and is sent as
     * 2030-06-14.
     */
    private static void pickDate(FlightRequestActivity form, int field, int year, int month, int day) throws Exception {
        form.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    /**
     * user is a spinner position; ticketClass is the id of a radio button.
     */
    private static void addPassenger(FlightRequestActivity form, int user, int ticketClass) {
        ((Spinner) form.findViewById(R.id.spinUsers)).setSelection(user);
        ((RadioGroup) form.findViewById(R.id.rdgTicketClass)).check(ticketClass);
        form.findViewById(R.id.btnAdd).performClick();
    }

    /**
     * Number of price requests in the server's state.
     */
    private int requests() {
        return api.state().getAsJsonArray("PriceRequests").size();
    }

    @Test
    public void oneWayRequestReachesTheServer() throws Exception {
        FlightRequestActivity form = openForm();
        pickAirport(form, R.id.txtFromAirport, "heath", "LHR");
        pickAirport(form, R.id.txtToAirport, "new york", "JFK");
        assertEquals("New York", text(form, R.id.txtToCity));
        pickDate(form, R.id.txtDepartureDate, 2030, 5, 14);
        assertEquals("14 JUN", text(form, R.id.txtDepartureDate));
        // Spinner position 2 is profile id 3 and position 0 is profile id 1, as the checks below
        // confirm.
        addPassenger(form, 2, R.id.btnEconomy);
        addPassenger(form, 0, R.id.btnBusiness);
        // The same profile a second time: only two passengers reach the server.
        addPassenger(form, 0, R.id.btnBusiness);
        form.findViewById(R.id.btnRequest).performClick();
        waitFor(form::isFinishing);

        // The new request has index 5, after the five the server starts with.
        JsonObject made = api.state().getAsJsonArray("PriceRequests").get(5).getAsJsonObject();
        JsonObject flight = made.getAsJsonArray("FlightRequest").get(0).getAsJsonObject();
        assertEquals("LHR", flight.getAsJsonObject("FromAirport").get("IATA").getAsString());
        assertEquals("JFK", flight.getAsJsonObject("ToAirport").get("IATA").getAsString());
        assertEquals("2030-06-14", flight.get("DepartureDate").getAsString());
        assertEquals("One Way", flight.get("TicketType").getAsString());
        JsonArray passengers = made.getAsJsonArray("PassengerDetails");
        // Three adds give two passengers, because the repeated profile is not added again.
        assertEquals(2, passengers.size());
        assertEquals("Economy", passengers.get(0).getAsJsonObject().get("TicketClass").getAsString());
        assertEquals(3, passengers.get(0).getAsJsonObject().getAsJsonObject("UserProfile").get("id").getAsInt());
        assertEquals("Business", passengers.get(1).getAsJsonObject().get("TicketClass").getAsString());
        assertEquals(1, passengers.get(1).getAsJsonObject().getAsJsonObject("UserProfile").get("id").getAsInt());
    }

    @Test
    public void emptyFormShowsEveryErrorAndPostsNothing() throws Exception {
        FlightRequestActivity form = openForm();
        form.findViewById(R.id.btnRequest).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.txtFromAirport)).getError());
        assertNotNull(((EditText) form.findViewById(R.id.txtToAirport)).getError());
        assertNotNull(((EditText) form.findViewById(R.id.txtDepartureDate)).getError());
        // Must match the app's toast text exactly.
        assertEquals("Atleast one passenger should be added", ShadowToast.getTextOfLatestToast());
        waitFor(() -> true);
        // Still the initial five: nothing was posted.
        assertEquals(5, requests());
    }

    @Test
    public void roundTripWithoutReturnDateIsRefused() throws Exception {
        FlightRequestActivity form = openForm();
        // Round Trip makes the return date required. The airports are typed in directly to skip
        // the search dialog.
        form.findViewById(R.id.btnRoundTrip).performClick();
        ((EditText) form.findViewById(R.id.txtFromAirport)).setText("LHR");
        ((EditText) form.findViewById(R.id.txtToAirport)).setText("CDG");
        pickDate(form, R.id.txtDepartureDate, 2030, 5, 14);
        addPassenger(form, 1, R.id.btnEconomy);
        form.findViewById(R.id.btnRequest).performClick();
        // Every other field is valid, so the missing return date alone blocks the request.
        assertNotNull(((EditText) form.findViewById(R.id.txtReturnDate)).getError());
        waitFor(() -> true);
        assertEquals(5, requests());
    }

    @Test
    public void addWithoutLoadedUsersAddsNoPassenger() throws Exception {
        MainActivity main = openMain("omar@acme.example", "omar-pass-2");
        // With the server stopped, the user list never loads, the spinner stays empty, and Add has
        // no profile to add.
        api.stop();
        shadowOf(main).clickMenuItem(R.id.action_new_request);
        FlightRequestActivity form = follow(main, FlightRequestActivity.class);
        form.findViewById(R.id.btnAdd).performClick();
        waitFor(() -> true);
        assertEquals(0, ((ListView) form.findViewById(R.id.listView)).getCount());

        // A list built without a delete listener ignores the delete button.
        List<PassengerDetails> rows = new ArrayList<>();
        rows.add(new PassengerDetails());
        rows.get(0).setUserProfile(MainActivity.currentUser);
        // Built with no delete listener.
        PassengerAdapter adapter = new PassengerAdapter(form, R.layout.passenger_list_item, rows);
        adapter.getView(0, null, form.findViewById(R.id.listView)).findViewById(R.id.btnDelete).performClick();
        assertEquals(1, rows.size());
    }
}
