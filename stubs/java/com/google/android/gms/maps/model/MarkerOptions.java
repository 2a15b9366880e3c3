// Stand-in for Google Maps' MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;

    /** Sets where the marker is. */
    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    /** Sets the title. */
    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    /** Sets the text under the title. */
    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    /** Sets the image. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    /** Returns the position. */
    public LatLng getPosition() {
        return mPosition;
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
}
