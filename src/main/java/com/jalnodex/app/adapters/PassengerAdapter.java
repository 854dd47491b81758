/*
 * Shows passengers in a list, each row with the full name, ticket class and a delete button.
 * Delete taps go to an optional OnItemClickListener with the passenger and its position. The
 * adapter itself does not remove the row.
 */
package com.jalnodex.app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalnodex.app.R;
import com.jalnodex.app.serializers.PassengerDetails;

import java.util.List;

public class PassengerAdapter extends ArrayAdapter<PassengerDetails> {

    LayoutInflater flater;
    /**
     * Null when the adapter is built with the three-argument constructor; delete taps are then
     * ignored.
     */
    OnItemClickListener listener;

    public interface OnItemClickListener {
        /**
         * Receives the row's passenger and its position, so the caller can remove the passenger
         * and refresh the list.
         */
        void onDeleteItem(PassengerDetails passenger, int position);
    }

    public PassengerAdapter(Activity activity, int resource, List<PassengerDetails> rows) {
        super(activity, resource, rows);
        flater = activity.getLayoutInflater();
    }

    public PassengerAdapter(Activity activity,
                            int resource, List<PassengerDetails> rows, OnItemClickListener listener) {
        super(activity, resource, rows);
        flater = activity.getLayoutInflater();
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        return convertView(position, view, parent);
    }

    private View convertView(final int position, View convertView, ViewGroup parent) {
        final PassengerDetails rowItem = getItem(position);

        // A recycled row is reused when one is passed in; only a row's first use inflates the
        // layout.
        if (convertView == null) {
            convertView = flater.inflate(R.layout.passenger_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.txtFullName))
                .setText(rowItem.getUserProfile().getFullName());
        ((TextView) convertView.findViewById(R.id.txtTicketClass))
                .setText(rowItem.getTicketClass());
        // Reset on every call, so a recycled row reports its current passenger and position rather
        // than an earlier one's.
        convertView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDeleteItem(rowItem, position);
                }
            }
        });

        return convertView;
    }
}
