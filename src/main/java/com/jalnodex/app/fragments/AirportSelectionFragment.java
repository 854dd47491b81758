/*
 * Runs an airport search on every edit of the search box and lists the server's matches; a tapped
 * airport is passed to the hosting activity. onAttach takes the activity as the listener, and
 * onCreateView hands that listener and the airports list to the adapter. SearchAirports then
 * refills that same list from OkHttp's background thread by posting the change to the UI thread.
 */
package com.jalnodex.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnodex.app.R;
import com.jalnodex.app.adapters.MyAirportRecyclerViewAdapter;
import com.jalnodex.app.serializers.Airport;
import com.jalnodex.app.util.Constants;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Airport search dialog: what is typed is searched at airports/ and a tapped airport goes to the
 * activity's OnAirportListListener, which closes the dialog.
 */
public class AirportSelectionFragment extends DialogFragment {

    /**
     * This is the hosting activity; it is null after onDetach.
     */
    private OnAirportListListener mListener;
    /**
     * The adapter holds this same list object, so results are applied by clearing and refilling it
     * in place rather than by replacing the field.
     */
    private final List<Airport> airports = new ArrayList<>();
    private MyAirportRecyclerViewAdapter adapter;

    public interface OnAirportListListener {
        void onAirportSelection(Airport airport);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement OnAirportListListener makes this cast throw
        // ClassCastException.
        mListener = (OnAirportListListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_airport_selection, container, false);
        adapter = new MyAirportRecyclerViewAdapter(airports, mListener);
        ((RecyclerView) view.findViewById(R.id.list)).setAdapter(adapter);
        ((EditText) view.findViewById(R.id.txtSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change of the text, including one to empty, sends a new request, and the
                // responses replace the list in the order they arrive.
                SearchAirports(s.toString());
            }
        });
        return view;
    }

    void SearchAirports(final String search) {
        // addQueryParameter encodes the typed text, e.g. "new york" is sent as
        // airports/?search=new%20york.
        HttpUrl url = HttpUrl.get(getString(R.string.APIUrl).concat("airports/")).newBuilder()
                .addQueryParameter("search", search)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Token ".concat(Constants.AuthToken))
                .build();
        // A failure is only logged, and the list keeps its previous results.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read as a JSON array of Airport objects.
                final List<Airport> found = new Gson().fromJson(response.body().string(),
                        new TypeToken<List<Airport>>() {}.getType());
                // The callback can come after the fragment has left its activity; with no activity
                // there is nowhere to post the update, so it is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Changing the list only on the UI thread keeps it from changing while
                            // the adapter binds rows.
                            airports.clear();
                            airports.addAll(found);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }
}
