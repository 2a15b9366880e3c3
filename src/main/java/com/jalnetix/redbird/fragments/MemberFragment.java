package com.jalnetix.redbird.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.activities.GroupsActivity;
import com.jalnetix.redbird.listeners.OnFragmentInteractionListener;
import com.jalnetix.redbird.model.Group;
import com.jalnetix.redbird.model.Member;
import com.jalnetix.redbird.ui.MemberAdapter;

import java.util.ArrayList;

/**
 * A fragment representing the list of members of a group.
 */
public class MemberFragment extends Fragment {

    //The group this fragment represents
    private Group mGroup;

    RecyclerView mRecyclerView;
    MemberAdapter mMemberAdapter;

    // Members of this group
    private ArrayList<Member> mMemberList;

    // This allows to add a new member to the group
    FloatingActionButton mFAB;

    /**
     * The fragment's OnFragmentInteractionListener
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MemberFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_member_list, container, false);

        // Set the view
        Context context = view.getContext();
        TextView groupName = (TextView) view.findViewById(R.id.group_name);
        // setGroup must be called before the view is created; a recreated fragment gets its group
        // back from the saved state.
        if (mGroup == null) setGroup(new Gson().fromJson(savedInstanceState.getString("group"), Group.class));
        groupName.setText(mGroup.getGroupName());

        if (mMemberList == null) {
            mMemberList = new ArrayList<>();
        }

        // Kept only if already present; onResume builds a new adapter anyway.
        if (mMemberAdapter == null) {
            mMemberAdapter = new MemberAdapter(mMemberList, getActivity());
        }

        // Set the recycler view
        mRecyclerView = (RecyclerView) view.findViewById(R.id.memberList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));



        // Add listener to FAB
        mFAB = (FloatingActionButton) view.findViewById(R.id.add_member);
        mFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard before control passes to the host.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // The host opens this group for editing.
                mListener.OnInteractionListener(GroupsActivity.EDIT_GROUP, mGroup);
            }
        });
        return view;
    }

    /**
     * Expects a non-null group whose member list is non-null, since both are read below.
     */
    public void setGroup(Group group) {
        mGroup = group;
        if (mMemberList == null) {
            mMemberList = new ArrayList<>();
        }

        mMemberList = group.getMembers();

        System.out.println("***** set group " + group.getMembers().size());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("group", new Gson().toJson(mGroup));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set adapter and notify of the data set change
        mMemberAdapter = new MemberAdapter(mMemberList, getActivity());
        // Relies on mRecyclerView from onCreateView, which always runs before onResume.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mMemberAdapter);
        mMemberAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails immediately.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

}
