/*
 * Shows the fence screen. On creation it loads the layout, puts a FenceFragment in the
 * fence_content container as the base view, and sets the toolbar up as an action bar with a back
 * arrow and a logo instead of a title. Fragments are placed by addFragment, which either replaces
 * the container's content or stacks a fragment on top with a back-stack entry. The toolbar's back
 * arrow pops that stack through onBackPressed.
 */
package com.jalnetix.redbird.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.fragments.FenceFragment;
import com.jalnetix.redbird.model.Fence;

import java.util.ArrayList;

public class FencesActivity extends AppCompatActivity {

    private Toolbar toolbar;
    public FragmentManager fragmentManager;

    private SharedPreferences preferences;
    private static final String TAG_FENCES = "FencesFragment";
    private static final String TAG_MEMBERS = "MembersFragment";
    private static final String TAG_CREATE_GROUPS = "CreateGroupsFragment";
    public ArrayList<Fence> mFenceList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fences);

        preferences = getSharedPreferences("R32dsg#$%^&($#QERTF@$%", MODE_PRIVATE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // fragmentManager has to be set before addFragment runs, because addFragment uses it
        // directly.
        fragmentManager = getSupportFragmentManager();
        addFragment(new FenceFragment(), null, TAG_FENCES, true); // adds default fragment


        setToolbar();
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        // Clicks on this arrow reach onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_18dp);
        setIcon();
    }


    private void setIcon() {
        getSupportActionBar().setTitle("");
        getSupportActionBar().setIcon(R.drawable.redbird_logo);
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

        // Arguments are set only when a bundle is given. Any exception from setArguments is
        // swallowed, so the fragment is still added without them.
        if (bundle != null) {
            try {
                fragment.setArguments(bundle);
            } catch (Exception e) {
            }
        }

        // The default view replaces the container's content and stays off the back stack, so
        // pressing back from it leaves the activity. Other fragments go on top under their tag, so
        // pressing back removes them one by one.
        if (isDefault) {
            fragmentManager.beginTransaction()
                    .replace(R.id.fence_content, fragment, tag)
                    .commit();
        } else {
            fragmentManager.beginTransaction()
                    .add(R.id.fence_content, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }

        // Runs the commit at once, so the fragment can be found by its tag as soon as this method
        // returns.
        fragmentManager.executePendingTransactions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar arrow acts like the system back key: it pops one stacked fragment, or
            // finishes the activity when none are left.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
