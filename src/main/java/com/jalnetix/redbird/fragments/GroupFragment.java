/*
 * Lists the user's groups, loading them from the server by the email stored under user_email, and
 * lets the host activity open group creation. onCreateView builds the view on an empty or kept
 * list and starts the load. When the load succeeds, mGroupList is replaced and a new adapter is
 * set. setGroupList, deleteGroup and removeGroup change the same list and refresh the adapter and
 * the empty hint through groups(), so they rely on onCreateView having run first. Every network
 * callback checks isAdded before touching the view.
 */
package com.jalnetix.redbird.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.activities.GroupsActivity;
import com.jalnetix.redbird.listeners.OnFragmentInteractionListener;
import com.jalnetix.redbird.model.Group;
import com.jalnetix.redbird.tasks.ParseJson;
import com.jalnetix.redbird.tasks.RequestBaseHttp;
import com.jalnetix.redbird.ui.GroupAdapter;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

/**
 * Groups list fragment
 */
public class GroupFragment extends Fragment {

    /**
     * Shared by every method here; a successful load replaces it with the parsed list rather than
     * filling the existing one.
     */
    private ArrayList<Group> mGroupList;
    RecyclerView mRecyclerView;
    GroupAdapter groupAdapter;
    TextView noGroups;
    View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws ClassCastException if the host activity does not implement the listener; kept
        // final so the click handler below can use it.
        final OnFragmentInteractionListener listener = (OnFragmentInteractionListener) getActivity();
        mView = inflater.inflate(R.layout.fragment_group_list, container, false);

        noGroups = (TextView) mView.findViewById(R.id.no_groups);
        Context context = mView.getContext();


        // The request is asynchronous, so the steps below run on the current list first and the
        // response updates the view later.
        loadGroupList();

        // Null only on first creation; a fragment instance whose view is recreated keeps its
        // earlier list and adapter.
        if (mGroupList == null)
            mGroupList = new ArrayList<>();

        if(groupAdapter == null)
           groupAdapter = new GroupAdapter(mGroupList, (OnFragmentInteractionListener) getActivity());

        mRecyclerView = (RecyclerView) mView.findViewById(R.id.group_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(groupAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        mView.findViewById(R.id.new_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.OnInteractionListener(GroupsActivity.CREATE_GROUP, false);
            }
        });

        return mView;
    }

    private void loadGroupList() {

        final SharedPreferences settings = getActivity().getSharedPreferences("R32dsg#$%^&($#QERTF@$%", Context.MODE_PRIVATE);
        String email = settings.getString("user_email", null);

        RequestParams params = new RequestParams("email", email);

        final ProgressDialog progress = new ProgressDialog(getActivity());

        RequestBaseHttp.get("/getFences", params, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                progressDialog(progress,getString(R.string.forgot_passcode_wait_dialog));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // The user may have left the screen before the answer came.
                if (!isAdded()) return;
                mGroupList = ParseJson.sGroups(response,getActivity());

                // The adapter is swapped only when the response has groups; otherwise groups() has
                // already shown the hint and the adapter already set stays.
                if(groups()){
                    // A new adapter is built because mGroupList now refers to the list returned by
                    // parsing, not the one the earlier adapter was given.
                    groupAdapter = new GroupAdapter(mGroupList, (OnFragmentInteractionListener) getActivity());
                    mRecyclerView.setAdapter(groupAdapter);
                    groupAdapter.notifyDataSetChanged();
                }

                progress.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                if (!isAdded()) return;
                progress.dismiss();
                // mView is the root inflated in onCreateView and serves as the Snackbar anchor.
                Snackbar.make(mView, getString(R.string.cant_load_groups), Snackbar.LENGTH_LONG).show();
            }
        });


    }

    public void setGroupList(Group group) {
        // Needs onCreateView to have run, since mGroupList and mRecyclerView are set there; there
        // is no duplicate check, so adding the same group twice lists it twice.
        mGroupList.add(group);
        groupAdapter = new GroupAdapter(mGroupList, (OnFragmentInteractionListener) getActivity());
        mRecyclerView.setAdapter(groupAdapter);
        groupAdapter.notifyDataSetChanged();
        // The return value is ignored; the call only hides the empty hint now that the list has an
        // entry.
        groups();
    }

    public void deleteGroup(final Group group){

        // The group is captured so the success handler can remove it locally without reloading the
        // whole list.
        RequestParams params = new RequestParams("id", group.getId());
        final ProgressDialog progress = new ProgressDialog(getActivity());

        RequestBaseHttp.get("/deleteGroup", params, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                progressDialog(progress,getString(R.string.forgot_passcode_wait_dialog));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // The user may have left the screen before the answer came.
                if (!isAdded()) return;
                // The local list changes only after the server reports success, so a failed
                // request leaves the group shown.
                removeGroup(group);
                progress.dismiss();
                Snackbar.make(mView, getString(R.string.group_deleted), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                if (!isAdded()) return;
                progress.dismiss();
                Snackbar.make(mView, getString(R.string.group_cant_deleted), Snackbar.LENGTH_LONG).show();
            }
        });

    }

    private void progressDialog(ProgressDialog progress, CharSequence dialogString) {
        progress.setMessage(dialogString);
        progress.setIndeterminate(false);
        // Cancelling only closes the dialog; the request keeps running and its callback still
        // calls dismiss.
        progress.setCancelable(true);
        progress.show();
    }

    public void removeGroup(Group group) {
        // By id, as a members view restored after the screen was recreated holds a copy.
        for (int i = mGroupList.size() - 1; i >= 0; i--) {
            // Walking backward means a removal never shifts an index not yet visited, so every
            // entry with a matching id is removed.
            if (mGroupList.get(i).getId() == group.getId()) mGroupList.remove(i);
        }
        groupAdapter.notifyDataSetChanged();
        // Shows the hint again once the last group is gone.
        groups();
    }

    /**
     * Shows the "no groups" hint when the list is empty; returns whether there are groups.
     */
    private boolean groups() {

        boolean hasGroups = false;

        if (mGroupList.size() > 0){
            noGroups.setVisibility(View.GONE);
            hasGroups = true;
        }else{
            noGroups.setVisibility(View.VISIBLE);
            // Lets links in the hint text respond to taps.
            noGroups.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return hasGroups;
    }
}
