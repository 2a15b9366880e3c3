// Stand-in for Google Maps' Marker: a point on the map with a title, snippet and image.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final BitmapDescriptor mIcon;

    /** Creates the marker from its options. */
    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
    }

    /** Returns where the marker is. */
    public LatLng getPosition() {
        return mPosition;
    }

    /** Moves the marker. */
    public void setPosition(LatLng position) {
        mPosition = position;
    }

    /** Returns the title. */
    public String getTitle() {
        return mTitle;
    }

    /** Returns the snippet. */
    public String getSnippet() {
        return mSnippet;
    }

    /** Returns the image. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    /** Nothing is drawn, so there is no info window to close. */
    public void hideInfoWindow() {
    }
}
