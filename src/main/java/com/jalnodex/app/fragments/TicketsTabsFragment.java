package com.jalnodex.app.fragments;

import androidx.fragment.app.Fragment;

import com.jalnodex.app.R;

/**
 * The Tickets section: a tab of the bookings that depart from today on and a tab of the past ones.
 */
public class TicketsTabsFragment extends RequestsTabsFragment {

    @Override
    protected Fragment page(int position) {
        return TicketsFragment.newInstance(position == 0);
    }

    @Override
    protected int pageTitle(int position) {
        return position == 0 ? R.string.upcoming : R.string.past;
    }
}
