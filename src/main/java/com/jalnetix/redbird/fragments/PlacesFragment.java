package com.jalnetix.redbird.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.activities.PlacesActivity;
import com.jalnetix.redbird.model.Places;
import com.jalnetix.redbird.ui.PlaceAdapter;

import java.util.ArrayList;

/**
 * Lists the places loaded from the host activity's database, with a message shown when there are
 * none.
 */
public class PlacesFragment extends Fragment
{
    private TextView noPlaces;

    private RecyclerView mRecyclerView;

    // Places
    private ArrayList<Places> mPlacesList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_places_list, container, false);

        // There are no places message
        noPlaces = (TextView) view.findViewById(R.id.no_places);

        // Initialise places recycler view
        mRecyclerView = (RecyclerView) view.findViewById(R.id.places_list);
        // Fixed size lets the list skip re-measuring itself when its contents change.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        if (mPlacesList == null)
        {
            mPlacesList = new ArrayList<Places>();
        }

        // Load places from local DB
        loadPlaces();

        return view;
    }


    /**
     * Load places from the local database.
     */
    private void loadPlaces()
    {

        // The host must be a PlacesActivity, otherwise the cast throws. The loaded list replaces
        // mPlacesList entirely.
        mPlacesList = ((PlacesActivity)getActivity()).dataBase.loadAllPlaces();

        updatePlaces();
    }


    /**
     * Allow adding places to the list
     * @param place The place to add
     */
    public void addPlace(Places place)
    {
        // Usable only after onCreateView, since updatePlaces needs the recycler view and message
        // view. Only the in-memory list changes here.
        mPlacesList.add(place);
        updatePlaces();
    }

    /**
     * Update the places list and notify data set change.
     */
    private void updatePlaces()
    {
        // A new adapter is built on every update, so it always wraps the current list.
        PlaceAdapter placeAdapter = new PlaceAdapter(mPlacesList, getActivity());
        mRecyclerView.setAdapter(placeAdapter);
        placeAdapter.notifyDataSetChanged();
        places();
    }

    // Show text when no places are in the place list
    private boolean places()
    {
        boolean hasPlaces = false;
        // The empty-state text is visible exactly when the list has no entries.
        if (mPlacesList.size() > 0)
        {
            noPlaces.setVisibility(View.GONE);
            hasPlaces = true;
        } else
        {
            noPlaces.setVisibility(View.VISIBLE);
        }
        return hasPlaces;
    }
}
