/*
 * Shows the company's users by full name, loaded from companyusers/ each time the fragment
 * resumes. An anonymous adapter created in onCreateView reads the users list directly.
 * QueryCompanyUsers parses a CompanyUsersResponse on OkHttp's thread and refills that list on the
 * UI thread. A tapped user goes to the host activity through the listener taken in onAttach.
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
import com.jalnodex.app.serializers.CompanyUsersResponse;
import com.jalnodex.app.serializers.UserProfile;
import com.jalnodex.app.util.Constants;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The Users section: the company's users from companyusers/ by full name. A tapped user goes to
 * the activity's OnUserFragmentInteractionListener.
 */
public class UsersFragment extends Fragment {

    /**
     * This is the hosting activity, cast in onAttach, which throws ClassCastException if it does
     * not implement the interface; it is null after onDetach.
     */
    private OnUserFragmentInteractionListener mListener;
    /**
     * The adapter reads rows from this list by position, so it is only changed in place and on the
     * UI thread.
     */
    private final List<UserProfile> users = new ArrayList<>();
    /**
     * Kept in a field so the response callback can notify it after refilling users.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    public interface OnUserFragmentInteractionListener {
        void onUserSelected(UserProfile u);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mListener = (OnUserFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_list, container, false);
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps each
                // user_spinner_item row.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.user_spinner_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final UserProfile user = users.get(position);
                ((TextView) holder.itemView.findViewById(R.id.title)).setText(user.getFullName());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read when the row is tapped; after onDetach it is null
                        // and the tap does nothing.
                        if (null != mListener) {
                            mListener.onUserSelected(user);
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return users.size();
            }
        };
        view.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        // Because the load starts here, users is empty the first time the view is shown, until the
        // response arrives.
        super.onResume();
        // Reloaded on every return, so a user just added shows up.
        QueryCompanyUsers();
    }

    void QueryCompanyUsers() {
        Request request = new Request.Builder()
                .url(getString(R.string.APIUrl).concat("companyusers/"))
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
                // The body is a JSON object that wraps the list, which is read through getUsers.
                final CompanyUsersResponse usersResponse = new Gson().fromJson(response.body().string(), CompanyUsersResponse.class);
                // With no activity the update cannot be posted and is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            users.clear();
                            users.addAll(usersResponse.getUsers());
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
}
