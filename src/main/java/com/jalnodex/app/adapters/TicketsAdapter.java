/*
 * Pages a list of tickets in a ViewPager, with one ViewPDFFragment per ticket built from that
 * ticket's getTicket value. Each page's title is the ticket title. The count, the page and the
 * title all index the same list.
 */
package com.jalnodex.app.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jalnodex.app.fragments.ViewPDFFragment;
import com.jalnodex.app.serializers.Tickets;

import java.util.ArrayList;
import java.util.List;

public class TicketsAdapter extends FragmentPagerAdapter {

    /**
     * Starts empty, so the one-argument constructor yields zero pages.
     */
    private List<Tickets> tickets = new ArrayList<>();

    public TicketsAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public TicketsAdapter(FragmentManager fragmentManager, List<Tickets> tickets) {
        super(fragmentManager);
        this.tickets = tickets;
    }

    // Returns total number of pages
    @Override
    public int getCount() {
        return tickets.size();
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment for the given index, which must be below getCount.
        return
                ViewPDFFragment
                        .newInstance(tickets.get(position).getTicket());
    }

    // Returns the page title
    @Override
    public CharSequence getPageTitle(int position) {
        return tickets.get(position).getTicketTitle();
    }

}
