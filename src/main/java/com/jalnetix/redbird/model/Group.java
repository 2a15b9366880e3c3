package com.jalnetix.redbird.model;

import java.util.ArrayList;

/**
 * A group with its fences and members; both lists start empty.
 */
public class Group {

    private int mId;
    private String mGroupName;
    private int mAdminId;
    private ArrayList<Fence> mFences = new ArrayList<>();
    private ArrayList<Member> mMembers = new ArrayList<>();

    /** Creates an empty group. */
    public Group() {
    }

    /**
     * Copies a group; the lists are new lists holding the same elements.
     *
     * @param group the group to copy
     */
    public Group(Group group) {
        mId = group.mId;
        mGroupName = group.mGroupName;
        mAdminId = group.mAdminId;
        mFences = new ArrayList<>(group.mFences);
        mMembers = new ArrayList<>(group.mMembers);
    }

    /** @return the backend id */
    public int getId() { return mId; }

    /** @param id the backend id */
    public void setId(int id) { mId = id; }

    /** @return the name */
    public String getGroupName() { return mGroupName; }

    /** @param groupName the name */
    public void setGroupName(String groupName) { mGroupName = groupName; }

    /** @return the admin's user id */
    public int getAdminId() { return mAdminId; }

    /** @param adminId the admin's user id */
    public void setAdminId(int adminId) { mAdminId = adminId; }

    /** @return the fences */
    public ArrayList<Fence> getFences() { return mFences; }

    /** @param fences the fences */
    public void setFences(ArrayList<Fence> fences) { mFences = fences; }

    /** @return the members */
    public ArrayList<Member> getMembers() { return mMembers; }

    /** @param members the members */
    public void setMembers(ArrayList<Member> members) { mMembers = members; }
}
