package com.jalnetix.redbird.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalnetix.redbird.model.Coordinates;
import com.jalnetix.redbird.model.DataBase;
import com.jalnetix.redbird.model.Fence;
import com.jalnetix.redbird.model.Group;
import com.jalnetix.redbird.model.Member;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The /getFences answer read into groups, members and fences, and their storage. */
@RunWith(RobolectricTestRunner.class)
public class ParseJsonTest {
    private static final String GOOD = "{'data':{'groups':[{'id':7,'name':'Family','pivot':{'user_id':2},"
            + "'fences':[{'id':4,'name':'School','fenceable_id':7,'positions':[{'lat':1.5,'lng':2.5},{'lat':1.6,'lng':2.6}]}],"
            + "'users':[{'id':2,'email':'ann@x.org','name':'Ann','device':{'num':'+346002'},'pivot':{'admin':true}},"
            + "{'id':1,'email':'me@x.org','name':'Me','device':{'num':'+346001'},'pivot':{'admin':false}}]}],"
            + "'fences':[{'id':3,'name':'Home','fenceable_id':1,'positions':[]}]}}";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void goodAnswerGivesGroupsAndStoresThemWithFences() {
        List<Group> groups = ParseJson.sGroups(GOOD, context);
        Group family = groups.get(0);
        assertEquals("Family 7 admin 2 [School 7: 1.5 2.5, 1.6 2.6, ] [Ann ann@x.org +346002 true, Me me@x.org +346001 false]",
                family.getGroupName() + " " + family.getId() + " admin " + family.getAdminId() + " "
                        + fences(family.getFences()) + " " + members(family.getMembers()));
        DataBase db = new DataBase(context);
        assertEquals("[Home 1: , School 7: 1.5 2.5, 1.6 2.6, ]", fences(db.loadAllFences()));
        Group stored = db.loadGroups().get(0);
        assertEquals("Family 7 [Ann ann@x.org +346002 true, Me me@x.org +346001 false]",
                stored.getGroupName() + " " + stored.getId() + " " + members(stored.getMembers()));

        ParseJson.sGroups(GOOD.replace("School", "Gym").replace("Family", "Work"), context);
        assertEquals("[Home 1: , Gym 7: 1.5 2.5, 1.6 2.6, ]", fences(db.loadAllFences()));
        assertEquals(1, db.loadGroups().size());

        family.setId(8);
        db.storeGroup(family);
        List<Member> shared = db.loadGroups().get(0).getMembers();
        assertEquals("[Ann ann@x.org +346002 true, Me me@x.org +346001 false]", members(shared));
        assertEquals(2, shared.get(0).getId());
    }

    @Test
    public void brokenAnswerGivesNoGroupsAndKeepsTheStoredOnes() {
        ParseJson.sGroups(GOOD, context);
        assertTrue(ParseJson.sGroups("<html>502 Bad Gateway</html>", context).isEmpty());
        assertTrue(ParseJson.sGroups("{'data':{'groups':[{'id':8,'name':'X'}]}}", context).isEmpty());
        assertTrue(ParseJson.sGroups("{'error':'no such user'}", context).isEmpty());
        assertEquals("Family", new DataBase(context).loadGroups().get(0).getGroupName());
        assertEquals(2, new DataBase(context).loadAllFences().size());
    }

    private static String fences(List<Fence> fences) {
        List<String> out = new ArrayList<>();
        for (Fence fence : fences) {
            StringBuilder text = new StringBuilder(fence.getName() + " " + fence.getGroupId() + ": ");
            for (Coordinates c : fence.getCoordinates()) {
                text.append(c.getLatitude()).append(' ').append(c.getLongitude()).append(", ");
            }
            out.add(text.toString());
        }
        return out.toString();
    }

    private static String members(List<Member> members) {
        List<String> out = new ArrayList<>();
        for (Member m : members) {
            out.add(m.getName() + " " + m.getEmail() + " " + m.getPhone() + " " + m.isAdmin());
        }
        return out.toString();
    }
}
