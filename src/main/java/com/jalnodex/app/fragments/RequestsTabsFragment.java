/*
 * Builds a two-page ViewPager with tabs and asks page and pageTitle for each position, so a
 * subclass can change the pages and titles while keeping this layout. The base pages are
 * PriceRequestFragment lists: position 0 shows unbooked requests and position 1 shows booked ones.
 */
package com.jalnodex.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalnodex.app.R;
import com.google.android.material.tabs.TabLayout;

/**
 * The Requests section: a tab of the requests not yet booked and a tab of the booked ones.
 */
public class RequestsTabsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs, container, false);
        ViewPager viewPager = view.findViewById(R.id.viewPager);
        // The child fragment manager makes the pages children of this fragment.
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page, so a page's
        // onResume work runs when its tab is shown.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return 2;
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                return page(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(pageTitle(position));
            }
        });
        ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        return view;
    }

    protected Fragment page(int position) {
        // Position 1 gives booked=true; every other position gives false.
        return PriceRequestFragment.newInstance(position == 1);
    }

    protected int pageTitle(int position) {
        return position == 0 ? R.string.pending : R.string.booked;
    }
}
