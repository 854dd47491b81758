/*
 * Renders price requests as RecyclerView cards. Each card shows the route and cities from the
 * first flight request, the creator, the joined passenger names and the travel dates. An approval
 * section's visibility depends on the shared MainActivity.currentUser. Taps on the card and on the
 * approve button go to the listener along with the bound request. Every visibility a row uses is
 * set on each bind, so recycled views never keep a previous row's state.
 */
package com.jalnodex.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnodex.app.R;
import com.jalnodex.app.activity.MainActivity;
import com.jalnodex.app.fragments.PriceRequestFragment;
import com.jalnodex.app.serializers.PassengerDetails;
import com.jalnodex.app.serializers.PriceRequest;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MyPriceRequestRecyclerViewAdapter extends RecyclerView.Adapter<MyPriceRequestRecyclerViewAdapter.ViewHolder> {

    private final List<PriceRequest> mValues;
    /**
     * Optional; when it is null, card and approve taps do nothing.
     */
    private final PriceRequestFragment.OnPriceRequestInteractionListener mListener;

    public MyPriceRequestRecyclerViewAdapter(List<PriceRequest> items, PriceRequestFragment.OnPriceRequestInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_pricerequest, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder, so both click listeners report the request now shown rather than
        // one bound earlier.
        holder.mItem = mValues.get(position);
        holder.txtFromAirport.setText(holder.mItem.getFlightRequest().get(0).getFromAirport().getIATA());
        holder.txtToAirport.setText(holder.mItem.getFlightRequest().get(0).getToAirport().getIATA());
        holder.txtFromCity.setText(holder.mItem.getFlightRequest().get(0).getFromAirport().getCity());
        holder.txtToCity.setText(holder.mItem.getFlightRequest().get(0).getToAirport().getCity());
        // The creator is shown as first and last name joined by a single space.
        holder.txtBookedBy.setText(holder.mItem.getCreatedBy().getFirstName() + " " + holder.mItem.getCreatedBy().getLastName());

        String passengers = "";
        List<PassengerDetails> passengerDetailsList = holder.mItem.getPassengerDetails();
        if (passengerDetailsList != null) {
            for (PassengerDetails passenger : passengerDetailsList) {
                // Same join as in the ticket screen: names "Ann" and "Bo" give "Ann, Bo, " before
                // the trailing separator is cut.
                passengers += passenger.getUserProfile().getFullName() + ", ";
            }
        }
        // Drop the trailing ", " separator
        if (passengers.length() >= 2) {
            passengers = passengers.substring(0, passengers.length() - 2);
        }
        holder.txtTravellers.setText(passengers);
        // Locale.US keeps the day and month abbreviations in English whatever the device language.
        SimpleDateFormat sdfDestination = new SimpleDateFormat("EEE, d MMM yyyy", Locale.US);
        holder.txtDepartureDate.setText(sdfDestination.format(holder.mItem.getFlightRequest().get(0).getDepartureDate()));
        if (holder.mItem.getFlightRequest().get(0).getReturnDate() != null) {
            holder.txtReturnDate.setText(sdfDestination.format(holder.mItem.getFlightRequest().get(0).getReturnDate()));
        } else {
            holder.txtReturnDate.setText(R.string.one_way);
        }
        // A null approver means the request is still pending, and the literal "NOT APPROVED" is
        // shown instead.
        if (holder.mItem.getApprovedBy() != null) {
            holder.txtApprovedBy.setText(holder.mItem.getApprovedBy().getFirstName() + " " + holder.mItem.getApprovedBy().getLastName());
        } else {
            holder.txtApprovedBy.setText("NOT APPROVED");
        }

        // MainActivity.currentUser must be set before this list binds. Only the "Corporate"
        // profile type sees the approval label and approver text.
        if (MainActivity.currentUser.getProfileType().equals("Corporate")) {
            holder.lblApprovedBy.setVisibility(View.VISIBLE);
            holder.txtApprovedBy.setVisibility(View.VISIBLE);
            holder.btnApprove.setVisibility(View.VISIBLE);
            // Among corporate users, only userType 1 or 2 sees the approve button, and only while
            // the request is unapproved; a corporate user of userType 3 never sees it.
            if (MainActivity.currentUser.getUserType() == 1 || MainActivity.currentUser.getUserType() == 2) {
                if (holder.mItem.isApproved()) {
                    holder.btnApprove.setVisibility(View.GONE);
                } else {
                    holder.btnApprove.setVisibility(View.VISIBLE);
                }
            } else {
                holder.btnApprove.setVisibility(View.GONE);
            }
        } else {
            holder.lblApprovedBy.setVisibility(View.GONE);
            holder.txtApprovedBy.setVisibility(View.GONE);
            holder.btnApprove.setVisibility(View.GONE);
        }

        holder.btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    mListener.onApproveClicked(holder.mItem);
                }
            }
        });

        // Runs after the approval logic and overrides it: a request with any booking hides the
        // approve button and shows the booked label, even for an approver.
        if (holder.mItem.getBookings().isEmpty()) {
            holder.lblBooked.setVisibility(View.GONE);
        } else {
            holder.btnApprove.setVisibility(View.GONE);
            holder.lblBooked.setVisibility(View.VISIBLE);
        }

        // The whole-card tap is separate from the approve button, which handles its own clicks.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onPriceRequestSelected(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView txtDepartureDate;
        public final TextView txtReturnDate;
        public final TextView txtFromAirport;
        public final TextView txtToAirport;
        public final TextView txtFromCity;
        public final TextView txtToCity;
        public final TextView txtBookedBy;
        public final TextView txtApprovedBy;
        public final TextView txtTravellers;
        public final Button btnApprove;
        public final TextView lblApprovedBy;
        public final TextView lblBooked;
        public PriceRequest mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            txtFromAirport = view.findViewById(R.id.txtFromAirport);
            txtToAirport = view.findViewById(R.id.txtToAirport);
            txtDepartureDate = view.findViewById(R.id.txtDepartureDate);
            txtReturnDate = view.findViewById(R.id.txtReturnDate);
            txtFromCity = view.findViewById(R.id.txtFromCity);
            txtToCity = view.findViewById(R.id.txtToCity);
            txtBookedBy = view.findViewById(R.id.txtBookedBy);
            txtApprovedBy = view.findViewById(R.id.txtApprovedBy);
            txtTravellers = view.findViewById(R.id.txtTravellers);
            btnApprove = view.findViewById(R.id.btnApprove);
            lblApprovedBy = view.findViewById(R.id.lblApprovedBy);
            lblBooked = view.findViewById(R.id.lblBooked);

        }

        @Override
        public String toString() {
            // Adds nothing beyond the default description.
            return super.toString();
        }
    }
}
