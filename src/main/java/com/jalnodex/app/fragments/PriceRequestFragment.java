/*
 * Loads all price requests from pricerequest/ and keeps either those with an empty bookings list
 * or those with bookings, depending on the booked argument set by newInstance. The list is
 * reloaded in onResume and after a successful approval. Each load replaces the contents of the
 * list shared with the adapter, on the UI thread. ApproveAction is public and posts a shown
 * request's id to approverequest/. Network and server errors appear as a toast through runOnUi.
 */
package com.jalnodex.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnodex.app.R;
import com.jalnodex.app.adapters.MyPriceRequestRecyclerViewAdapter;
import com.jalnodex.app.serializers.PriceRequest;
import com.jalnodex.app.util.Constants;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The company's price requests from pricerequest/, either those not yet booked or the booked ones.
 * Taps on a row and on its approve button go to the activity's OnPriceRequestInteractionListener.
 */
public class PriceRequestFragment extends Fragment {

    /**
     * Bundle key for this list's filter: false for requests without bookings, true for booked
     * ones.
     */
    private static final String ARG_BOOKED = "booked";

    /**
     * This is the hosting activity, cast in onAttach, which throws ClassCastException if it does
     * not implement the interface; the field is null after onDetach.
     */
    private OnPriceRequestInteractionListener mListener;
    /**
     * The adapter reads from this same list, so it is only changed in place and on the UI thread.
     */
    private final List<PriceRequest> priceRequests = new ArrayList<>();
    private MyPriceRequestRecyclerViewAdapter adapter;

    public interface OnPriceRequestInteractionListener {
        void onPriceRequestSelected(PriceRequest p);

        void onApproveClicked(PriceRequest p);
    }

    /**
     * The flag goes through the arguments Bundle, so the fragment keeps its filter when the system
     * re-creates it.
     */
    public static PriceRequestFragment newInstance(boolean booked) {
        PriceRequestFragment fragment = new PriceRequestFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_BOOKED, booked);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mListener = (OnPriceRequestInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_list, container, false);
        // The adapter receives the listener as it is when the view is created.
        adapter = new MyPriceRequestRecyclerViewAdapter(priceRequests, mListener);
        view.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every return, so a request made or booked on another screen shows up.
        QueryPriceRequests();
    }

    void QueryPriceRequests() {
        // The flag is read before the call, so the callback filters with this fragment's setting.
        final boolean booked = getArguments().getBoolean(ARG_BOOKED);
        Request request = new Request.Builder()
                .url(getString(R.string.APIUrl).concat("pricerequest/"))
                .header("Authorization", "Token ".concat(Constants.AuthToken))
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showMessage(R.string.network_error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any status other than 200 counts as a network error and leaves the shown list
                // unchanged.
                if (response.code() != 200) {
                    showMessage(R.string.network_error);
                    return;
                }
                List<PriceRequest> all = new Gson().fromJson(response.body().string(),
                        new TypeToken<List<PriceRequest>>() {}.getType());
                final List<PriceRequest> shown = new ArrayList<>();
                for (PriceRequest p : all) {
                    // A request is kept when "has no bookings" differs from booked: booked=false
                    // keeps requests with empty bookings, and booked=true keeps those with at
                    // least one.
                    if (p.getBookings().isEmpty() != booked) {
                        shown.add(p);
                    }
                }
                // Filtering runs on OkHttp's thread; only the swap of the list contents runs on
                // the UI thread.
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        priceRequests.clear();
                        priceRequests.addAll(shown);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Approves a request that this list shows; a request from another list is left to that one.
     */
    public void ApproveAction(PriceRequest priceRequest) {
        // contains uses PriceRequest.equals; without an override that is identity, so only an
        // object this list actually holds goes on.
        if (!priceRequests.contains(priceRequest)) {
            return;
        }
        // The request is sent as a multipart form with the single field RequestID.
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("RequestID", String.valueOf(priceRequest.getRequestID()))
                .build();
        Request request = new Request.Builder()
                .url(getString(R.string.APIUrl).concat("approverequest/"))
                .header("Authorization", "Token ".concat(Constants.AuthToken))
                .post(formBody)
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showMessage(R.string.network_error);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The reply must be a JSON object with a boolean isSuccess. A false value, a
                    // missing field or a body that is not JSON all end in the same network error
                    // toast.
                    if (new JSONObject(response.body().string()).getBoolean("isSuccess")) {
                        // The reloaded list shows the request with its approver.
                        QueryPriceRequests();
                    } else {
                        showMessage(R.string.network_error);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(R.string.network_error);
                }
            }
        });
    }

    /**
     * Can be called from OkHttp's thread; the toast itself is shown on the UI thread.
     */
    private void showMessage(final int message) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * OkHttp answers off the main thread, possibly after the fragment has left its activity.
     */
    private void runOnUi(Runnable r) {
        // With no activity, the posted update or message is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(r);
        }
    }
}
