package com.jalnetix.redbird.model;

/**
 * One vertex of a fence.
 */
public class Coordinates {

    private double mLatitude;
    private double mLongitude;
    private int mFenceId;

    /** @return the latitude */
    public double getLatitude() { return mLatitude; }

    /** @param latitude the latitude */
    public void setLatitude(double latitude) { mLatitude = latitude; }

    /** @return the longitude */
    public double getLongitude() { return mLongitude; }

    /** @param longitude the longitude */
    public void setLongitude(double longitude) { mLongitude = longitude; }

    /** @return the id of the fence this vertex belongs to */
    public int getFenceId() { return mFenceId; }
}
