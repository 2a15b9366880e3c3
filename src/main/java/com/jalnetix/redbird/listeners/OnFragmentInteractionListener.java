package com.jalnetix.redbird.listeners;

import com.jalnetix.redbird.model.Group;

/**
 * Callbacks from the group screens to their host activity.
 */
public interface OnFragmentInteractionListener {

    /**
     * A group was tapped.
     *
     * @param group the group
     */
    void OnClickGroupListener(Group group);

    /**
     * A group operation was requested.
     *
     * @param operation the operation code (see GroupsActivity)
     * @param data      the group it applies to, or other data
     */
    void OnInteractionListener(int operation, Object data);

    /**
     * A group was created.
     *
     * @param group the new group
     */
    void OnAddedGroup(Group group);
}
