/*
 * Keeps the app's local SQLite store of saved places, fences with their vertex lists, groups, and
 * members with per-group admin flags. onCreate builds all seven tables at version 1, and onUpgrade
 * does nothing. Each store method writes a model object as rows, and each load method reads rows
 * back into new objects. Vertexes attach to fences by the model's fence id, and members attach to
 * groups through groups_users, joined on the member's server id. The data methods each fetch the
 * writable database themselves; storeFences and deleteAllFences close it afterwards, while the
 * rest leave it open. deleteAllGroups clears group data but leaves fences and places.
 */
package com.jalnetix.redbird.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DataBase extends SQLiteOpenHelper {

    private static final String DB_NAME = "redbird_db";
    // Fence
    private static final String T_FENCES = "fences";
    private static final String FENCES_ID = "fence_id";
    private static final String FENCES_NAME = "name";
    private static final String FENCES_GROUP_ID = "group_id";
    // Coordinates
    private static final String T_COORDINATES = "vertexes";
    private static final String COORDINATES_FENCE_ID = "fence_id";
    private static final String COORDINATES_LATITUDE = "lat";
    private static final String COORDINATES_LONGITUDE = "lng";
    // Groups
    private static final String T_GROUPS = "groups";
    private static final String GROUPS_ID = "id";
    private static final String GROUPS_NAME = "name";
    //Groups_TO_fences
    private static final String T_GROUPS_FENCES = "groups_fences";
    private static final String GROUPS_FENCES_GROUP_ID = "backend_group_id";
    private static final String GROUPS_FENCES_FENCES_ID = "backend_fence_id";
    //Members
    private static final String T_MEMBERS = "users";
    private static final String MEMBER_ID = "id";
    private static final String MEMBER_SERVER_ID = "server_id";
    private static final String MEMBER_EMAIL = "email";
    private static final String MEMBER_NUMBER = "number";
    private static final String MEMBER_NAME = "name";
    //Member_TO_groups
    private static final String T_GROUPS_MEMBERS = "groups_users";
    private static final String GROUPS_MEMBERS_GROUP_ID = "group_id";
    private static final String GROUPS_MEMBERS_MEMBER_ID = "user_id";
    private static final String GROUPS_MEMBERS_ADMIN = "admin";
    // Places_saved
    private static final String T_PLACES = "places";
    private static final String PLACES_ID = "id";
    private static final String PLACES_PLACES_ID = "places_id";
    private static final String PLACES_NAME = "places_name";
    private static final String PLACES_ADDRESS = "places_address";
    private static final String PLACES_LAT = "places_lat";
    private static final String PLACES_LONG = "places_long";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which is empty, so existing tables keep
     * their old schema.
     */
    private static final int DB_VERSION = 1;

    private static final String CREATE_PLACES =
            "CREATE TABLE " + T_PLACES + " (" + PLACES_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PLACES_PLACES_ID + " TEXT, " + PLACES_ADDRESS + " TEXT, " + PLACES_NAME + " TEXT, " + PLACES_LAT + " DOUBLE, " + PLACES_LONG + " DOUBLE)";

    /**
     * Fence rows have their own autoincrement id besides fence_id; vertexes link to fence_id, the
     * model's id, not to this row id.
     */
    private static final String CREATE_FENCES =
            "CREATE TABLE " + T_FENCES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, " + FENCES_ID + " INTEGER, " + FENCES_NAME
                    + " TEXT, " + FENCES_GROUP_ID + " INTEGER)";

    /**
     * Latitude and longitude are TEXT columns, so the doubles put here are stored as text, and
     * loadAllFences parses them back with Double.parseDouble.
     */
    private static final String CREATE_VERTEXES =
            "CREATE TABLE " + T_COORDINATES + " (" + COORDINATES_FENCE_ID + " INTEGER, " + COORDINATES_LATITUDE + " TEXT, " + COORDINATES_LONGITUDE + " TEXT" + ")";

    /**
     * storeGroup writes the model's id straight into id, so that row does not take an
     * autoincrement value.
     */
    private static final String CREATE_GROUPS =
            "CREATE TABLE " + T_GROUPS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, " + GROUPS_NAME + " TEXT)";

    private static final String CREATE_GROUPS_FENCES =
            "CREATE TABLE " + T_GROUPS_FENCES + " (" + GROUPS_FENCES_GROUP_ID + " INTEGER, " + GROUPS_FENCES_FENCES_ID + " INTEGER)";

    private static final String CREATE_MEMBERS =
            "CREATE TABLE " + T_MEMBERS + " (" + MEMBER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + MEMBER_SERVER_ID + " INTEGER, " + MEMBER_EMAIL + " TEXT, " + MEMBER_NUMBER + " TEXT, " + MEMBER_NAME + " TEXT)";

    /**
     * SQLite has no boolean type; booleans put through ContentValues are stored as 1 or 0, which
     * loadMembers compares to 1.
     */
    private static final String CREATE_GROUPS_MEMBERS =
            "CREATE TABLE " + T_GROUPS_MEMBERS + " (" + GROUPS_MEMBERS_GROUP_ID + " INTEGER, " + GROUPS_MEMBERS_MEMBER_ID + " INTEGER, " + GROUPS_MEMBERS_ADMIN + " BOOLEAN)";

    public DataBase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; no table refers to another by
        // constraint, so the order of these statements does not matter.
        db.execSQL(CREATE_PLACES);
        db.execSQL(CREATE_FENCES);
        db.execSQL(CREATE_VERTEXES);
        db.execSQL(CREATE_GROUPS);
        db.execSQL(CREATE_GROUPS_FENCES);
        db.execSQL(CREATE_MEMBERS);
        db.execSQL(CREATE_GROUPS_MEMBERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void storePlace(Places place) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PLACES_PLACES_ID, place.getPlaceId());
        values.put(PLACES_NAME, place.getName());
        values.put(PLACES_ADDRESS, place.getAddress());
        values.put(PLACES_LAT, place.getLat());
        values.put(PLACES_LONG, place.getLng());

        // insert returns the new row id, or -1 on failure, and that value becomes the place id
        // that deletePlace later takes.
        place.setId((int) db.insert(T_PLACES, null, values));

    }

    public void deleteAllGroups() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Clears the links first, then members, groups and the groups_fences links; fences and
        // their vertexes stay, and deleteAllFences clears those.
        db.execSQL("DELETE FROM " + T_GROUPS_MEMBERS);
        db.execSQL("DELETE FROM " + T_MEMBERS);
        db.execSQL("DELETE FROM " + T_GROUPS);
        db.execSQL("DELETE FROM " + T_GROUPS_FENCES);
    }

    public ArrayList<Places> loadAllPlaces() {

        ArrayList<Places> allPlaces = new ArrayList<Places>();

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor data = db.rawQuery("SELECT * FROM " + T_PLACES, null);
        // An empty table yields an empty list.
        if (data.getCount() > 0) {
            if (data.moveToFirst()) {
                do {
                    Places place = new Places();

                    place.setId(data.getInt(data.getColumnIndex(PLACES_ID)));
                    place.setPlaceId(data.getString(data.getColumnIndex(PLACES_PLACES_ID)));
                    place.setName(data.getString(data.getColumnIndex(PLACES_NAME)));
                    place.setAddress(data.getString(data.getColumnIndex(PLACES_ADDRESS)));
                    place.setLat(data.getDouble(data.getColumnIndex(PLACES_LAT)));
                    place.setLng(data.getDouble(data.getColumnIndex(PLACES_LONG)));

                    allPlaces.add(place);

                } while (data.moveToNext());

            }
        }
        data.close();
        return allPlaces;
    }

    public void deletePlace(int place) {

        SQLiteDatabase db = this.getWritableDatabase();
        // The int is inlined as a quoted literal; the integer affinity of the id column converts
        // it, so '7' matches row 7.
        db.execSQL("DELETE FROM " + T_PLACES + " WHERE " + PLACES_ID + " = '" + place + "'");

    }

    public void storeFences(Fence fence) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FENCES_NAME, fence.getName());
        values.put(FENCES_ID, fence.getId());
        values.put(FENCES_GROUP_ID, fence.getGroupId());

        // Both branches overwrite the value put just above and leave an integer in group_id, since
        // the column's integer affinity turns the text "0" into 0.
        if (fence.getGroupId() == 0) {
            values.put(FENCES_GROUP_ID, "0");
        } else {
            values.put(FENCES_GROUP_ID, fence.getGroupId());
        }
        // No transaction wraps the fence row and its vertexes, so each insert commits on its own.
        db.insert(T_FENCES, null, values);

        Coordinates[] coordinates = fence.getCoordinates();

        // One vertexes row per coordinate, keyed by the fence's model id; an empty array stores
        // the fence with no vertexes. Storing the same fence id twice adds a second fence row and
        // a second set of vertexes.
        for ( Coordinates coo : coordinates ) {
            ContentValues values2 = new ContentValues();
            values2.put(COORDINATES_FENCE_ID, fence.getId());
            values2.put(COORDINATES_LATITUDE, coo.getLatitude());
            values2.put(COORDINATES_LONGITUDE, coo.getLongitude());
            db.insert(T_COORDINATES, null, values2);
        }

        // Closing here means the next call reopens the database through getWritableDatabase.
        db.close();
    }

    public void deleteAllFences() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Vertexes go first, then fences; groups and places are left as they are.
        db.execSQL("DELETE FROM " + T_COORDINATES);
        db.execSQL("DELETE FROM " + T_FENCES);
        db.close();
    }

    public ArrayList<Fence> loadAllFences() {
        ArrayList<Fence> allFences = new ArrayList<Fence>();

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor fence = db.rawQuery("SELECT * FROM " + T_FENCES, null);
        if (fence.getCount() > 0) {
            if (fence.moveToFirst()) {
                do {
                    Fence oneFence = new Fence();

                    oneFence.setName(fence.getString(fence.getColumnIndex(FENCES_NAME)));
                    oneFence.setGroupId(fence.getInt(fence.getColumnIndex(FENCES_GROUP_ID)));
                    oneFence.setId(fence.getInt(fence.getColumnIndex(FENCES_ID)));

                    // One vertex query runs per fence row and gathers every vertexes row with this
                    // fence_id, so two fence rows that share an id each get both sets.
                    Cursor coordinates = db.rawQuery("SELECT * FROM " + T_COORDINATES + " WHERE " + COORDINATES_FENCE_ID + " = '" + oneFence.getId() + "'", null);
                    List<Coordinates> someCoo = new ArrayList<>();

                    if (coordinates.getCount() > 0) {
                        if (coordinates.moveToFirst()) {
                            do {
                                Coordinates coo = new Coordinates();
                                coo.setLatitude(Double.parseDouble(coordinates.getString(coordinates.getColumnIndex(COORDINATES_LATITUDE))));
                                coo.setLongitude(Double.parseDouble(coordinates.getString(coordinates.getColumnIndex(COORDINATES_LONGITUDE))));
                                someCoo.add(coo);
                            } while (coordinates.moveToNext());
                        }
                    }
                    coordinates.close();

                    // A fence with no vertexes gets an empty array, never null.
                    oneFence.setCoordinates(someCoo.toArray(new Coordinates[someCoo.size()]));

                    allFences.add(oneFence);
                } while (fence.moveToNext());

            }
        }
        fence.close();
        return allFences;
    }

    /**
     * Inserts the group, then for each member a users row (replacing the row of the same server
     * id, as members are shared between groups) and a groups_users link carrying the admin flag.
     */
    public void storeGroup(Group newGroup) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // The model id goes into the primary key column, so inserting an id already present fails.
        // insert then returns -1 without throwing, and the member loop still runs.
        values.put(GROUPS_ID, newGroup.getId());
        values.put(GROUPS_NAME, newGroup.getGroupName());

        db.insert(T_GROUPS, null, values);

        List<Member> members = newGroup.getMembers();

        for (Member member : members) {
            ContentValues values1 = new ContentValues();

            values1.put(MEMBER_SERVER_ID, member.getId());
            values1.put(MEMBER_EMAIL, member.getEmail());
            values1.put(MEMBER_NUMBER, member.getPhone());
            values1.put(MEMBER_NAME, member.getName());

            // Deleting by server id first keeps one users row per member, so the details from the
            // group stored last win. Links from other groups still find that row because they join
            // on server id.
            db.delete(T_MEMBERS, MEMBER_SERVER_ID + " = ?", new String[] {String.valueOf(member.getId())});
            db.insert(T_MEMBERS, null, values1);

            ContentValues values2 = new ContentValues();

            values2.put(GROUPS_MEMBERS_GROUP_ID, newGroup.getId());
            // The link stores the member's server id, which loadMembers joins against
            // users.server_id, not users.id.
            values2.put(GROUPS_MEMBERS_MEMBER_ID, member.getId());
            values2.put(GROUPS_MEMBERS_ADMIN, member.isAdmin());

            db.insert(T_GROUPS_MEMBERS, null, values2);
        }

    }

    public ArrayList<Group> loadGroups() {

        ArrayList<Group> groupList = new ArrayList<Group>();

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor data = db.rawQuery("SELECT *  FROM " + T_GROUPS, null);

        if (data.getCount() > 0) {
            if (data.moveToFirst()) {
                do {

                    Group group = new Group();

                    group.setGroupName(data.getString(data.getColumnIndex(GROUPS_NAME)));
                    group.setId(data.getInt(data.getColumnIndex(GROUPS_ID)));
                    // Each group's members are loaded with a separate query.
                    group.setMembers(loadMembers(group.getId()));

                    groupList.add(group);
                } while (data.moveToNext());
            }
        }

        data.close();
        return groupList;
    }

    private ArrayList<Member> loadMembers(int id_grupo) {

        ArrayList<Member> memberList = new ArrayList<Member>();

        SQLiteDatabase db = this.getWritableDatabase();
        // Joins the links to users on server id and keeps only this group's rows. The admin flag
        // comes from the link, so one member can be admin in one group and not in another. A
        // member linked twice to the same group appears twice.
        Cursor data = db.rawQuery("SELECT " + T_MEMBERS + ".*, " + T_GROUPS_MEMBERS + "." + GROUPS_MEMBERS_ADMIN
                + " FROM " + T_MEMBERS + " JOIN " + T_GROUPS_MEMBERS +
                " ON (" + T_GROUPS_MEMBERS + "." + GROUPS_MEMBERS_MEMBER_ID + " = " + T_MEMBERS + "." + MEMBER_SERVER_ID + ")" +
                " WHERE " + T_GROUPS_MEMBERS + "." + GROUPS_MEMBERS_GROUP_ID + " = '" + id_grupo + "'", null);

        if (data.getCount() > 0) {
            if (data.moveToFirst()) {
                do {

                    Member member = new Member();
                    member.setPhone(data.getString(data.getColumnIndex(MEMBER_NUMBER)));
                    member.setEmail(data.getString(data.getColumnIndex(MEMBER_EMAIL)));
                    member.setName(data.getString(data.getColumnIndex(MEMBER_NAME)));
                    // The member's server id, which the join used.
                    member.setId(data.getInt(data.getColumnIndex(MEMBER_SERVER_ID)));
                    // An admin value stored as 1 reads true; 0 or null reads false.
                    member.setAdmin(data.getInt(data.getColumnIndex(GROUPS_MEMBERS_ADMIN)) == 1);

                    memberList.add(member);


                } while (data.moveToNext());
            }
        }

        data.close();

        return memberList;
    }

}
