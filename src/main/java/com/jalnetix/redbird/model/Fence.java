package com.jalnetix.redbird.model;

/**
 * A fence: a named polygon, owned by a group (group id 0 for the user's own fences).
 */
public class Fence {

    private int mId;
    private String mName;
    private int mGroupId;
    private Coordinates[] mCoordinates;

    /** @return the backend id */
    public int getId() { return mId; }

    /** @param id the backend id */
    public void setId(int id) { mId = id; }

    /** @return the name */
    public String getName() { return mName; }

    /** @param name the name */
    public void setName(String name) { mName = name; }

    /** @return the owning group's id */
    public int getGroupId() { return mGroupId; }

    /** @param groupId the owning group's id */
    public void setGroupId(int groupId) { mGroupId = groupId; }

    /** @return the vertices */
    public Coordinates[] getCoordinates() { return mCoordinates; }

    /** @param coordinates the vertices */
    public void setCoordinates(Coordinates[] coordinates) { mCoordinates = coordinates; }
}
