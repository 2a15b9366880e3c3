/*
 * Shows a Google map with the user's own position, drawn as a profile-picture marker with an
 * accuracy circle, plus either saved places or another person's shared location, and draws driving
 * routes to a chosen target. Location updates arrive through the SimpleLocationListener callback,
 * move the marker, and re-centre the camera while follow mode is on. Tapping a marker selects it
 * as destination; the route button or a shared location starts an asynchronous directions request
 * whose result is drawn as polylines and summarised in a route card. Much state lives in
 * MainActivity (place, location, database, preferences), and configureMap clears the map and
 * rebuilds it from that state. configureMap and centerMap do nothing until onMapReady sets mMap.
 */
package com.jalnetix.redbird.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.googledirection.DirectionCallback;
import com.akexorcist.googledirection.GoogleDirection;
import com.akexorcist.googledirection.constant.TransportMode;
import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Route;
import com.akexorcist.googledirection.util.DirectionConverter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.activities.MainActivity;
import com.jalnetix.redbird.location.SimpleLocationListener;
import com.jalnetix.redbird.location.SimpleLocationManager;
import com.jalnetix.redbird.model.Places;
import com.jalnetix.redbird.ui.ImageProfileManager;

import io.nlopez.smartlocation.SmartLocation;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as map callback, location listener, long-click listener and directions callback at once,
 * so every asynchronous result lands back on this fragment's fields.
 */
