/*
 * Adapts UserProfile items for a Spinner, showing each user's full name. The closed view and the
 * dropdown entries both come from convertView, so they share the user_spinner_item layout and look
 * the same.
 */
package com.jalnodex.app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalnodex.app.R;
import com.jalnodex.app.serializers.UserProfile;

import java.util.List;

public class SpinnerUserAdapter extends ArrayAdapter<UserProfile> {

    LayoutInflater flater;

    public SpinnerUserAdapter(Activity activity, int resource, int textviewid, List<UserProfile> rows) {
        super(activity, resource, textviewid, rows);
        flater = activity.getLayoutInflater();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        return convertView(position, view, parent);
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        // Routing the dropdown through the same method keeps the list entries identical to the
        // selected view.
        return convertView(position, convertView, parent);
    }

    private View convertView(final int position, View convertView, ViewGroup parent) {
        UserProfile rowItem = getItem(position);

        // A passed-in view is reused and only relabelled, so every row uses this one layout.
        if (convertView == null)
            convertView = flater.inflate(R.layout.user_spinner_item, parent, false);

        ((TextView) convertView.findViewById(R.id.title)).setText(rowItem.getFullName());

        return convertView;
    }
}
