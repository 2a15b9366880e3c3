/*
 * Lets the user pick places with the Play Services place picker, keeps each picked place in the
 * local DataBase and in the PlacesFragment list, and hands one chosen place's coordinates back to
 * the activity that started this one. onCreate opens the database and installs the fragment under
 * a fixed tag. onActivityResult stores each picked place and then finds that fragment by the same
 * tag to append it. response ends the screen with the place's lat and lng as result extras, and
 * onStop closes the database.
 */
package com.jalnetix.redbird.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.fragments.PlacesFragment;
import com.jalnetix.redbird.model.DataBase;
import com.jalnetix.redbird.model.Places;

public class PlacesActivity extends AppCompatActivity {
    /**
     * Shared by the picker launch and the repair dialog, so both come back through
     * onActivityResult under this code.
     */
    private static final int REQUEST_CODE_AUTOCOMPLETE = 9801;

    /**
     * The fragment is registered under this tag in onCreate so onActivityResult can look the same
     * instance up again.
     */
    private static final String TAG_PLACES = "places";

    public static final int DRAW_PLACE = 954;

    /**
     * Created in onCreate and closed in onStop, so it is open only between those two calls.
     */
    public DataBase dataBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places);

        dataBase = new DataBase(this);

        // replace puts a fresh PlacesFragment into the container under TAG_PLACES each time the
        // activity is created.
        getSupportFragmentManager().beginTransaction().replace(R.id.places_content, new PlacesFragment(), TAG_PLACES).commit();

        setToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done;
        switch (item.getItemId()) {
            // The toolbar's up arrow reports this id, so it behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                done = true;
                break;
            default:
                done = super.onOptionsItemSelected(item);
                break;
        }
        return done;
    }

    @Override
    protected void onStop() {
        // Closed before super.onStop so the database is released as soon as the screen stops being
        // visible.
        dataBase.close();
        super.onStop();
    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enabling home-as-up makes the arrow emit android.R.id.home, which onOptionsItemSelected
        // turns into a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_18dp);

        setIcon();
    }

    private void setIcon() {
        // The title is emptied so the logo icon is the only thing shown in the bar.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setIcon(R.drawable.redbird_logo);
    }


    /**
     * Called when the Button is clicked.
     */
    public void openAutocomplete(View view) {
        try {
            try {
                // Construct an intent for the place picker
                PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
                // Start the intent by requesting a result, identified by a request code.
                startActivityForResult(intentBuilder.build(this), REQUEST_CODE_AUTOCOMPLETE);

            } catch (GooglePlayServicesRepairableException e) {
                // Indicates that Google Play Services is either not installed or not up to date. Prompt
                // the user to correct the issue.
                GoogleApiAvailability.getInstance().getErrorDialog(this, e.getConnectionStatusCode(),
                        REQUEST_CODE_AUTOCOMPLETE).show();
            } catch (GooglePlayServicesNotAvailableException e) {

                // Indicates that Google Play Services is not available and the problem is not easily
                // resolvable.
                String message = "Google Play Services is not available: " +
                        GoogleApiAvailability.getInstance().getErrorString(e.errorCode);

                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK picker result is handled; a cancelled picker or any other request code stores
        // nothing.
        if (requestCode == REQUEST_CODE_AUTOCOMPLETE) {
            if (resultCode == RESULT_OK) {
                Place place = PlacePicker.getPlace(this, data);
                // The place is saved to the database first and then added to the fragment, so the
                // list shows only places that were stored.
                Places placesDB = new Places(place);
                dataBase.storePlace(placesDB);
                PlacesFragment fragment = (PlacesFragment) getSupportFragmentManager().findFragmentByTag(TAG_PLACES);
                fragment.addPlace(placesDB);
            }
        }
    }

    /**
     * Called with the place the user chose; the caller reads the "lat" and "lng" extras from the
     * RESULT_OK intent once this activity finishes.
     */
    public void response(Places places) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("lat", places.getLat());
        returnIntent.putExtra("lng", places.getLng());
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