public class HomeFragment extends Fragment implements OnMapReadyCallback, SimpleLocationListener,
        GoogleMap.OnMapLongClickListener, DirectionCallback {

    /**
     * Request code handed to the Play services error dialog to identify its result.
     */
    private static final int GPS_ERRORDIALOG_REQUEST = 9001;
    /**
     * Zoom levels: 16 when no activity is known, 17 for car or bicycle and for manual centering,
     * 19 for any other detected activity.
     */
    private static final int ZOOM_DEFAULT = 16;
    private static final int ZOOM_CAR_BICYCLE = 17;
    private static final int ZOOM_FOOT_STILL = 19;
    //Marker
    private Marker mCurrentPosition;
    /**
     * Marker the user tapped and chose as route target; cleared by lostPlaceTarget.
     */
    private Marker mDestination;
    /**
     * Marker for the other person's location taken from MainActivity.location; when set it wins
     * over mDestination in centerMap.
     */
    private Marker other;
    /**
     * While true, every location update re-centres the camera; set through changeLocationFAB.
     */
    private boolean mFollowMarker;
    /**
     * Latest fix; markerReload reads its accuracy, so it must be assigned before that runs.
     */
    private Location mLocation;
    /**
     * Position the own marker and circle are drawn at; falls back to (0, 0) when no last location
     * exists, a value markerReload treats as not yet placed.
     */
    private LatLng coordinates;
    //GMap
    private GoogleMap mMap;

    /**
     * One entry per drawn route: distance text, bracketed duration text and the mode string.
     */
    private ArrayList<String[]> mPolylineInfo;
    /**
     * Route lines currently on the map, removed by clearPolyline before a new request.
     */
    private ArrayList<Polyline> mPolyline;

    /**
     * Shaded circle around the own marker whose radius shows fix accuracy in metres, or 0 when the
     * fix is precise.
     */
    private Circle mCircle;
    /**
     * Activity reported while no other location is shared; chooses the zoom in activityZoom once
     * the map has loaded.
     */
    private DetectedActivity mDetectedActivity;
    private FloatingActionButton mAskLocation;
    private FloatingActionButton mShareLocation;
    private FloatingActionButton mCenterLocation;
    private FloatingActionButton mSetRoute;
    private ProgressBar mProgressBar;
    private CardView mMarkerInfo;
    private CardView mRouteInfo;
    private RelativeLayout mRelativeLayout;
    /**
     * Assigned in onActivityCreated, so it is still null while onCreateView runs.
     */
    private Context mContext;
    /**
     * Built in LocationDialog during onActivityCreated, connected in onStart and disconnected in
     * onDestroyView; the lifecycle runs onActivityCreated first, so the client exists before
     * connect.
     */
    private GoogleApiClient googleApiClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        mMarkerInfo = (CardView) rootView.findViewById(R.id.marker_info);
        mRouteInfo = (CardView) rootView.findViewById(R.id.route_info);
        mRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.help);
        mShareLocation = (FloatingActionButton) rootView.findViewById(R.id.share_location);
        mAskLocation = (FloatingActionButton) rootView.findViewById(R.id.ask_location);
        mCenterLocation = (FloatingActionButton) rootView.findViewById(R.id.center_location);
        mCenterLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no location provider on, a fresh location request is made; otherwise, when
                // GPS is on, the car-mode switch is set to the opposite of the current follow
                // state. Either way the camera is centred afterwards.
                if (!SmartLocation.with(mContext).location().state().isAnyProviderAvailable()) {
                    SimpleLocationManager.requestLocation(mContext, HomeFragment.this);
                } else {
                    if (SmartLocation.with(mContext).location().state().isGpsAvailable()) {
                        ((MainActivity) getActivity()).mCarmodeSwitch.setChecked(!mFollowMarker);
                    }
                }
                centerMap(ZOOM_CAR_BICYCLE);
            }
        });
        mSetRoute = (FloatingActionButton) rootView.findViewById(R.id.set_route);
        mSetRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a marker has been selected; centerMap then fits user and
                // destination because mDestination is set, and the buttons switch back to share
                // and ask.
                if (mDestination != null) {
                    requestDirection(mDestination.getPosition());
                    centerMap(ZOOM_DEFAULT);
                    hideFAB();
                }
            }
        });
        // The help overlay shows until the user closes it once; while it shows, all floating
        // buttons are hidden. Closing reveals share, ask and center but leaves the route button
        // hidden until a marker is chosen, and stores the flag so later runs skip this block.
        if (!((MainActivity) getActivity()).mPreferences.getBoolean("HelpSendRequest", false)) {
            rootView.findViewById(R.id.button_x).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mShareLocation.show();
                    mAskLocation.show();
                    mCenterLocation.show();
                    mRelativeLayout.setVisibility(View.GONE);
                    ((MainActivity) getActivity()).mPreferences.edit().putBoolean("HelpSendRequest", true).apply();
                }
            });
            mShareLocation.hide();
            mSetRoute.hide();
            mAskLocation.hide();
            mCenterLocation.hide();
            mRelativeLayout.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * Public so other code can set follow mode; the flag is kept even before the button exists,
     * and the tint is applied only once it does: background colour while following, accent while
     * not.
     */
    public void changeLocationFAB(boolean activate) {
        mFollowMarker = activate;
        if (mCenterLocation != null) {
            mCenterLocation.setBackgroundTintList(mFollowMarker ? ColorStateList.valueOf(getColor(R.color.colorBackground)) :
                ColorStateList.valueOf(getColor(R.color.colorAccent)));
        }
    }

    /**
     * Uses the theme-aware getColor overload on API 23 and above and the older overload below it.
     */
    private int getColor(int idColor) {
        int color;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = getResources().getColor(idColor, getActivity().getTheme());
        } else {
            color = getResources().getColor(idColor);
        }
        return color;
    }

    /**
     * The route button and the share/ask buttons are kept in opposite states: hideFAB after a
     * route is requested or the marker card closes, showFAB when a marker card opens.
     */
    private void hideFAB() {
        mSetRoute.hide();
        mShareLocation.show();
        mAskLocation.show();
    }

    private void showFAB() {
        mSetRoute.show();
        mShareLocation.hide();
        mAskLocation.hide();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        mContext = getActivity();
        SupportMapFragment map = (SupportMapFragment) fm.findFragmentById(R.id.map);
        // Map setup and the first location request happen only when Play services report success;
        // the settings check in LocationDialog runs regardless.
        if (isGooglePlayServicesAvailable(getActivity())) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                    .compassEnabled(true)
                    .zoomGesturesEnabled(true)
                    .mapToolbarEnabled(false)
                    .rotateGesturesEnabled(true);
            // A new map fragment is made only when the child manager holds no map yet; a restored
            // one hands its map to this fragment too.
            if (map == null) {
                map = SupportMapFragment.newInstance(options);
                fm.beginTransaction().replace(R.id.map, map).commit();
            }
            // The map arrives asynchronously in onMapReady on this fragment.
            map.getMapAsync(this);
            // coordinates lives as long as the fragment instance, so a recreated view reuses it
            // and skips the last-location lookup and the new request.
            if (coordinates == null) {
                mLocation = SimpleLocationManager.retrieveLastLocation(mContext);
                if (mLocation != null) {
                    coordinates = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                } else {
                    // Fallback origin; markerReload moves the marker off (0, 0) even when the
                    // first real fix is imprecise.
                    coordinates = new LatLng(0, 0);
                }
                SimpleLocationManager.requestLocation(mContext, this);
            }
        }
        LocationDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Depends on onActivityCreated having built the client.
        googleApiClient.connect();
    }

    @Override
    public void onResume() {
        super.onResume();

        // While the "register" preference is false, MainActivity registers; once it is true, each
        // resume pushes a location update instead.
        if (!((MainActivity) getActivity()).getPreferences().getBoolean("register", false)) {
            ((MainActivity) getActivity()).register();
        } else {
            ((MainActivity) getActivity()).updateLocation();
        }

        // The background location service starts only when GPS is on.
        if (SmartLocation.with(getActivity()).location().state().isGpsAvailable()) {
            SimpleLocationManager.serviceLocation(getActivity(), this);
        }
        // Redraws markers on each resume so changes to MainActivity state, such as a shared
        // location or saved places, appear; does nothing before the map is ready.
        configureMap();
        // A place stored in MainActivity, for instance by tapping a marker, is zoomed to at level
        // 19.
        if (mMap != null && ((MainActivity) mContext).place != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(((MainActivity) mContext).place, 19));
        }
    }

    @Override
    public void onLocationUpdate(Location location) {
        // coordinates and mLocation must be updated before markerReload, which reads both.
        coordinates = new LatLng(location.getLatitude(), location.getLongitude());
        mLocation = location;
        markerReload();
        if (mFollowMarker) {
            centerMap(ZOOM_CAR_BICYCLE);
        }
    }

    @Override
    public void onActivityChange(DetectedActivity detectedActivity) {
        // The comparison is by reference, so a new but equal object still replaces the stored one.
        // Activity is recorded only while MainActivity has no shared location.
        if (detectedActivity != null && mDetectedActivity != detectedActivity) {
            if (((MainActivity) getActivity()).location == null) {
                mDetectedActivity = detectedActivity;
            }
        }
    }

    /**
     * Removes every map object, route lines included, and rebuilds: the own marker with a
     * zero-radius circle, then either the other person's marker plus a route to it, or all saved
     * places. Fill alpha 150 of 255 keeps the circle translucent grey.
     */
    private void configureMap() {
        if (mMap != null) {
            mMap.clear();
            mCurrentPosition = mMap.addMarker(new MarkerOptions().position(coordinates)
                    .icon(BitmapDescriptorFactory.fromBitmap(getProfileImageMarker())));
            mCircle = mMap.addCircle(new CircleOptions().center(coordinates)
                    .strokeColor(Color.TRANSPARENT)
                    .fillColor(Color.argb(150, 192, 192, 192))
                    .radius(0));
            boolean otherMarker = (((MainActivity) mContext).location != null);
            if (otherMarker) {
                LatLng other_coordinates = ((MainActivity) mContext).location;
                other = mMap.addMarker(new MarkerOptions().position(other_coordinates)
                        .title(getString(R.string.other_location_text))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
                // If the request throws, hideMapInfo clears the shared location before calling
                // configureMap again, so the second pass takes the saved-places branch rather than
                // repeating this one.
                try {
                    requestDirection(other.getPosition());
                } catch (Exception e) {
                    hideMapInfo();
                    Toast.makeText(mContext, getString(R.string.dgts__network_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                setMarkersPlaces();
            }
        }
    }

    /**
     * Each place's name becomes the title and its address the snippet, which showMarkerInfo
     * displays.
     */
    private void setMarkersPlaces() {
        ArrayList<Places> placesArrayList = ((MainActivity) getActivity()).mDataBase.loadAllPlaces();
        for (Places places : placesArrayList) {
            mMap.addMarker(new MarkerOptions().position(new LatLng(places.getLat(), places.getLng())).
                    title(places.getName()).
                    snippet(places.getAddress()).
                    icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
        }
    }

    /**
     * The zoom applies only when there is no target; with one, the camera fits both markers
     * instead. The other person's location takes precedence over a selected destination.
     */
    private void centerMap(int zoom) {
        if (mMap != null) {
            if (other != null) {
                buildBounds(other);
            } else if (mDestination != null) {
                buildBounds(mDestination);
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinates, zoom));
            }
        }
    }

    /**
     * Fits the current-position marker placed by configureMap and the given marker, with 66 pixels
     * of padding around the bounds.
     */
    private void buildBounds(Marker marker) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(mCurrentPosition.getPosition());
        builder.include(marker.getPosition());
        LatLngBounds bounds = builder.build();
        int padding = 66;
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }

    /**
     * Returns true only for SUCCESS. A user-resolvable error shows Play's error dialog, any other
     * code shows a toast, and an exception is printed; all three return false.
     */
    public static boolean isGooglePlayServicesAvailable(Activity context) {
        boolean play = false;
        try {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int resultCode = availability.isGooglePlayServicesAvailable(context);
            if (resultCode == ConnectionResult.SUCCESS) {
                play = true;
            } else if (availability.isUserResolvableError(resultCode)) {
                Dialog dialog = availability.getErrorDialog(context, resultCode, GPS_ERRORDIALOG_REQUEST);
                dialog.show();
            } else {
                Toast.makeText(context, context.getString(R.string.setup_google_error_text), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return play;
    }

    /**
     * Draws a circular profile photo over the marker template, inset by 3 dp per side: density 2.0
     * gives padding 6, so a 100-pixel-wide template gets bounds (6, 6, 94, 94). Both axes use the
     * width, so the photo area is square. The bundled avatar is used when no profile file exists.
     */
    private Bitmap getProfileImageMarker() {
        Bitmap templateMarker = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.marker);
        Bitmap marker = Bitmap.createBitmap(templateMarker.getWidth(), templateMarker.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(marker);
        int size = templateMarker.getWidth();
        float dips = 3.0f;
        float scale = getContext().getResources().getDisplayMetrics().density;
        int padding = Math.round(dips * scale);
        RoundedBitmapDrawable profileBitmap;
        File profilePicture = ImageProfileManager.getImageProfilePath(mContext);
        if (profilePicture.exists()) {
            profileBitmap = RoundedBitmapDrawableFactory.create(getResources(), BitmapFactory.decodeFile(profilePicture.getAbsolutePath()));
        } else {
            profileBitmap = RoundedBitmapDrawableFactory.create(getResources(),
                    BitmapFactory.decodeResource(mContext.getResources(), R.drawable.avatar_hombre));
        }
        profileBitmap.setTargetDensity(canvas);
        profileBitmap.setCircular(true);
        profileBitmap.setAntiAlias(true);
        profileBitmap.setBounds(padding, padding, size - padding, size - padding);
        // The template is drawn first so the photo lands on top of it.
        canvas.drawBitmap(templateMarker, new Matrix(), null);
        profileBitmap.draw(canvas);
        return marker;
    }

    /**
     * Builds the client used across the lifecycle and checks whether device settings satisfy a
     * high-accuracy request with a 30 s interval and 5 s fastest interval. Only
     * RESOLUTION_REQUIRED is acted on, by starting the system resolution with request code 1000;
     * other statuses and resolution errors are dropped.
     */
    private void LocationDialog() {
        googleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .build();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(getActivity(), 1000);
                        } catch (Exception ignored) {
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onStop() {
        // In car mode tracking keeps running after the fragment stops; otherwise location and
        // activity updates are stopped, but only when GPS is on.
        if (!((MainActivity) getActivity()).isCarModeState()) {
            if (SmartLocation.with(mContext).location().state().isGpsAvailable()) {
                SmartLocation.with(mContext).location().stop();
                SmartLocation.with(mContext).activity().stop();
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        googleApiClient.disconnect();
    }

    /**
     * Accuracy is in metres. Above 50 the fix counts as rough: the marker and circle centre stay
     * put unless still at (0, 0), and the circle grows to the accuracy, so 80 gives an 80 m
     * circle. At 50 or below the circle shrinks to 0 and the marker moves. Skipped until
     * configureMap has placed the marker.
     */
    private void markerReload() {
        if (mCurrentPosition != null && mContext != null) {
            // Marcador flotante
            if (mLocation.getAccuracy() > 50) {
                if (mCurrentPosition.getPosition().latitude == 0 && mCurrentPosition.getPosition().longitude == 0) {
                    mCurrentPosition.setPosition(coordinates);
                    mCircle.setCenter(coordinates);
                }
                mCircle.setRadius(mLocation.getAccuracy());
            } else {
                mCurrentPosition.hideInfoWindow();
                mCircle.setRadius(0);
                mCurrentPosition.setPosition(coordinates);
            }
        }
    }

    /**
     * Picks zoom from the activity type: 17 for bicycle or vehicle, 19 for any other type, 16 when
     * none is known.
     */
    private void activityZoom(DetectedActivity activityType) {
        if (activityType != null) {
            int activity = activityType.getType();
            if (activity == DetectedActivity.ON_BICYCLE || activity == DetectedActivity.IN_VEHICLE) {
                centerMap(ZOOM_CAR_BICYCLE);
            } else {
                centerMap(ZOOM_FOOT_STILL);
            }
        } else {
            centerMap(ZOOM_DEFAULT);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMapLongClickListener(this);
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (!marker.equals(mCurrentPosition)) {
                    showMarkerInfo(marker);
                }
                return true;
            }
        });
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                hideMapInfo();
            }
        });
        configureMap();
        // Once tiles have loaded, the MainActivity flag is reset and the camera zooms by detected
        // activity.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                ((MainActivity) mContext).shouldShowLocation = false;
                activityZoom(mDetectedActivity);
            }
        });
    }

    @Override
    public void onMapLongClick(final LatLng latLng) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_places, null);
        final EditText edt = (EditText) v.findViewById(R.id.info_added);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setView(v).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(latLng.latitude, latLng.longitude))
                        .title(edt.getText().toString())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
                Places placesDB = new Places();
                placesDB.setAddress(" ");
                placesDB.setLat(latLng.latitude);
                placesDB.setLng(latLng.longitude);
                placesDB.setName(edt.getText().toString());
                placesDB.setPlaceId("my_place");
                ((MainActivity) getActivity()).mDataBase.storePlace(placesDB);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Closes whichever card is visible, marker card first, restoring share and ask buttons only in
     * that case; then drops all targets and redraws the map, which also removes any route lines.
     */
    public void hideMapInfo() {
        if (isShown(mMarkerInfo.getVisibility())) {
            mMarkerInfo.setVisibility(View.GONE);
            hideFAB();
        } else if (isShown(mRouteInfo.getVisibility())) {
            mRouteInfo.setVisibility(View.GONE);
        }
        lostPlaceTarget();
        configureMap();
    }

    /**
     * Ignored while the route card shows, so a displayed route keeps its target. Otherwise the
     * tapped marker becomes destination and its position goes to MainActivity.place, which
     * onResume zooms back to.
     */
    private void showMarkerInfo(Marker marker) {
        if (!isShown(mRouteInfo.getVisibility())) {
            mDestination = marker;
            ((MainActivity) getActivity()).place = mDestination.getPosition();
            View rootView = getView();
            if (rootView != null && mMarkerInfo != null) {
                ((TextView) rootView.findViewById(R.id.marker_name)).setText(mDestination.getTitle());
                ((TextView) rootView.findViewById(R.id.marker_address)).setText(mDestination.getSnippet());
                mMarkerInfo.setVisibility(View.VISIBLE);
                showFAB();
            }
        }
    }

    private static boolean isShown(int visibility) {
        return visibility == View.VISIBLE;
    }

    /**
     * Clears the fragment's targets and MainActivity's shared location and place, so configureMap
     * next draws saved places and centerMap falls back to plain zoom.
     */
    private void lostPlaceTarget() {
        ((MainActivity) getActivity()).location = null;
        ((MainActivity) getActivity()).place = null;
        mDestination = null;
        other = null;
    }

    /**
     * The origin is the own marker's position, not coordinates, so a rough fix that markerReload
     * left unmoved is not the start. Driving mode, no alternatives; the answer arrives in
     * onDirectionSuccess or onDirectionFailure.
     */
    private void requestDirection(LatLng to) {
        clearPolyline();
        showRouteInfo();
        GoogleDirection.withServerKey(getString(R.string.google_maps_key))
                .from(mCurrentPosition.getPosition())
                .to(to)
                .alternativeRoute(false)
                .transportMode(TransportMode.DRIVING)
                .execute(this);
    }

    /**
     * Removes each line from the map, then drops both lists so the next success builds fresh ones.
     */
    private void clearPolyline() {
        if (mPolyline != null) {
            int size = mPolyline.size();
            for (int i = 0; i < size; i++) {
                mPolyline.get(i).remove();
            }
        }
        mPolyline = null;
        mPolylineInfo = null;
    }

    /**
     * changeRouteInfo hides the progress bar, so it reappears only when the card was hidden
     * before; a repeat request on a visible card shows the loading text without it. The marker
     * card becomes INVISIBLE and keeps its space.
     */
    private void showRouteInfo() {
        changeRouteInfo(getString(R.string.loading_route), "", "");
        if (!isShown(mRouteInfo.getVisibility())) {
            mProgressBar.setVisibility(View.VISIBLE);
            mRouteInfo.setVisibility(View.VISIBLE);
            mMarkerInfo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Writes the three texts and ends the loading state; skipped once the view is gone.
     */
    private void changeRouteInfo(String distance, String time_estimate, String route_description) {
        View rootView = getView();
        if (rootView != null) {
            ((TextView) rootView.findViewById(R.id.distance)).setText(distance);
            ((TextView) rootView.findViewById(R.id.time_stimate)).setText(time_estimate);
            ((TextView) rootView.findViewById(R.id.route_description)).setText(route_description);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The first route is drawn blue and any later one grey.
     */
    private static int colorIndex(int i) {
        return i == 0 ? 0 : 1;
    }

    @Override
    public void onDirectionSuccess(Direction direction, String rawBody) {
        if (direction.isOK()) {
            int[] colors = {Color.BLUE, Color.GRAY};
            Route route;
            Leg leg;
            ArrayList<LatLng> directionPositionList;
            int size = direction.getRouteList().size();
            mPolyline = new ArrayList<>();
            mPolylineInfo = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                route = direction.getRouteList().get(i);
                leg = route.getLegList().get(0);
                directionPositionList = new ArrayList<>(leg.getDirectionPoint());
                mPolyline.add(mMap.addPolyline(
                        DirectionConverter.createPolyline(getActivity(), directionPositionList,
                                5, colors[colorIndex(i)])
                                .clickable(true)));
                mPolylineInfo.add(new String[]{leg.getDistance().getText(),
                                             "(" + leg.getDuration().getText() + ")", "driving"});
            }
            changeRouteInfo(mPolylineInfo.get(0)[0], mPolylineInfo.get(0)[1],
                    getString(R.string.transport_driving));
        } else if (direction.getStatus().equals("OVER_QUERY_LIMIT")) {
            new AlertDialog.Builder(getActivity()).setMessage("The quota is exceeded").create().show();
        }
    }

    @Override
    public void onDirectionFailure(Throwable t) {
        changeRouteInfo(getString(R.string.route_failed), "", "");
    }
}
