/*
 * Turns the server's JSON reply into Group objects and replaces the locally stored fences and
 * groups with it. sGroups reads data.groups and data.fences, clears stored fences, stores the
 * user's own fences, then clears groups and stores each parsed group. parseGroup fills in id,
 * name, admin, fences and members, relying on parseFence, parseVertexes and parseMembers.
 * parseFence writes every fence it reads to the database, so group fences end up stored alongside
 * the user's own. Errors are printed rather than rethrown, so callers may get a partial or empty
 * list.
 */
package com.jalnetix.redbird.tasks;

import android.content.Context;

import com.jalnetix.redbird.model.Coordinates;
import com.jalnetix.redbird.model.DataBase;
import com.jalnetix.redbird.model.Fence;
import com.jalnetix.redbird.model.Group;
import com.jalnetix.redbird.model.Member;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ParseJson {


    /**
     * Get groups and fences from json
     */
    public static ArrayList<Group> sGroups(String result , Context context){

        ArrayList<Group> list_group = new ArrayList<Group>();

        Group grupo ;
        JSONObject objRoot;
        JSONObject objgroup;
        JSONArray array_groups;
        JSONArray array_fences_user;
        DataBase db = new DataBase(context);

        try {

            // The expected shape is {"data":{"groups":[...],"fences":[...]}}. A missing key throws
            // here, before anything is deleted, so the result is an empty list and the database is
            // unchanged.
            objRoot = new JSONObject (result);
            objRoot = objRoot.getJSONObject("data");
            array_groups = objRoot.getJSONArray("groups");
            array_fences_user = objRoot.getJSONArray("fences");

            // If parseFence fails partway, fences stored so far remain, stored groups are left as
            // they were, and an empty list is returned.
            db.deleteAllFences();
            parseFence(array_fences_user, context); // parsear geocercas de usuario individual



            // Groups are cleared only after all user fences parsed. Their group fences are added
            // to the fences stored above.
            db.deleteAllGroups();

            int n = array_groups.length();
            for(int i = 0 ; i<n ; i++){

                objgroup = array_groups.getJSONObject(i);
                grupo  = parseGroup(objgroup, context);
                // The group built from grupo, not grupo itself, is both stored and returned.
                Group mgrupo = new Group(grupo);
                db.storeGroup(mgrupo);
                //add Group to list
                list_group.add(mgrupo);
            }





        } catch (JSONException e) {
            System.out.print("**** Error global ****");
        }

        return list_group;
    }

    /**
     * Each section has its own try. A missing "pivot" also leaves id and name unset, because it is
     * read first. A missing "fences" or "users" array leaves only that part unset and keeps the
     * rest.
     */
    private static Group parseGroup(JSONObject objgroup, Context context){


     Group grupo = new Group();
    try {

        JSONObject objPivot = objgroup.getJSONObject("pivot");
        grupo.setId( objgroup.getInt("id") );
          grupo.setGroupName(objgroup.getString("name") );
          // The admin id comes from the group's pivot.user_id, not from a member flag.
          grupo.setAdminId( objPivot.getInt("user_id") );

      } catch (JSONException e) {

          System.out.print("**** Error parseGroup ****");
      }

    //seccion Fence
        try {
            JSONArray array_fences = objgroup.getJSONArray("fences");

            ArrayList<Fence> list_fence = parseFence(array_fences, context);

            grupo.setFences(list_fence);
        } catch (JSONException e) {
            System.out.print("**** Error parseFence ****");
        }

    //Seccion members


        try {
        JSONArray array_members = objgroup.getJSONArray("users");
                              ArrayList<Member> list_members = parseMembers(array_members, context);
                              grupo.setMembers(list_members);
        } catch (JSONException e) {
            System.out.print("**** Error parseMembers ****");
        }

        return grupo;

    }


    /**
     * A failure on one fence aborts the remaining ones, but fences already handled stay in the
     * database.
     */
    private static ArrayList<Fence> parseFence(JSONArray array_fences, Context context ) throws JSONException{
        DataBase db = new DataBase(context);
      ArrayList<Fence> list_fences = new ArrayList<Fence>();
       int  n = array_fences.length();


        for(int j = 0 ; j < n ; j++){

            JSONObject objAux = array_fences.getJSONObject(j);
            Fence fence = new Fence();
            fence.setName( objAux.getString("name") );
            fence.setId( objAux.getInt("id") );
            // fenceable_id is taken as the group id, including for the user's individual fences.
            fence.setGroupId( objAux.getInt("fenceable_id") );

            JSONArray array_vertex = objAux.getJSONArray("positions") ;
            Coordinates[] coordinates = parseVertexes(array_vertex); //parsear vertices
            fence.setCoordinates(coordinates);
            list_fences.add(fence);
            db.storeFences(fence);


        }

        return list_fences;
    }


    /**
     * Each vertex object must have numeric "lat" and "lng". Their order is kept, and an empty
     * array gives a zero-length result.
     */
    private static Coordinates[] parseVertexes(JSONArray array_vertex) throws JSONException{

        ArrayList<Coordinates> list_coord = new ArrayList<Coordinates>();
        int num_vertex = array_vertex.length();

      for(int j = 0 ; j < num_vertex ; j++ ){

          JSONObject objAux = array_vertex.getJSONObject(j);
          Coordinates coordAux = new  Coordinates();
          coordAux.setLatitude(objAux.getDouble("lat"));
          coordAux.setLongitude(objAux.getDouble("lng"));
          System.out.println(   "getLatitude ***** "+coordAux.getLatitude() );
          System.out.println(   "getLatitude *** "+coordAux.getLongitude() );
          list_coord.add(coordAux);

      }

        Coordinates[] array_coord = new Coordinates[list_coord.size()];
        // Because the array passed in has the list's exact size, toArray fills it and returns it.
        array_coord = list_coord.toArray(array_coord);

        return array_coord;
    }

    private static ArrayList<Member> parseMembers(JSONArray array_members, Context context) throws JSONException{

        ArrayList<Member> list_members = new ArrayList<Member>();
        int n = array_members.length();

        for(int i = 0 ; i < n ; i++){

            JSONObject objAux = array_members.getJSONObject(i);
            Member member = new Member();

            member.setId(objAux.getInt("id") );
            member.setEmail(objAux.getString("email"));
            member.setName(objAux.getString("name"));
            // The phone comes from the nested device.num and the admin flag from pivot.admin. One
            // missing field aborts all members of that group, so parseGroup leaves its members
            // unset.
            member.setPhone(objAux.getJSONObject("device").getString("num"));
            member.setAdmin(objAux.getJSONObject("pivot").getBoolean("admin"));
            list_members.add(member);
         }

        return list_members;
    }




/**
 * Prints the group tree, including fences, coordinates and members, to standard output.
 */
private static void showGroups(ArrayList<Group> list_group){

    for(Group grupo : list_group) {
        System.out.println("******* grupo ******");
        System.out.println("**** " + grupo.getGroupName());
        System.out.println("**** " + grupo.getId());
        System.out.println("**** " + grupo.getAdminId());

        System.out.println("***** fence *****");
        for(Fence fence:grupo.getFences()){
           System.out.println("***** " + fence.getName());
           System.out.println("*** " + fence.getGroupId());
           System.out.println("*** " + fence.getId());
            for(Coordinates coordinate : fence.getCoordinates()){
              System.out.println("** " + coordinate.getFenceId());
              System.out.println("** " + coordinate.getLatitude()+ " " + coordinate.getLongitude());
            }

        }
        System.out.println("***** members *****");

        for(Member member: grupo.getMembers()){
            System.out.println("***** " + member.getId());
            System.out.println("***** " + member.getName());
            System.out.println("***** " + member.getPhone());
            System.out.println("***** " + member.getEmail());

        }

    }


}



   }
