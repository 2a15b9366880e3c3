package com.jalnetix.redbird.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.jalnetix.pinlock.PinCompatActivity;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.fragments.CreateGroupFragment;
import com.jalnetix.redbird.fragments.GroupFragment;
import com.jalnetix.redbird.fragments.MemberFragment;
import com.jalnetix.redbird.listeners.OnFragmentInteractionListener;
import com.jalnetix.redbird.model.Group;

/**
 * Hosts the group list, members and create/edit fragments in group_content and routes their
 * callbacks.
 */
public class GroupsActivity extends PinCompatActivity implements OnFragmentInteractionListener {

    private Toolbar toolbar;
    public FragmentManager fragmentManager;

    /**
     * Operation codes for OnInteractionListener; each value must stay distinct.
     */
    public static final int SHOW_GROUP = 0;
    public static final int CREATE_GROUP = 1;
    public static final int DELETE_GROUP = 2;
    public static final int EDIT_GROUP = 3;
    public static final int REMOVE_GROUP = 4;
    public static final int ADD_GROUP = 5;
    private static final String TAG_GROUPS = "GroupsFragment";
    private static final String TAG_MEMBERS = "MembersFragment";
    private static final String TAG_CREATE_GROUPS = "CreateGroupsFragment";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        fragmentManager = getSupportFragmentManager();
        // Not on the back stack, so the group list is always the bottom view. A recreated activity
        // gets its fragments and back stack back from the saved state.
        if (savedInstanceState == null)
            addFragment(new GroupFragment(), null, TAG_GROUPS, true); // adds default fragment
        setToolbar();
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_grey600_18dp);
        getSupportActionBar().setIcon(R.drawable.redbird_logo);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Adds a {@link Fragment} to this activity's layout.
     *
     * @param fragment  The fragment to be added.
     * @param bundle    Arguments to pass to the fragment
     * @param tag       Tag name to find the fragment
     * @param isDefault wheter it's the default view or not
     */
    private void addFragment(Fragment fragment, Bundle bundle, String tag, boolean isDefault) {
        if (bundle != null) {
            try {
                fragment.setArguments(bundle);
            } catch (Exception e) {
            }
        }

        if (isDefault) {
            fragmentManager.beginTransaction()
                    .replace(R.id.group_content, fragment, tag)
                    .commit();
        }
        else {
            fragmentManager.beginTransaction()
                    .add(R.id.group_content, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }

        // The callbacks below look fragments up by tag right after adding them, so the commit must
        // run immediately.
        fragmentManager.executePendingTransactions();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void OnClickGroupListener(Group group) {
        // When clicks on a group shows its members
        MemberFragment memberFragment = new MemberFragment();
        memberFragment.setGroup(group);
        // Pushed under TAG_MEMBERS so SHOW_GROUP and ADD_GROUP can find it again.
        addFragment(memberFragment, null, TAG_MEMBERS, false);

    }

    @Override
    public void OnInteractionListener(int operation, Object data) {
        // data is the group the operation applies to

        switch (operation) {
            case GroupsActivity.SHOW_GROUP:
                // Only valid while a members view is in the manager; otherwise the lookup returns
                // null.
                MemberFragment memberFragment = (MemberFragment) fragmentManager.findFragmentByTag(TAG_MEMBERS);
                memberFragment.setGroup((Group) data);
                // Pops the view on top of the members view, showing the updated group.
                onBackPressed();
                break;

            case GroupsActivity.ADD_GROUP:
                // Updates both the group list and the members view with the changed group
                GroupFragment groupFragment = (GroupFragment) fragmentManager.findFragmentByTag(TAG_GROUPS);
                // Needs the group list and a members view both present, as the lookups return null
                // otherwise.
                groupFragment.setGroupList((Group) data);

                ((MemberFragment) fragmentManager.findFragmentByTag(TAG_MEMBERS)).setGroup((Group) data);

                // Two pops assume the stack is members view plus the edit view above it, which
                // returns to the group list.
                onBackPressed();
                onBackPressed();
                break;

            case GroupsActivity.EDIT_GROUP:
                CreateGroupFragment editGroupFragment = new CreateGroupFragment();
                editGroupFragment.setGroup((Group) data);
                // Pushed with no tag, so this edit view cannot be found by tag and its back stack
                // entry has no name.
                addFragment(editGroupFragment, null, null, false);
                break;

            case GroupsActivity.CREATE_GROUP:
                // Pushed above the group list; OnAddedGroup pops exactly this one entry.
                addFragment(new CreateGroupFragment(), null, TAG_CREATE_GROUPS, false);
                break;

            // Codes not listed here are ignored.
            case GroupsActivity.DELETE_GROUP:
                ((GroupFragment) fragmentManager.findFragmentByTag(TAG_GROUPS)).deleteGroup((Group) data);
                break;

            case GroupsActivity.REMOVE_GROUP:
                ((GroupFragment) fragmentManager.findFragmentByTag(TAG_GROUPS)).removeGroup((Group) data);
        }
    }

    @Override
    public void OnAddedGroup(Group group) {
        // Adds the new group to the group list and goes back
        GroupFragment groupFragment = (GroupFragment) fragmentManager.findFragmentByTag(TAG_GROUPS);
        // The group list is the default fragment, so this lookup succeeds while the activity
        // exists.
        groupFragment.setGroupList(group);

        // Pops the create view and returns to the group list.
        onBackPressed();
    }
}
