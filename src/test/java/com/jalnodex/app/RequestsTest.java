/*
 * Checks the request and ticket lists of the main screen. tab turns the shown section's ViewPager
 * to a page and waits until both the adapter and the RecyclerView hold the expected row count; row
 * collects one row's visible texts. The tests open the lists from several accounts and check
 * routes, names and status labels, which accounts see the approve button, that approving updates
 * both the row and the ApiServer state, and that rows open the quote, booking and ticket screens.
 */
package com.jalnodex.app;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalnodex.app.activity.MainActivity;
import com.jalnodex.app.activity.ViewBookingActivity;
import com.jalnodex.app.activity.ViewQuoteActivity;
import com.jalnodex.app.activity.ViewTicketsActivity;
import com.jalnodex.app.adapters.TicketsAdapter;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RequestsTest extends AppTestCase {

    /**
     * The rows of the list on the given tab of the section shown, once loaded.
     */
    private static RecyclerView tab(MainActivity main, int position, int rows) throws Exception {
        // Lets the section's fragment and its pager come in before they are looked up.
        waitFor(() -> true);
        Fragment section = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        ((ViewPager) section.getView().findViewById(R.id.viewPager)).setCurrentItem(position);
        // After the page switch the pager may still be creating that page's fragment.
        waitFor(() -> true);
        // Pages are taken by index, so this relies on the child fragment manager listing them in
        // page order.
        List<Fragment> pages = section.getChildFragmentManager().getFragments();
        // Each page's root view is the RecyclerView itself.
        RecyclerView list = (RecyclerView) pages.get(position).getView();
        // Both counts are needed: the adapter can hold the rows before the RecyclerView has laid
        // them out as children, and getChildAt is used on them afterwards.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return list;
    }

    private static List<String> row(RecyclerView list, int position) {
        return texts(list.getChildAt(position));
    }

    @Test
    public void requestTabsListTheCompanysRequestsAndRowsOpenTheirScreens() throws Exception {
        MainActivity main = openMain("omar@acme.example", "omar-pass-2");
        RecyclerView pending = tab(main, 0, 2);
        // Texts are matched as a set, so their order in the row doesn't matter; several travellers
        // appear as one string joined by comma and space.
        assertTrue(row(pending, 0).containsAll(List.of("LHR", "JFK", "London", "New York", "Omar Haddad", "Lena Marie Novak, Omar Haddad", "NOT APPROVED")));
        // The second request is one-way and shows the one_way string.
        assertTrue(row(pending, 1).containsAll(List.of("DXB", "BOM", main.getString(R.string.one_way))));
        pending.getChildAt(0).performClick();
        ViewQuoteActivity quote = follow(main, ViewQuoteActivity.class);
        assertEquals("LHR", text(quote, R.id.txtFromAirport));

        // tab turns the same section to page 1, the booked requests.
        RecyclerView booked = tab(main, 1, 2);
        assertTrue(row(booked, 0).containsAll(List.of("CDG", "DXB", "Maya Fernandes", main.getString(R.string.booked))));
        booked.getChildAt(0).performClick();
        ViewBookingActivity booking = follow(main, ViewBookingActivity.class);
        assertEquals("CDG", text(booking, R.id.txtFromAirport));
    }

    @Test
    public void approveOnARowApprovesAtTheServer() throws Exception {
        MainActivity main = openMain("omar@acme.example", "omar-pass-2");
        RecyclerView pending = tab(main, 0, 2);
        pending.getChildAt(0).findViewById(R.id.btnApprove).performClick();
        // The approver's name appears in the row only once the server has answered.
        waitFor(() -> ((TextView) pending.getChildAt(0).findViewById(R.id.txtApprovedBy)).getText().toString().equals("Omar Haddad"));
        // isShown is false when the view or any parent is hidden, so the button must be out of
        // sight however that is done.
        assertFalse(pending.getChildAt(0).findViewById(R.id.btnApprove).isShown());
        // The first stored price request is the one in the first pending row.
        JsonObject request = api.state().getAsJsonArray("PriceRequests").get(0).getAsJsonObject();
        assertTrue(request.get("Approved").getAsBoolean());
        assertEquals("Omar", request.getAsJsonObject("ApprovedBy").get("FirstName").getAsString());
    }

    @Test
    public void approveIsOfferedToAdminsAndCoordinatorsOnUnapprovedUnbookedRequestsOnly() throws Exception {
        MainActivity main = openMain("maya@acme.example", "maya-pass-1");
        RecyclerView booked = tab(main, 1, 2);
        assertFalse(booked.getChildAt(0).findViewById(R.id.btnApprove).isShown());
        // A booked row shows the booked label in place of the approve button.
        assertTrue(booked.getChildAt(0).findViewById(R.id.lblBooked).isShown());
        RecyclerView pending = tab(main, 0, 2);
        assertTrue(pending.getChildAt(0).findViewById(R.id.btnApprove).isShown());
        // Finishes the first main screen before a second account opens its own.
        main.finish();

        MainActivity traveller = openMain("lena@acme.example", "lena-pass-3");
        pending = tab(traveller, 0, 2);
        // For this account the approve button is hidden even on a pending row, while the
        // approved-by label still shows.
        assertFalse(pending.getChildAt(0).findViewById(R.id.btnApprove).isShown());
        assertTrue(pending.getChildAt(0).findViewById(R.id.lblApprovedBy).isShown());
    }

    @Test
    public void approvalFieldsAreHiddenFromIndividuals() throws Exception {
        MainActivity main = openMain("tom@mail.example", "tom-pass-4");
        View row = tab(main, 0, 1).getChildAt(0);
        assertTrue(texts(row).containsAll(List.of("LGW", "CDG", "Tom Reed")));
        // None of the approval views may be visible on this account's row.
        for (int id : new int[]{R.id.lblApprovedBy, R.id.txtApprovedBy, R.id.btnApprove, R.id.lblBooked}) {
            assertFalse(row.findViewById(id).isShown());
        }
    }

    @Test
    public void ticketTabsListBookingsByDepartureAndRowsOpenTickets() throws Exception {
        MainActivity main = openMain("maya@acme.example", "maya-pass-1");
        select(main, R.id.nav_tickets);
        // Page 1 holds the bookings already departed and page 0 those departing from today on;
        // each has one here.
        RecyclerView past = tab(main, 1, 1);
        assertTrue(row(past, 0).containsAll(List.of("BOM", "LHR", "Omar Haddad", "Lena Marie Novak")));
        RecyclerView upcoming = tab(main, 0, 1);
        assertTrue(row(upcoming, 0).containsAll(List.of("CDG", "DXB", "Maya Fernandes")));
        upcoming.getChildAt(0).performClick();
        ViewTicketsActivity tickets = follow(main, ViewTicketsActivity.class);
        assertEquals("Maya Fernandes", text(tickets, R.id.txtBookedBy));
        assertEquals("Maya Fernandes", text(tickets, R.id.txtTravellers));
        // The ticket screen has the approval views in its layout but must keep them hidden.
        for (int id : new int[]{R.id.lblApprovedBy, R.id.txtApprovedBy, R.id.btnApprove, R.id.lblBooked}) {
            assertFalse(shown(tickets, id));
        }
        // The first ticket's PDF must render as one page view and the second as two; assertPages
        // waits for each in turn.
        assertPages(tickets, 0, 1);
        assertPages(tickets, 1, 2);
        // A TicketsAdapter built without tickets has no pages.
        assertEquals(0, new TicketsAdapter(tickets.getSupportFragmentManager()).getCount());
    }
}
