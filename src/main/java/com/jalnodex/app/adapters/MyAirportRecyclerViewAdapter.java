/*
 * Binds a list of Airport objects to RecyclerView rows showing the IATA code, airport name and
 * city. A tapped row reports its airport to the listener given at construction. The list is kept
 * by reference, so the caller must notify the adapter after changing it.
 */
package com.jalnodex.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnodex.app.R;
import com.jalnodex.app.fragments.AirportSelectionFragment;
import com.jalnodex.app.serializers.Airport;

import java.util.List;

public class MyAirportRecyclerViewAdapter extends RecyclerView.Adapter<MyAirportRecyclerViewAdapter.ViewHolder> {

    private final List<Airport> mValues;
    /**
     * May be null; row taps are then ignored.
     */
    private final AirportSelectionFragment.OnAirportListListener mListener;

    public MyAirportRecyclerViewAdapter(List<Airport> items, AirportSelectionFragment.OnAirportListListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_airport, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder remembers its airport, so the click listener reports the row's current item
        // even after the view is recycled.
        holder.mItem = mValues.get(position);
        holder.txtIATA.setText(mValues.get(position).getIATA());
        holder.txtAirportName.setText(mValues.get(position).getAirportName());
        holder.txtCity.setText(mValues.get(position).getCity());
        // The listener is replaced on every bind and reads holder.mItem at click time rather than
        // capturing the position.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onAirportSelection(holder.mItem);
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
        public final TextView txtIATA;
        public final TextView txtAirportName;
        public final TextView txtCity;
        public Airport mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            txtIATA = view.findViewById(R.id.txtIATA);
            txtAirportName = view.findViewById(R.id.txtAirportName);
            txtCity = view.findViewById(R.id.txtCity);
        }

        @Override
        public String toString() {
            // Adds the shown airport name to the default description, which helps when the holder
            // is logged.
            return super.toString() + " '" + txtAirportName.getText() + "'";
        }
    }
}
