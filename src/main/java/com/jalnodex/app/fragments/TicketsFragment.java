/*
 * Loads the caller's bookings from bookings/ once, when the view is created. It keeps those on one
 * side of today's midnight, depending on the upcoming argument, and shows them through the inner
 * BookingsAdapter. The response callback filters on OkHttp's thread, then replaces the contents of
 * the bookings list on the UI thread; the adapter reads that list directly. Tapping a row passes
 * its booking to the host activity's listener.
 */
package com.jalnodex.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnodex.app.R;
import com.jalnodex.app.serializers.Bookings;
import com.jalnodex.app.serializers.FlightRequest;
import com.jalnodex.app.serializers.PassengerDetails;
import com.jalnodex.app.util.Constants;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The caller's bookings from bookings/ whose departure is upcoming (today or later) or past. A
 * tapped row goes to the activity's TicketsFragmentListener.
 */
public class TicketsFragment extends Fragment {

    /**
     * Bundle key for the filter: true keeps departures from today on, false keeps earlier ones.
     */
    private static final String ARG_UPCOMING = "upcoming";

    /**
     * This is the hosting activity, cast in onAttach, which throws ClassCastException if it does
     * not implement the interface; it is null after onDetach.
     */
    private TicketsFragmentListener mListener;
    /**
     * BookingsAdapter reads rows from this list by position, so it is only changed in place and on
     * the UI thread.
     */
    private final List<Bookings> bookings = new ArrayList<>();
    private BookingsAdapter adapter;

    public interface TicketsFragmentListener {
        void onTicketItemSelect(Bookings b);
    }

    public static TicketsFragment newInstance(boolean upcoming) {
        TicketsFragment fragment = new TicketsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_UPCOMING, upcoming);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mListener = (TicketsFragmentListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_list, container, false);
        adapter = new BookingsAdapter();
        view.setAdapter(adapter);
        // The list is loaded here rather than in onResume, so coming back to the tab does not
        // reload it.
        QueryBookings();
        return view;
    }

    void QueryBookings() {
        final boolean upcoming = getArguments().getBoolean(ARG_UPCOMING);
        Request request = new Request.Builder()
                .url(getString(R.string.APIUrl).concat("bookings/"))
                .header("Authorization", "Token ".concat(Constants.AuthToken))
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showNetworkError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any reply other than 200 shows the error toast and keeps the current list.
                if (response.code() != 200) {
                    showNetworkError();
                    return;
                }
                List<Bookings> all = new Gson().fromJson(response.body().string(),
                        new TypeToken<List<Bookings>>() {}.getType());
                // This is midnight at the start of the current day in the device's time zone, so a
                // departure later today counts as upcoming whatever the hour now.
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                final List<Bookings> shown = new ArrayList<>();
                for (Bookings b : all) {
                    // Only the first flight request's departure date decides. A departure today is
                    // not before midnight, so with upcoming=true it is kept (false != true), and
                    // with upcoming=false only departures before today are kept.
                    if (b.getFlightRequest().get(0).getDepartureDate().before(today.getTime()) != upcoming) {
                        shown.add(b);
                    }
                }
                // With no activity the update cannot be posted and is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bookings.clear();
                            bookings.addAll(shown);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Called from OkHttp's thread; the toast is shown on the UI thread and skipped when the
     * fragment has no activity.
     */
    private void showNetworkError() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Shows each booking in the price request row, with route, dates, booker and travellers; the
     * approval views of that row stay hidden.
     */
    class BookingsAdapter extends RecyclerView.Adapter<BookingsAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Uses the price request row layout for each booking.
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_pricerequest, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final Bookings booking = bookings.get(position);
            // As in the filter, only the first flight request of a booking is shown.
            FlightRequest flight = booking.getFlightRequest().get(0);
            // The pattern gives the weekday, day, short month and year in English, whatever the
            // device language.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy", Locale.US);
            holder.setText(R.id.txtFromAirport, flight.getFromAirport().getIATA());
            holder.setText(R.id.txtToAirport, flight.getToAirport().getIATA());
            holder.setText(R.id.txtFromCity, flight.getFromAirport().getCity());
            holder.setText(R.id.txtToCity, flight.getToAirport().getCity());
            holder.setText(R.id.txtDepartureDate, sdf.format(flight.getDepartureDate()));
            // A booking without a return date shows the one way label instead.
            holder.setText(R.id.txtReturnDate, flight.getReturnDate() != null
                    ? sdf.format(flight.getReturnDate()) : getString(R.string.one_way));
            holder.setText(R.id.txtBookedBy, booking.getBookedBy());
            StringBuilder travellers = new StringBuilder();
            for (PassengerDetails passenger : booking.getPassengerDetails()) {
                // Traveller names are joined by ", ", with no separator before the first name.
                travellers.append(travellers.length() > 0 ? ", " : "").append(passenger.getUserProfile().getFullName());
            }
            holder.setText(R.id.txtTravellers, travellers.toString());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read when the row is tapped; after onDetach it is null and
                    // the tap does nothing.
                    if (null != mListener) {
                        mListener.onTicketItemSelect(booking);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return bookings.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ViewHolder(View view) {
                super(view);
            }

            /**
             * The view is looked up on every call rather than kept in the holder.
             */
            void setText(int id, String text) {
                ((TextView) itemView.findViewById(id)).setText(text);
            }
        }
    }
}
