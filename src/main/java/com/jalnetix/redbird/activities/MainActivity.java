/*
 * Hosts the main screen: a navigation drawer, a toolbar and a content area that starts with the
 * home fragment and stacks other screens on top of it. onCreate reads an optional map link from
 * the launching intent, opens the private preferences and the database, and installs the home
 * fragment synchronously. It then wires the drawer, toolbar, profile image and car-mode switch,
 * and last requests the fence list from the server. Drawer items either start other activities or
 * add fragments to the back stack through addFragment, and a back-stack listener swaps the drawer
 * icon for a back arrow while any fragment is stacked. register and updateLocation send device
 * details and the last known position to the server asynchronously.
 */
package com.jalnetix.redbird.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.jalnetix.dm.fragments.DeviceManagerFragment;
import com.jalnetix.pinlock.PinCompatActivity;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.fragments.AboutFragment;
import com.jalnetix.redbird.fragments.EmergencyFragment;
import com.jalnetix.redbird.fragments.HomeFragment;
import com.jalnetix.redbird.fragments.PasscodeResetFragment;
import com.jalnetix.redbird.fragments.ProfileFragment;
import com.jalnetix.redbird.fragments.SendLocationFragment;
import com.jalnetix.redbird.location.SimpleLocationManager;
import com.jalnetix.redbird.location.SimpleLocationService;
import com.jalnetix.redbird.model.Contact;
import com.jalnetix.redbird.model.DataBase;
import com.jalnetix.redbird.tasks.ParseJson;
import com.jalnetix.redbird.tasks.RequestBaseHttp;
import com.jalnetix.redbird.ui.ImageProfileManager;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import io.nlopez.smartlocation.SmartLocation;

import java.math.BigInteger;
import java.security.SecureRandom;

