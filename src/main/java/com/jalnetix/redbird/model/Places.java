package com.jalnetix.redbird.model;

import com.google.android.gms.location.places.Place;

/**
 * A saved place: the picker's id, name, address and position, plus the local row id.
 */
public class Places {

    private int mId;
    private String mPlaceId;
    private String mName;
    private String mAddress;
    private double mLat;
    private double mLng;

    /** Creates an empty place. */
    public Places() {
    }

    /**
     * Creates a place from the one chosen in the place picker.
     *
     * @param place the picked place
     */
    public Places(Place place) {
        mPlaceId = place.getId();
        mName = place.getName().toString();
        mAddress = place.getAddress().toString();
        mLat = place.getLatLng().latitude;
        mLng = place.getLatLng().longitude;
    }

    /** @return the local database id */
    public int getId() { return mId; }

    /** @param id the local database id */
    public void setId(int id) { mId = id; }

    /** @return the picker's place id */
    public String getPlaceId() { return mPlaceId; }

    /** @param placeId the picker's place id */
    public void setPlaceId(String placeId) { mPlaceId = placeId; }

    /** @return the name */
    public String getName() { return mName; }

    /** @param name the name */
    public void setName(String name) { mName = name; }

    /** @return the address */
    public String getAddress() { return mAddress; }

    /** @param address the address */
    public void setAddress(String address) { mAddress = address; }

    /** @return the latitude */
    public double getLat() { return mLat; }

    /** @param lat the latitude */
    public void setLat(double lat) { mLat = lat; }

    /** @return the longitude */
    public double getLng() { return mLng; }

    /** @param lng the longitude */
    public void setLng(double lng) { mLng = lng; }
}
