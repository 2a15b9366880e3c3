// Stand-in for Google Maps' SupportMapFragment: an empty view with a GoogleMap stand-in.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private GoogleMapOptions mOptions = new GoogleMapOptions();
    private GoogleMap mMap;

    /** Creates a map fragment with the options. */
    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        // The options are kept but never read, so the map type, compass and gesture settings
        // change nothing here, unlike Google Maps, where newInstance builds the map with them.
        fragment.mOptions = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty FrameLayout stands in for the real fragment's map view, so nothing is drawn.
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        for (OnMapReadyCallback callback : mPending) {
            post(callback);
        }
        mPending.clear();
    }

    /** Hands the map to the callback on the main thread, once this fragment has its view. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() == null) {
            mPending.add(callback);
        } else {
            post(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
