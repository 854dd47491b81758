package com.jalnodex.app;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.jalnodex.app.activity.MainActivity;
import com.jalnodex.app.activity.ViewBookingActivity;
import com.jalnodex.app.activity.ViewQuoteActivity;
import com.jalnodex.app.serializers.PriceRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ViewScreensTest extends AppTestCase {

    private <T extends Activity> T open(String email, String password, int request, Class<T> screen) throws Exception {
        MainActivity main = openMain(email, password);
        JsonObject json = api.state().getAsJsonArray("PriceRequests").get(request).getAsJsonObject();
        main.onPriceRequestSelected(new Gson().fromJson(json, PriceRequest.class));
        return follow(main, screen);
    }

    @Test
    public void quotePricesFollowThePageAndBookTheVisibleQuotation() throws Exception {
        ViewQuoteActivity quote = open("omar@acme.example", "omar-pass-2", 0, ViewQuoteActivity.class);
        assertEquals("£820.00", text(quote, R.id.txtActualPrice));
        assertEquals("Quotation 1", ((ViewPager) quote.findViewById(R.id.viewPager)).getAdapter().getPageTitle(0));
        assertPages(quote, 0, 2);
        assertPages(quote, 1, 1);
        assertEquals("£1,240.00", text(quote, R.id.txtActualPrice));
        assertEquals("£1,150.00", text(quote, R.id.txtOfferPrice));
        quote.findViewById(R.id.btnBook).performClick();
        waitFor(quote::isFinishing);
        JsonArray bookings = api.state().getAsJsonArray("PriceRequests").get(0).getAsJsonObject().getAsJsonArray("Bookings");
        assertEquals(2, bookings.get(0).getAsJsonObject().get("Quotation").getAsInt());
        assertEquals("Omar Haddad", bookings.get(0).getAsJsonObject().get("BookedBy").getAsString());
    }

    @Test
    public void approveFromQuoteScreenShowsTheApprover() throws Exception {
        ViewQuoteActivity quote = open("maya@acme.example", "maya-pass-1", 0, ViewQuoteActivity.class);
        assertEquals("NOT APPROVED", text(quote, R.id.txtApprovedBy));
        quote.findViewById(R.id.btnApprove).performClick();
        waitFor(() -> text(quote, R.id.txtApprovedBy).equals("Maya Fernandes"));
        assertFalse(shown(quote, R.id.btnApprove));
        assertTrue(api.state().getAsJsonArray("PriceRequests").get(0).getAsJsonObject().get("Approved").getAsBoolean());
    }

    @Test
    public void requestWithoutQuotationsHidesBookAndPrices() throws Exception {
        ViewQuoteActivity quote = open("lena@acme.example", "lena-pass-3", 3, ViewQuoteActivity.class);
        assertTrue(shown(quote, R.id.lblNoQuote));
        assertFalse(shown(quote, R.id.viewPager));
        assertFalse(shown(quote, R.id.btnBook));
        assertFalse(shown(quote, R.id.layoutPriceCompare));
        assertFalse(shown(quote, R.id.btnApprove));
    }

    @Test
    public void bookingScreenPagesTheFirstBookingsTickets() throws Exception {
        ViewBookingActivity booking = open("maya@acme.example", "maya-pass-1", 1, ViewBookingActivity.class);
        assertTrue(shown(booking, R.id.lblBooked));
        assertFalse(shown(booking, R.id.lblNoQuote));
        assertFalse(texts(booking).contains(booking.getString(R.string.actual_price)));
        assertFalse(texts(booking).contains(booking.getString(R.string.offer_price)));
        assertEquals("Outbound CDG-DXB", ((ViewPager) booking.findViewById(R.id.viewPager)).getAdapter().getPageTitle(0));
        assertPages(booking, 0, 1);
        assertPages(booking, 1, 2);
    }
}
