/*
 * Tests MainActivity under Robolectric through its home map, drawer, profile panel, places list,
 * car mode and backend sync. Each test sets its own last known fix with fix() and builds a fresh
 * screen with start(). start() stores the controller and activity that map, nav, text and visible
 * read. The map comes from the map fragment inside the "HomeFragment" fragment, and the tests
 * check its markers, circles, polylines and camera. The backend test points the app at its own
 * server and reads that server's JSON store file to see what was sent.
 */
package com.jalnetix.redbird.activities;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalnetix.backend.BackendServer;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.TestSupport;
import com.jalnetix.redbird.location.SimpleLocationService;
import com.jalnetix.redbird.model.DataBase;
import com.jalnetix.redbird.model.Group;
import com.jalnetix.redbird.model.Places;
import com.jalnetix.redbird.ui.ImageProfileManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/** MainActivity with its map, drawer, profile, places, car mode and backend sync. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    private LocationManager lm;
    /**
     * ctl and main always hold the latest screen built by start(), and each call replaces them.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        // Gives the app a configured user whose email and number the backend test expects to find
        // in its store.
        prefs().edit().putBoolean("app_has_config", true).putString("user_email", "me@x.org")
                .putString("user_name", "Me").putString("my_num", "+34600000001").commit();
        // Location permissions let the screen read the last known fix. READ_PHONE_STATE lets it
        // read the device id the backend test sets.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void homeMapShowsMarkersCardsAndRoute() {
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, fix(40.4, -3.7, 20));
        // A place stored before start becomes marker 1, after the user's own marker at index 0.
        Places gym = new Places();
        gym.setName("Gym");
        gym.setAddress("Main St 1");
        gym.setLat(40.41);
        gym.setLng(-3.71);
        new DataBase(app).storePlace(gym);
        start(new Intent());
        GoogleMap map = map();
        assertEquals("40.4,-3.7", pos(map.getMarkers().get(0).getPosition()));
        assertNotNull(map.getMarkers().get(0).getIcon().getBitmap());
        Marker gymMarker = map.getMarkers().get(1);
        assertEquals("Gym 40.41,-3.71", gymMarker.getTitle() + " " + pos(gymMarker.getPosition()));

        // A long press asks for a name. Confirming "Work" stores it as the second place and adds
        // marker 2.
        map.performMapLongClick(new LatLng(40.42, -3.69));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.info_added)).setText("Work");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Marker work = map.getMarkers().get(2);
        assertEquals("Work 40.42,-3.69", work.getTitle() + " " + pos(work.getPosition()));
        assertEquals("Work", main.mDataBase.loadAllPlaces().get(1).getName());

        map.performMarkerClick(gymMarker);
        idle();
        assertTrue(visible(R.id.marker_info));
        assertEquals("Gym Main St 1", text(R.id.marker_name) + " " + text(R.id.marker_address));
        // 1.4 km is the distance from (40.4,-3.7) to (40.41,-3.71). At this latitude 0.01° of
        // latitude is about 1.11 km and 0.01° of longitude about 0.85 km, which comes to about
        // 1.40 km.
        main.findViewById(R.id.set_route).performClick();
        idle();
        assertEquals(1, map.getPolylines().size());
        assertEquals("1.4 km (2 mins)", text(R.id.distance) + " " + text(R.id.time_stimate));
        // A map click away from any marker hides both cards and removes the route.
        map.performMapClick(new LatLng(0, 0));
        idle();
        assertFalse(visible(R.id.route_info) || visible(R.id.marker_info));
        assertTrue(map.getPolylines().isEmpty());

        // The help overlay shows on first start. Once dismissed it stays hidden on a new
        // MainActivity, so the dismissal outlives the screen.
        assertTrue(visible(R.id.help));
        main.findViewById(R.id.button_x).performClick();
        assertFalse(visible(R.id.help));
        start(new Intent());
        assertFalse(visible(R.id.help));
    }

    @Test
    public void locationLinkShowsOtherPersonAndRoute() {
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, fix(40.4, -3.7, 20));
        // The link's "#17/lat/lng" fragment must resolve to StartActivity, which hands on to
        // MainActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.locator.example/#17/40.43/-3.68"));
        assertEquals(StartActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity startScreen = Robolectric.buildActivity(StartActivity.class, link).setup().get();
        main = TestSupport.next(startScreen, MainActivity.class);
        GoogleMap map = map();
        Marker other = map.getMarkers().get(1);
        assertEquals("Shared location 40.43,-3.68", other.getTitle() + " " + pos(other.getPosition()));
        assertEquals(1, map.getPolylines().size());
        // 0.03° of latitude (about 3.34 km) and 0.02° of longitude (about 1.70 km here) give about
        // 3.74 km, shown as "3.7 km".
        assertEquals("3.7 km", text(R.id.distance));

        // A fragment without numbers adds no second marker.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.locator.example/#17/north/west")));
        assertEquals(1, map().getMarkers().size());
    }

    /** Fixes less accurate than 50 m only grow the circle, unless the marker is still at (0,0). */
    @Test
    public void ownMarkerFollowsAccurateFixesOnly() {
        // With no last known fix the own marker starts at (0,0).
        start(new Intent());
        GoogleMap map = map();
        assertEquals("0.0,0.0", pos(map.getMarkers().get(0).getPosition()));
        String[] seen = new String[3];
        // Traced: the 80 m fix moves the marker only because it is still at (0,0). The 90 m fix
        // only grows the circle to 90. The 10 m fix moves the marker and sets the radius to 0.
        double[][] fixes = {{40.4, -3.7, 80}, {40.5, -3.6, 90}, {40.6, -3.5, 10}};
        for (int i = 0; i < 3; i++) {
            TestSupport.idle(3000);
            shadowOf(lm).simulateLocation(fix(fixes[i][0], fixes[i][1], (float) fixes[i][2]));
            idle();
            seen[i] = pos(map.getMarkers().get(0).getPosition()) + " r" + map.getCircles().get(0).getRadius();
        }
        assertEquals("40.4,-3.7 r80.0|40.4,-3.7 r90.0|40.6,-3.5 r0.0", String.join("|", seen));
    }

    @Test
    public void profilePictureFromGalleryIsStoredAndShown() throws Exception {
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, fix(40.4, -3.7, 20));
        start(new Intent());
        // The small picture opens the profile panel, which shows the user's email.
        main.findViewById(R.id.profile_image_small).performClick();
        idle();
        assertTrue(TestSupport.screen(main).contains("[me@x.org]"));
        ImageView big = main.findViewById(R.id.profile_image_big);
        // A large first picture makes the reload of the old one slower than the second pick.
        int[][] picks = {{1000, Color.GREEN}, {64, Color.BLUE}};
        for (int[] pick : picks) {
            // Writes a square PNG of the given size and colour for the picker to return.
            File png = new File(app.getCacheDir(), "picked" + pick[1] + ".png");
            BufferedImage image = new BufferedImage(pick[0], pick[0], BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics paint = image.getGraphics();
            paint.setColor(new java.awt.Color(pick[1]));
            paint.fillRect(0, 0, pick[0], pick[0]);
            ImageIO.write(image, "png", png);
            big.performClick();
            // Tapping the big picture must start an ACTION_PICK request; the result carries the
            // PNG's file URI.
            Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, intent.getAction());
            shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            // Polls up to 60 times, each a 50 ms real sleep plus 300 ms of looper time, until the
            // small picture shows the colour. The load finishes outside the main looper.
            for (int i = 0; i < 60 && !shows(main.profile_image, pick[1]); i++) {
                Thread.sleep(50);
                TestSupport.idle(300);
            }
            // Ten more rounds give any slower earlier load time to finish, so the check below
            // would see it overwrite the newer picture.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(50);
                TestSupport.idle(300);
            }
            assertTrue(ImageProfileManager.getImageProfilePath(app).exists());
            assertTrue("picture " + pick[0], shows(big, pick[1]) && shows(main.profile_image, pick[1]));
        }
    }

    @Test
    public void placesArePickedListedDeletedAndShownOnTheMap() {
        start(new Intent());
        // The places drawer item starts PlacesActivity for a result, which the test builds from
        // the captured intent.
        nav(R.id.nav_place);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, open).setup().get();
        assertTrue(TestSupport.screen(places).contains("[No saved places yet.]"));
        // The add button is taken as the third child of the list container's parent.
        View add = ((ViewGroup) places.findViewById(R.id.places_content).getParent()).getChildAt(2);
        for (String name : new String[]{"Cafe", "Bar"}) {
            add.performClick();
            Intent picker = shadowOf(places).getNextStartedActivityForResult().intent;
            assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.getAction());
            // The longitude is the name's length, so Cafe lies at 41.0,4.0 and Bar at 41.0,3.0.
            shadowOf(places).receiveResult(picker, Activity.RESULT_OK, new Intent()
                    .putExtra(PlacePicker.EXTRA_PLACE_ID, "id" + name).putExtra(PlacePicker.EXTRA_NAME, name)
                    .putExtra(PlacePicker.EXTRA_ADDRESS, name + " St").putExtra(PlacePicker.EXTRA_LAT, 41.0)
                    .putExtra(PlacePicker.EXTRA_LNG, name.length() * 1.0));
            idle();
        }
        String screen = TestSupport.screen(places);
        assertTrue(screen, screen.contains("[Cafe] [Cafe St] [Bar] [Bar St]") && !screen.contains("No saved"));
        RecyclerView list = places.findViewById(R.id.places_list);
        list.getChildAt(0).findViewById(R.id.place_options).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Deleting the first row, Cafe, leaves only Bar in the database.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.place_delete));
        List<Places> stored = places.dataBase.loadAllPlaces();
        assertEquals("1 Bar", stored.size() + " " + stored.get(0).getName());
        idle();
        // Tapping the remaining row finishes the list with Bar as its result.
        list.getChildAt(0).performClick();
        assertTrue(places.isFinishing());
        // The result reaches MainActivity while it is stopped, as when returning from another
        // screen, and the camera must then move to Bar at zoom 19.
        ctl.pause().stop();
        shadowOf(main).receiveResult(open, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        ctl.restart().resume();
        idle();
        assertEquals("41.0,3.0", pos(map().getCameraTarget()));
        assertEquals(19f, map().getCameraZoom(), 0);
    }

    @Test
    public void carModeRunsServiceFollowsAndSurvivesRestart() {
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, fix(40.4, -3.7, 20));
        start(new Intent());
        GoogleMap map = map();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Turning car mode on must start SimpleLocationService and post notification 8573.
        main.mCarmodeSwitch.performClick();
        idle();
        assertEquals(SimpleLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(nm).getNotification(8573));
        // In car mode each new fix moves the camera to it at zoom 17.
        shadowOf(lm).simulateLocation(fix(40.5, -3.6, 20));
        idle();
        assertEquals("40.5,-3.6 z17.0", pos(map.getCameraTarget()) + " z" + map.getCameraZoom());
        // A fresh MainActivity restores the switch as checked, starts the service again and keeps
        // following fixes.
        start(new Intent());
        assertTrue(main.mCarmodeSwitch.isChecked());
        assertEquals(SimpleLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        map = map();
        shadowOf(lm).simulateLocation(fix(40.6, -3.5, 20));
        idle();
        assertEquals("40.6,-3.5 z17.0", pos(map.getCameraTarget()) + " z" + map.getCameraZoom());
        // Turning it off stops the service and removes the notification. It also stores
        // in_motion_mode_active as false, which the default of true in the check below confirms.
        main.mCarmodeSwitch.performClick();
        assertEquals(SimpleLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(nm).getNotification(8573));
        assertFalse(prefs().getBoolean("in_motion_mode_active", true));
    }

    @Test
    public void backendRegistersOnceThenStoresLocationAndFillsFences() throws Exception {
        // A private store: user 1 is this device's user and user 2 is another member. Group 7 has
        // admin 2 and members 2 and 1. Fence 3 belongs to user 1 and fence 4 to group 7.
        File store = File.createTempFile("home-store", ".json");
        Files.writeString(store.toPath(), "{\"users\":[{\"id\":1,\"email\":\"me@x.org\",\"name\":\"me\",\"device\":{\"num\":\"+34600000001\"}},"
                + "{\"id\":2,\"email\":\"ann@x.org\",\"name\":\"Ann\",\"device\":{\"num\":\"+34600000002\"}}],"
                + "\"groups\":[{\"id\":7,\"name\":\"Family\",\"admin\":2,\"members\":[2,1]}],"
                + "\"fences\":[{\"id\":3,\"name\":\"Home\",\"fenceable_type\":\"user\",\"fenceable_id\":1,"
                + "\"positions\":[{\"lat\":1.5,\"lng\":2.5},{\"lat\":1.6,\"lng\":2.6}]},"
                + "{\"id\":4,\"name\":\"School\",\"fenceable_type\":\"group\",\"fenceable_id\":7,\"positions\":[]}]}");
        // Keeps the shared backend address so that finally can restore it for the other tests.
        String shared = System.getProperty("redbird.backend");
        HttpServer server = BackendServer.start(0, store);
        System.setProperty("redbird.backend", "http://127.0.0.1:" + server.getAddress().getPort() + "/ws");
        try {
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(tm).setDeviceId("356938035643809");
            shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, fix(40.4, -3.7, 20));
            start(new Intent());
            TestSupport.waitForBackend();
            String json = new String(Files.readAllBytes(store.toPath()));
            // Registration must write the device id, brand, model, OS release and the last fix
            // into user 1's device entry.
            assertTrue(json, json.contains("\"device\":{\"num\":\"+34600000001\",\"imei\":\"356938035643809\",\"brand\":\""
                    + Build.BRAND + "\",\"model\":\"" + Build.MODEL + "\",\"veros\":\"" + Build.VERSION.RELEASE
                    + "\",\"latitude\":40.4,\"longitude\":-3.7}"));
            assertTrue(prefs().getBoolean("register", false));
            assertEquals("356938035643809", prefs().getString("imei", null));
            // The registration also stores a password of at least 20 word characters.
            assertTrue(json, json.matches("(?s).*\"password\":\"\\w{20,}\".*"));
            DataBase db = new DataBase(app);
            // The sync copies group 7 with both members and both fences, the user's own and the
            // group's, into the local database.
            Group family = db.loadGroups().get(0);
            assertEquals("Family 7 2", family.getGroupName() + " " + family.getId() + " " + family.getMembers().size());
            assertEquals(2, db.loadAllFences().size());

            // A later resume with a new device id and fix only updates the location. The stored
            // IMEI stays the same, which shows registration ran once.
            shadowOf(tm).setDeviceId("000000000000000");
            shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, fix(40.6, -3.5, 20));
            ctl.pause().resume();
            TestSupport.waitForBackend();
            json = new String(Files.readAllBytes(store.toPath()));
            assertTrue(json, json.contains("\"imei\":\"356938035643809\"") && json.contains("\"latitude\":40.6"));
        } finally {
            server.stop(0);
            System.setProperty("redbird.backend", shared);
        }
    }

    @Test
    public void aboutScreenShows() {
        start(new Intent());
        nav(R.id.nav_about);
        assertTrue(TestSupport.screen(main).contains("[Redbird keeps you and the people you trust in touch"));
    }

    private void start(Intent intent) {
        // Builds a new screen each call and runs the main looper so its startup work is done.
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = ctl.get();
        idle();
    }

    private GoogleMap map() {
        SupportMapFragment fragment = (SupportMapFragment) main.getSupportFragmentManager()
                .findFragmentByTag("HomeFragment").getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        // The map arrives in a callback after a looper run. The one-element array lets the lambda
        // hand it out, and it stays null if the callback never ran.
        fragment.getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private void nav(int item) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", Context.MODE_PRIVATE);
    }

    private boolean visible(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Whether the view shows a picture of the given colour. */
    private static boolean shows(ImageView view, int color) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Compares only the centre pixel. Android's Color.GREEN is 0xFF00FF00, and java.awt.Color
        // built from that int keeps its low 24 bits, so the written PNG's pixel reads back as the
        // same value.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == color;
    }

    private static String pos(LatLng p) {
        // Uses Java's double printing, so (40.4,-3.7) gives "40.4,-3.7" and 41.0 keeps its ".0".
        return p.latitude + "," + p.longitude;
    }

    private static Location fix(double lat, double lng, float accuracy) {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // Stamps the fix with the current wall-clock and elapsed-realtime times, so it is a
        // complete, current fix rather than one stamped zero.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static void idle() {
        // Runs only the tasks already due, without moving the clock, unlike TestSupport.idle.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