public class MainActivity extends PinCompatActivity {
    // Fragments tags
    private final static String TAG_HOME = "HomeFragment";
    /**
     * These tags name fragments and their back-stack entries, so findFragmentByTag(TAG_HOME) can
     * reach the home fragment from car mode and back handling.
     */
    private final static String TAG_EMERGENCY = "EmergencyFragment";
    private final static String TAG_RESET = "PasscodeResetFragment";
    private final static String TAG_FENCES = "FencesFragment";
    private final static String TAG_ABOUT = "AboutFragment";
    private final static String TAG_LOCATION = "SendLocationFragment";
    private final static String TAG_DM = "DeviceManagerFragment";
    private final static String TAG_PROFILE = "ProfileFragment";
    // Nav & Toolbar Fields
    public FragmentManager fragmentManager;
    public SharedPreferences mPreferences;
    public DataBase mDataBase;
    /**
     * Set from the place picker result in onActivityResult; while it or location is non-null, a
     * back press hides the home map info instead of popping the back stack.
     */
    public LatLng place;
    public SwitchCompat mCarmodeSwitch;
    /**
     * Parsed from the launching intent in onCreate; shouldShowLocation is set to true alongside it
     * only when both coordinates parse.
     */
    public LatLng location; // Points from the map launched by external app
    public boolean shouldShowLocation = false;
    public CircleImageView profile_image;
    private Toolbar toolbar;
    private NavigationView navigationView;
    /**
     * Mirrors the car-mode switch and the in_motion_mode_active preference; setCarMode updates all
     * three together.
     */
    private boolean carModeState;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDataBase = new DataBase(this);
        // Handle Intent
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            Uri uri = getIntent().getData();
            // Only view links with the http scheme and the map host are parsed; any other view
            // intent leaves location null and shouldShowLocation false.
            if (uri != null && uri.getScheme().equals("http") && uri.getHost().equals("maps.locator.example")) {
                try {
                    // Retrieve query data
                    String fragment = uri.getFragment();
                    // The coordinates travel in the URI fragment, split on slashes, and part 0 is
                    // skipped, so a fragment such as "p/48.85/2.35" gives latitude 48.85 and
                    // longitude 2.35.
                    String[] coords = fragment.split("/");
                    // With fewer than three parts nothing is set and the map opens without a
                    // preset point.
                    if (coords.length >= 3) {
                        location = new LatLng(Double.parseDouble(coords[1]), Double.parseDouble(coords[2]));
                        shouldShowLocation = true;
                    }
                } catch (NullPointerException | NumberFormatException e) {
                    // A URI without a fragment or with non-numeric coordinates ends here, leaving
                    // location null so the activity still opens normally.
                    e.fillInStackTrace();
                }
            }
        }
        // Internal preferences
        mPreferences = getSharedPreferences("R32dsg#$%^&($#QERTF@$%", MODE_PRIVATE);
        // Both flags are written on every launch; PasscodeResetActivity later removes
        // APP_FIRST_TIME from the same preferences file.
        mPreferences.edit().putBoolean("main", true).apply();
        mPreferences.edit().putBoolean("APP_FIRST_TIME", true).apply();
        // Main views
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Initialize Fragment Manager
        fragmentManager = getSupportFragmentManager();
        // Each back-stack change refreshes the drawer indicator through setNavIcon, which uses
        // drawerToggle; the replace below adds no back-stack entry, so nothing fires before
        // setupDrawerToggle creates it.
        fragmentManager.addOnBackStackChangedListener(() -> setNavIcon());
        // Create and add HomeFragment
        fragmentManager.beginTransaction().replace(R.id.main_content, new HomeFragment(), TAG_HOME).commitNow();
        // Setup navigation drawer
        setupDrawerContent();
        // The toggle must exist before setCarmodeSwitch and any back-stack change, since
        // setNavIcon and onOptionsItemSelected read drawerToggle.
        setupDrawerToggle();
        setProfileImage(false);
        setToolbar();
        // Carmode
        setCarmodeSwitch();
        // setCarmodeSwitch runs after the home fragment is committed so setCarMode can find it by
        // tag and update its location button; loadFencesList sends a request only when an email is
        // stored.
        loadFencesList();
    }

    /**
     * Sets up the toolbar
     */

    private void setToolbar() {
        // The support action bar exists only after this call, so the following getSupportActionBar
        // calls depend on it.
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //noinspection ConstantConditions
        getSupportActionBar().setTitle("");
        //noinspection ConstantConditions
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_18dp);
        //noinspection ConstantConditions
        getSupportActionBar().setIcon(R.drawable.redbird_logo);
    }

    /**
     * Sets up the toogle button to toggle the navigation drawer
     */

    private void setupDrawerToggle() {
        // Passing the toolbar lets the toggle drive the toolbar's navigation button; the arrow set
        // below is what shows when setNavIcon disables the drawer indicator.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_18dp);
        // Aligns the indicator with the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    /**
     * Sets up list items listeners and application status
     */

    private void setupDrawerContent() {
        // Every drawer item is routed to selectItem and reported as handled, so it shows as
        // selected.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                selectItem(menuItem);
                return true;
            }
        });
        // Get nav header
        View headerView = navigationView.getHeaderView(0);
        // The header views are filled from my_num and user_name, with empty text when either
        // preference is missing.
        TextView user_name = (TextView) headerView.findViewById(R.id.user_name);
        TextView user_phone = (TextView) headerView.findViewById(R.id.user_phone);
        //noinspection ConstantConditions
        user_phone.setText(mPreferences.getString("my_num", ""));
        //noinspection ConstantConditions
        user_name.setText(mPreferences.getString("user_name", ""));
        // Unlocking lets the drawer swipe open; addFragment locks it closed while a stacked
        // fragment is shown and onBackPressed unlocks it again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    protected void setNavIcon() {
        // The drawer icon shows only when the back stack is empty; with one or more stacked
        // fragments the toggle shows the back arrow, which onOptionsItemSelected treats as back.
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        boolean enabled = backStackEntryCount == 0;
        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    /**
     * Sets up the car mode switch, inflates it's value from saved preferences
     */
    private void setCarmodeSwitch() {
        // The switch lives in the action view of the car-mode menu item, so it is looked up
        // through that item rather than the activity layout.
        MenuItem toggleServiceItem = navigationView.getMenu().findItem(R.id.nav_carmode);
        View actionView = toggleServiceItem.getActionView();
        mCarmodeSwitch = (SwitchCompat) actionView.findViewById(R.id.cm_switch);
        carModeState = mPreferences.getBoolean("in_motion_mode_active", false);
        mCarmodeSwitch.setChecked(carModeState);
        // The listener is attached after setChecked, so restoring the saved value does not call
        // setCarMode through it; the explicit call below does that once.
        mCarmodeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setCarMode(isChecked));
        // Re-applying the saved state restarts the location service when it was on, or cancels its
        // notification and stops it when it was off.
        setCarMode(carModeState);
    }

    public void setProfileImage(boolean update) {
        // Called with false from onCreate; the flag is passed through to ImageProfileManager,
        // which fills the header's small circular image.
        profile_image = (CircleImageView) navigationView.getHeaderView(0).findViewById(R.id.profile_image_small);
        ImageProfileManager.setImageProfile(this, profile_image, update);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate; onStop cancels the
        // APP_NOTIFICATION_ID notification.
        SimpleLocationManager.notifyAppRunning(getApplication());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button opens the drawer or acts as back, depending on the indicator
                // state that setNavIcon sets from the back stack.
                if (drawerToggle.isDrawerIndicatorEnabled())
                    drawerLayout.openDrawer(Gravity.START);
                else
                    onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // While a picked place or an intent location is held, back only hides the home fragment's
        // map info and does not pop the stack.
        if (place != null || location != null)
            ((HomeFragment) fragmentManager.findFragmentByTag(TAG_HOME)).hideMapInfo();
        else {
            // Before popping, the toolbar title, logo, home button and drawer lock are restored to
            // the home screen's state.
            getSupportActionBar().setTitle("");
            getSupportActionBar().setIcon(R.drawable.redbird_logo);
            getSupportActionBar().setHomeButtonEnabled(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the place-picker result is handled here; other request codes go to the base class.
        if (requestCode == PlacesActivity.DRAW_PLACE) {
            // Get place
            if (resultCode == RESULT_OK) {
                // Missing extras default to 0, so a result without lat or lng gives the point 0,0;
                // a cancelled picker leaves place unchanged.
                place = new LatLng(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0));
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle selected item
     *
     * @param item selected item on navigation drawer
     */

    private void selectItem(MenuItem item) {
        // Places, groups, fences and settings start activities; the other items add fragments over
        // home, and the invitation item first checks the contacts permission.
        switch (item.getItemId()) {
            case R.id.nav_place:
                Intent placeIntent = new Intent(this, PlacesActivity.class);
                startActivityForResult(placeIntent, PlacesActivity.DRAW_PLACE);
                break;
            case R.id.nav_groups:
                startActivity(new Intent(this, GroupsActivity.class));
                break;
            case R.id.nav_fences:
                startActivity(new Intent(this, FencesActivity.class));
                break;
            case R.id.nav_emergency:
                addFragment(new EmergencyFragment(), null, TAG_EMERGENCY, false);
                break;
            case R.id.nav_invitation:
                checkPermissions();
                break;
            case R.id.nav_devmanager:
                addFragment(new DeviceManagerFragment(), null, TAG_DM, false);
                break;
            case R.id.nav_reset:
                addFragment(new PasscodeResetFragment(), null, TAG_RESET, false);
                break;
            case R.id.nav_ask:
                Bundle arg_ask = new Bundle();
                // The same SendLocationFragment serves asking, sharing and inviting; the string
                // stored under TAG_LOCATION selects the mode.
                arg_ask.putString(TAG_LOCATION, "askLocationDialog");
                addFragment(new SendLocationFragment(), arg_ask, TAG_LOCATION, false);
                break;
            case R.id.nav_share:
                Bundle args = new Bundle();
                args.putString(TAG_LOCATION, "sendLocationDialog");
                addFragment(new SendLocationFragment(), args, TAG_LOCATION, false);
                break;
            case R.id.nav_setting:
                startActivity(new Intent(this, PreferencesActivity.class));
                break;
            case R.id.nav_about:
                addFragment(new AboutFragment(), null, TAG_ABOUT, false);
                break;
        }
        // Close the navigation drawer
        drawerLayout.closeDrawers();
    }

    /**
     * With replace true the fragment takes the content area without a back-stack entry; otherwise
     * it is layered over the current content, pushed under its tag, and the drawer is locked
     * closed.
     */
    private void addFragment(Fragment fragment, Bundle args, String tag, boolean replace) {
        if (args != null) {
            fragment.setArguments(args);
        }
        if (replace) {
            fragmentManager.beginTransaction().replace(R.id.main_content, fragment, tag).commit();
        } else {
            // commitAllowingStateLoss lets the add go through even after instance state has been
            // saved, at the cost of losing it if the activity is then restored.
            fragmentManager.beginTransaction()
                    .add(R.id.main_content, fragment, tag)
                    .addToBackStack(tag)
                    .commitAllowingStateLoss();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        // Runs the commit at once, so the fragment is attached before this method returns.
        fragmentManager.executePendingTransactions();
    }

    private void setCarMode(boolean activate) {
        // Activating stops SmartLocation updates and, only when the home fragment exists, starts
        // SimpleLocationService, marks it running and shows the dialog; deactivating cancels the
        // service notification and stops the service.
        if (activate) {
            SmartLocation.with(this).location().stop();
            if (fragmentManager.findFragmentByTag(TAG_HOME) != null) {
                Intent i = new Intent(this, SimpleLocationService.class);
                startService(i);
                SimpleLocationManager.notifyServiceRunning(this);
                CarModeDialog();
            }
        } else {
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(SimpleLocationManager.SERVICE_NOTIFICATION_ID);
            Intent i = new Intent(this, SimpleLocationService.class);
            stopService(i);
        }
        // setChecked with an unchanged value does not re-fire the listener, so calling this from
        // the listener does not recurse.
        mPreferences.edit().putBoolean("in_motion_mode_active", activate).apply();
        carModeState = activate;
        mCarmodeSwitch.setChecked(activate);
        // Keeps the home fragment's location button in step with the new mode.
        if (fragmentManager.findFragmentByTag(TAG_HOME) != null) {
            ((HomeFragment) fragmentManager.findFragmentByTag(TAG_HOME)).changeLocationFAB(activate);
        }
        drawerLayout.closeDrawers();
    }

    private void CarModeDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.main_menu_item_carmode)
                .setMessage(R.string.car_mode_dialog)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * Unlike addFragment, this slides the profile in with an animation, commits asynchronously and
     * leaves the drawer lock unchanged.
     */
    public void showUserProfile(View view) {
        // Create new fragment and transaction for the profile
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Setup a custom animation
        ft.setCustomAnimations(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        // add the profile fragment
        ft.add(R.id.main_content, new ProfileFragment(), TAG_PROFILE);
        // add to back stack
        ft.addToBackStack(TAG_PROFILE);
        // Perform the operations
        ft.commit();
        // Close the navigation drawer
        drawerLayout.closeDrawers();
    }

    @Override
    protected void onStop() {
        // Cancels the app notification and closes the database on every stop; the database is
        // opened in onCreate.
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(SimpleLocationManager.APP_NOTIFICATION_ID);
        mDataBase.close();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Contact.CONTACTS_PERMISSIONS:
                // The invitation proceeds only when the single requested contacts permission is
                // granted; a denial does nothing.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendInvitation();
                }
                break;
        }
    }

    /**
     * When READ_CONTACTS is missing it is requested under Contact.CONTACTS_PERMISSIONS and
     * onRequestPermissionsResult opens the invitation after the grant; otherwise the invitation
     * opens immediately.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    Contact.CONTACTS_PERMISSIONS);
        } else {
            // Permission granted
            sendInvitation();
        }
    }

    private void sendInvitation() {
        // Opens SendLocationFragment in invitation mode on the back stack.
        Bundle args = new Bundle();
        args.putString(TAG_LOCATION, "sendInvitation");
        addFragment(new SendLocationFragment(), args, TAG_LOCATION, false);
    }

    public boolean isCarModeState() {
        return carModeState;
    }

    /**
     * Same result as the drawer's share item, with a View parameter so it can serve as a click
     * handler.
     */
    public void shareLocation(View view) {
        Bundle args = new Bundle();
        args.putString(TAG_LOCATION, "sendLocationDialog");
        addFragment(new SendLocationFragment(), args, TAG_LOCATION, false);
    }

    /**
     * Same result as the drawer's ask item, with a View parameter so it can serve as a click
     * handler.
     */
    public void askLocation(View view) {
        Bundle args = new Bundle();
        args.putString(TAG_LOCATION, "askLocationDialog");
        addFragment(new SendLocationFragment(), args, TAG_LOCATION, false);
    }

    public SharedPreferences getPreferences() {
        return mPreferences;
    }

    /**
     * Sends the stored email and number, the telephony device id and build details to /register
     * together with a random password; failures are ignored.
     */
    public void register() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String email = mPreferences.getString("user_email", null);
        String myPhone = mPreferences.getString("my_num", null);
        // getDeviceId needs READ_PHONE_STATE, one of the permissions PermissionsActivity requests.
        String imei = telephonyManager.getDeviceId();
        RequestParams params = new RequestParams();
        params.put("numero", myPhone);
        params.put("email", email);
        // 130 random bits written in base 32 give at most 26 characters, since each digit carries
        // 5 bits.
        params.put("password", new BigInteger(130, new SecureRandom()).toString(32));
        params.put("imei", imei);
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        params.put("veros", Build.VERSION.RELEASE);
        RequestBaseHttp.get("/register", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // The device id is saved here so updateLocation can send it; the location upload
                // starts only after a successful registration.
                mPreferences.edit().putBoolean("register", true).putString("imei", imei).apply();
                updateLocation();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {

            }
        });
    }

    /**
     * Sends nothing when no last location is known; otherwise sends latitude and longitude keyed
     * by the imei preference that register stores, and ignores the response.
     */
    public void updateLocation() {
        Location location = SimpleLocationManager.retrieveLastLocation(this);
        if (location != null) {
            RequestParams params = new RequestParams();
            params.put("imei", mPreferences.getString("imei", null));
            params.put("latitude", location.getLatitude());
            params.put("longitude", location.getLongitude());
            RequestBaseHttp.get("/storeLocation", params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                }
            });
        }
    }

    /**
     * Skipped when no email is stored; on success the response is handed to ParseJson.sGroups
     * together with this activity, and failures are ignored.
     */
    private void loadFencesList() {
        String email = mPreferences.getString("user_email", "");
        if (!email.isEmpty()) {
            RequestParams params = new RequestParams("email", email);
            RequestBaseHttp.get("/getFences", params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    ParseJson.sGroups(response, MainActivity.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {

                }
            });
        }
    }

}
