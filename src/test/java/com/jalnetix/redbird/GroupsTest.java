/*
 * Robolectric tests that drive the groups and fences screens through MainActivity's drawer against
 * the backend at the redbird.backend URL. The tests read and edit the JSON store file returned by
 * TestSupport.backend directly. setUp registers three users, seeds the preferences as the first
 * one, and installs a contacts provider. Each query to that provider returns the single CONTACTS
 * row whose index is the first selection argument, so pick can act as the contact picker by
 * answering with a phone URI ending in that index. Helpers find views in the top fragment of
 * GroupsActivity's fragment manager. Every UI step is followed by waitForBackend and idle, so
 * network answers and posted work settle before anything is asserted.
 */
package com.jalnetix.redbird;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetix.redbird.activities.FencesActivity;
import com.jalnetix.redbird.activities.GroupsActivity;
import com.jalnetix.redbird.activities.MainActivity;
import com.jalnetix.redbird.model.Member;
import com.jalnetix.redbird.ui.MemberAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Groups and fences, from the drawer, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    // Contact rows (phone row _id = index): me, Ana, Bob, a number nobody registered.
    static final String[][] CONTACTS = {{"+34-611-000-001", "Me"}, {"+34611000002", "Ana"},
            {"+34611000003", "Bob"}, {"+34699999999", "Nobody"}};
    /**
     * The JSON file holding the backend's groups and fences; group() and fencesFromTheDrawer read
     * it directly.
     */
    File store;
    /**
     * Backend ids returned by register; the expected member arrays are built from them in the
     * order me, ana, bob.
     */
    long me, ana, bob;

    /**
     * Registered under the com.android.contacts authority. It ignores the URI and projection and
     * builds a one-row cursor from CONTACTS at the index given as the first selection argument, so
     * every query must carry that argument.
     */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] args, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME});
            String[] row = CONTACTS[Integer.parseInt(args[0])];
            // The _ID column echoes the index string, so the row id equals the number appended to
            // the picked URI.
            c.addRow(new Object[] {args[0], row[0], row[1]});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        store = TestSupport.backend();
        // CONTACTS[0] holds this same number written with dashes, and picking row 0 must still be
        // recognised as the user.
        me = register("me", "+34611000001");
        ana = register("ana", "+34611000002");
        bob = register("bob", "+34611000003");
        // The current user is "me", with the email that register created for that name.
        user("me@groups.example", "+34611000001");
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    }

    @Test
    public void groupsFromTheDrawer() throws Exception {
        GroupsActivity g = open(GroupsActivity.class, R.id.nav_groups);
        assertTrue(TestSupport.screen(g).contains("No groups yet."));
        click(g, R.id.new_group);
        type(g, "Family Trip");
        pick(g, 1);
        click(g, R.id.create_group);
        TestSupport.waitForBackend();
        // The creator's id comes first even though only Ana was picked, so the stored list is [me,
        // ana].
        assertEquals("[" + me + "," + ana + "]", group("Family Trip").get("members").toString());
        String screen = TestSupport.screen(g);
        assertTrue(screen, screen.contains("Family Trip") && !screen.contains("No groups yet."));

        // Reopening from the drawer reloads the list before the group's row is tapped; the row is
        // the parent of the TextView holding the name.
        g = open(GroupsActivity.class, R.id.nav_groups);
        ((View) find(top(g), "Family Trip").getParent()).performClick();
        TestSupport.idle(100);
        screen = TestSupport.screen(g);
        // The members view lists the other members by email and leaves out the current user.
        assertTrue(screen, screen.contains("ana@groups.example") && !screen.contains("me@groups.example"));
        click(g, R.id.add_member);
        pick(g, 2);
        // Bob is picked and the view is left without saving; the next assertion checks that the
        // unsaved addition is gone.
        g.onBackPressed();
        click(g, R.id.add_member);
        assertNull(find(top(g), "Bob"));
        type(g, "Family");
        pick(g, 2);
        click(g, R.id.create_group);
        TestSupport.waitForBackend();
        // Renaming Family Trip to Family and adding Bob leaves only Family in the store, holding
        // three members, so saving with a new name replaces the group rather than copying it.
        assertNull(group("Family Trip"));
        assertEquals("[" + me + "," + ana + "," + bob + "]", group("Family").get("members").toString());
        TestSupport.idle(100);
        assertNotNull(find(top(g), "Family"));
        assertNull(find(top(g), "Family Trip"));
        ((View) find(top(g), "Family").getParent()).performClick();
        TestSupport.idle(100);
        // The members view of Family is saved under the name Kin without a new pick.
        click(g, R.id.add_member);
        type(g, "Kin");
        click(g, R.id.create_group);
        TestSupport.waitForBackend();
        assertNotNull(group("Kin"));

        g = open(GroupsActivity.class, R.id.nav_groups);
        ((View) find(top(g), "Kin").getParent()).findViewById(R.id.groupClear).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to delete the group Kin?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitForBackend();
        assertNull(group("Kin"));
        // The empty-list text coming back shows Kin was the only group left, so saving from
        // Family's view renamed it.
        assertTrue(TestSupport.screen(g).contains("No groups yet."));
    }

    @Test
    public void newGroupRefusesEmptyNameNoMembersAndBadNumbers() throws Exception {
        GroupsActivity g = open(GroupsActivity.class, R.id.nav_groups);
        click(g, R.id.new_group);
        // Each refusal is read from the snackbar; snack waits out its timeout so the next message
        // stands alone.
        click(g, R.id.create_group);
        assertEquals("Please give the group a name.", snack(g));
        type(g, "Trip");
        click(g, R.id.create_group);
        assertEquals("Add at least one member.", snack(g));
        // Row 0 is the user's own number written with dashes, which the app treats as a member
        // already in the group.
        pick(g, 0);
        assertEquals("This member is already in the group.", snack(g));
        // Row 3's number was never registered with the backend.
        pick(g, 3);
        assertEquals("This number does not use Redbird.", snack(g));
        pick(g, 1);
        // The first pick adds Ana and the second is refused as a duplicate.
        pick(g, 1);
        assertEquals("This member is already in the group.", snack(g));
        assertNotNull(find(top(g), "Ana"));
        // Create is never pressed after Ana is added, and no refusal saves anything, so no Trip
        // group exists.
        assertNull(group("Trip"));
    }

    @Test
    public void unreachableBackendShowsTheError() throws Exception {
        String backend = System.getProperty("redbird.backend");
        // Binding to port 0 takes a free port, and closing the socket at the end of the block
        // leaves that port with no listener, so the app's connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("redbird.backend", "http://127.0.0.1:" + closed.getLocalPort() + "/ws");
        }
        // The finally block restores the URL so later requests reach the backend set up in setUp.
        try {
            // GroupsActivity is started directly here, without going through the drawer.
            GroupsActivity g = Robolectric.buildActivity(GroupsActivity.class).setup().get();
            TestSupport.waitForBackend();
            assertEquals("Could not load your groups.", snack(g));
        } finally {
            System.setProperty("redbird.backend", backend);
        }
    }

    @Test
    public void rotatedScreenKeepsTheMembersView() throws Exception {
        // Kay is registered and made the current user, so Kay owns this test's Trip group.
        register("kay", "+34611000008");
        user("kay@groups.example", "+34611000008");
        // Creates Trip through the backend's saveGroup endpoint, with Ana's number written without
        // the '+' as the member list.
        new URL(System.getProperty("redbird.backend")
                + "/saveGroup?email=kay@groups.example&name=Trip&members=34611000002").openStream().close();
        ActivityController<GroupsActivity> c = Robolectric.buildActivity(GroupsActivity.class).setup();
        TestSupport.waitForBackend();
        ((View) find(top(c.get()), "Trip").getParent()).performClick();
        TestSupport.idle(100);
        // recreate rebuilds the activity as a rotation would. Trip's members view must survive it,
        // and saving afterwards must edit Trip rather than start a new group.
        c.recreate();
        TestSupport.waitForBackend();
        TestSupport.idle(100);
        assertTrue(TestSupport.screen(c.get()).contains("ana@groups.example"));
        click(c.get(), R.id.add_member);
        type(c.get(), "Road Trip");
        click(c.get(), R.id.create_group);
        TestSupport.waitForBackend();
        TestSupport.idle(100);
        assertNotNull(find(top(c.get()), "Road Trip"));
        assertNull(find(top(c.get()), "Trip"));
    }

    @Test
    public void leavingBeforeTheAnswerKeepsTheAppRunning() throws Exception {
        String backend = System.getProperty("redbird.backend");
        // The socket listens but never answers by itself: answerAfterLeaving accepts the app's
        // request and replies only after the screen has been left.
        try (ServerSocket slow = new ServerSocket(0)) {
            String slowUrl = "http://127.0.0.1:" + slow.getLocalPort() + "/ws";
            System.setProperty("redbird.backend", slowUrl);
            ActivityController<GroupsActivity> c = Robolectric.buildActivity(GroupsActivity.class).setup();
            // The activity is destroyed while its load request is still waiting for an answer.
            answerAfterLeaving(slow, () -> c.pause().stop().destroy());

            // Switches back to the working backend so the new screen can load and the picked
            // member can be looked up, then to the slow one only for the save request.
            System.setProperty("redbird.backend", backend);
            GroupsActivity g = Robolectric.buildActivity(GroupsActivity.class).setup().get();
            TestSupport.waitForBackend();
            click(g, R.id.new_group);
            type(g, "Trip");
            pick(g, 1);
            System.setProperty("redbird.backend", slowUrl);
            top(g).findViewById(R.id.create_group).performClick();
            answerAfterLeaving(slow, () -> {
                // The wait dialog is dismissed and the screen left before the 500 answer arrives;
                // the test passes if nothing throws afterwards.
                ShadowDialog.getLatestDialog().cancel();
                g.onBackPressed();
            });
        } finally {
            System.setProperty("redbird.backend", backend);
        }
    }

    @Test
    public void memberListLeavesTheAdminOutAndSendsBareNumbers() {
        // There are three members and the first is marked admin; the adapter shows the other two
        // and joins their numbers with the '+' and spaces removed.
        ArrayList<Member> members = new ArrayList<>();
        for (String num : new String[] {"+34 611 000 001", "+34 611 000 002", "611000003"}) {
            Member m = new Member();
            m.setPhone(num);
            m.setAdmin(members.isEmpty());
            members.add(m);
        }
        MemberAdapter adapter = new MemberAdapter(members, RuntimeEnvironment.getApplication());
        assertEquals(2, adapter.getItemCount());
        assertEquals("34611000002,611000003", adapter.getMembers());
        // An empty list gives an empty string, and this call accepts a null context.
        assertEquals("", new MemberAdapter(new ArrayList<>(), null).getMembers());
    }

    @Test
    public void fencesFromTheDrawer() throws Exception {
        // Zed becomes the current user, so the fence written below with fenceable_type "user" and
        // Zed's id belongs to the current user.
        long zed = register("zed", "+34611000009");
        user("zed@groups.example", "+34611000009");
        FencesActivity f = open(FencesActivity.class, R.id.nav_fences);
        assertTrue(TestSupport.screen(f).contains("No safe zones yet."));
        // The first visit shows an explanatory dialog alongside the empty-list text.
        assertEquals("Safe zones are areas set up for your groups. You get notified when a member enters or leaves one.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Adds a fence straight into the store file, keeping any fences already there; opening the
        // screen again must then list it.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(store.toPath())));
        JSONArray fences = data.optJSONArray("fences");
        data.put("fences", (fences != null ? fences : new JSONArray()).put(new JSONObject().put("id", 7).put("name", "Home zone")
                .put("fenceable_type", "user").put("fenceable_id", zed)
                .put("positions", new JSONArray().put(new JSONObject().put("lat", 40.4).put("lng", -3.7)))));
        Files.write(store.toPath(), data.toString().getBytes());
        f = open(FencesActivity.class, R.id.nav_fences);
        String screen = TestSupport.screen(f);
        assertTrue(screen, screen.contains("Home zone") && !screen.contains("No safe zones yet."));
    }

    /**
     * Calls the backend's register endpoint and returns the id from its JSON answer; '+' is sent
     * as %2B so the query string does not turn it into a space.
     */
    private static long register(String name, String num) throws Exception {
        try (InputStream in = new URL(System.getProperty("redbird.backend") + "/register?email=" + name
                + "@groups.example&numero=" + num.replace("+", "%2B")).openStream()) {
            return new JSONObject(new String(in.readAllBytes())).getLong("id");
        }
    }

    /**
     * Writes the flags and identity the app reads at start; commit stores them synchronously
     * before any activity is built.
     */
    private static void user(String email, String num) {
        RuntimeEnvironment.getApplication().getSharedPreferences("R32dsg#$%^&($#QERTF@$%", 0).edit()
                .putBoolean("app_has_config", true).putBoolean("register", true)
                .putString("user_email", email).putString("user_name", "Me").putString("my_num", num).commit();
    }

    /** Opens MainActivity, picks the drawer item and follows the screen it starts. */
    private static <T extends Activity> T open(Class<T> cls, int item) throws Exception {
        // Each call builds a new MainActivity, so the screen it returns always starts from a fresh
        // load.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForBackend();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        T screen = TestSupport.next(main, cls);
        TestSupport.waitForBackend();
        TestSupport.idle(100);
        return screen;
    }

    private JSONObject group(String name) throws Exception {
        JSONArray groups = new JSONObject(new String(Files.readAllBytes(store.toPath()))).getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("name").equals(name)) return groups.getJSONObject(i);
        }
        return null;
    }

    /** Takes the request, lets the screen show its wait dialog, runs {@code leave}, then answers 500. */
    private static void answerAfterLeaving(ServerSocket server, Runnable leave) throws Exception {
        // accept gives up after ten seconds, so a request that never comes fails the test instead
        // of hanging it.
        server.setSoTimeout(10000);
        try (Socket s = server.accept()) {
            // The idle lets the app put up its wait dialog before leave runs.
            TestSupport.idle(100);
            leave.run();
            // A 500 with an empty body sends the app down its failure path after the screen is
            // gone.
            s.getOutputStream().write("HTTP/1.1 500 Busy\r\nContent-Length: 0\r\n\r\n".getBytes());
            TestSupport.waitForBackend();
        }
    }

    /** The view of the fragment on top of the groups screen. */
    private static View top(Activity a) {
        // The last fragment in the list is taken as the one on top.
        List<android.support.v4.app.Fragment> f = ((GroupsActivity) a).fragmentManager.getFragments();
        return f.get(f.size() - 1).getView();
    }

    private static void click(Activity a, int id) {
        top(a).findViewById(id).performClick();
        TestSupport.idle(100);
    }

    private static void type(Activity a, String text) {
        ((TextView) top(a).findViewById(R.id.group_name)).setText(text);
    }

    /** Picks contact row {@code row} from the contacts, as the picker would answer. */
    private static void pick(Activity a, int row) throws Exception {
        // The recorded picker intent is answered with a phone URI whose last segment is the
        // CONTACTS row, which the Contacts provider reads back from the query's first selection
        // argument.
        click(a, R.id.add_member);
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "" + row)));
        TestSupport.waitForBackend();
        TestSupport.idle(100);
    }

    /** The snackbar's text; lets it time out so the next one stands alone. */
    private static String snack(Activity a) {
        TestSupport.idle(100);
        // Read right after the snackbar appears, before the 5000 ms idle lets it time out.
        TextView t = a.findViewById(android.support.design.R.id.snackbar_text);
        TestSupport.idle(5000);
        return t == null ? null : t.getText().toString();
    }

    private static TextView find(View v, String text) {
        // Depth-first search for the first TextView whose text equals the given string; returns
        // null when none matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }
}
