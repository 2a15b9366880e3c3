/*
 * Shows the fences stored in the app's database as a list. Each view creation reloads the list,
 * builds a new adapter on it and sets the action bar title. When the list is empty, a hint with
 * tappable links appears instead.
 */
package com.jalnetix.redbird.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.model.DataBase;
import com.jalnetix.redbird.model.Fence;
import com.jalnetix.redbird.ui.FenceAdapter;

import java.util.ArrayList;

/**
 * Lists fences loaded from the app's database, with a hint when there are none. The info
 * dialog opens on every view creation.
 */
public class FenceFragment extends Fragment {

    RecyclerView mRecyclerView;
    FenceAdapter mFenceAdapter;
    /**
     * Replaced by the database result on each loadFencesList call.
     */
    private ArrayList<Fence> mFencesList;
    TextView noFences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_fence_list, container, false);

        noFences = (TextView) view.findViewById(R.id.no_fences);
        view.findViewById(R.id.add_fence).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // Only a first view finds these null, and loadFencesList replaces both right after.
        if (mFencesList == null) mFencesList = new ArrayList<>();
        if (mFenceAdapter == null) {
            mFenceAdapter = new FenceAdapter(mFencesList);
        }

        mRecyclerView = (RecyclerView) view.findViewById(R.id.fence_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mFenceAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // Must run after the RecyclerView is found, since loadFencesList sets the new adapter on
        // it.
        loadFencesList();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.main_menu_item_zones);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(null);

        return view;
    }

    private void loadFencesList(){
        // The list is replaced by the database result, and the adapter is rebuilt on it even when
        // it is empty, so no adapter from an earlier view keeps showing an old list.
        mFencesList = new DataBase(getActivity()).loadAllFences();
        fences();
        mFenceAdapter = new FenceAdapter(mFencesList);
        mRecyclerView.setAdapter(mFenceAdapter);
        mFenceAdapter.notifyDataSetChanged();
        safelyZonesDialog();
    }

    /**
     * Shows the hint only for an empty list and returns whether any fence exists.
     */
    private boolean fences() {
        boolean fences=false;
        if(mFencesList.size() > 0){
            noFences.setVisibility(View.GONE);
            fences=true;
        } else {
            noFences.setVisibility(View.VISIBLE);
            // Makes links inside the hint text respond to taps.
            noFences.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return fences;
    }

    private void safelyZonesDialog() {
        // The only button just dismisses the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_menu_item_zones).setMessage(R.string.safely_zones_dialog).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }
}
