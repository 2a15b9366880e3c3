/*
 * Builds a new group or edits an existing one. Members come from the contact picker. Each one is
 * checked by exist against the own number and the current list, then by a /findUserNum request,
 * and only a "1" answer adds it. Pressing create sends the name, user email and members to
 * /saveGroup, or to /editGroup with the group id when setGroup supplied a group, and reports the
 * result to the host through OnFragmentInteractionListener. The group being edited survives
 * recreation as JSON in the saved state.
 */
package com.jalnetix.redbird.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.jalnetix.redbird.R;
import com.jalnetix.redbird.activities.GroupsActivity;
import com.jalnetix.redbird.listeners.OnFragmentInteractionListener;
import com.jalnetix.redbird.model.Group;
import com.jalnetix.redbird.model.Member;
import com.jalnetix.redbird.tasks.RequestBaseHttp;
import com.jalnetix.redbird.ui.MemberAdapter;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupFragment extends Fragment {
    /**
     * Set in onAttach, which rejects any host that does not implement the interface.
     */
    OnFragmentInteractionListener mListener;
    /**
     * Request code for the contact picker. onActivityResult does not check it.
     */
    private final static int ADD_CONTACT=1;
    View mView;
    Context mContext;
    RecyclerView mRecyclerView;
    MemberAdapter mMemberAdapter;
    ArrayList<Member> mMemberList;
    /**
     * The user's own number from preferences, or "" when none is stored. exist rejects contacts
     * whose phone contains it.
     */
    String myNum;
    /**
     * Non-null only in edit mode. It decides between /saveGroup and /editGroup and how the result
     * is reported.
     */
    Group mGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        myNum = mContext.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", Context.MODE_PRIVATE)
                .getString("my_num", "");
        mView = inflater.inflate(R.layout.fragment_create_group, container, false);
        final TextView tvGroupName = (TextView) mView.findViewById(R.id.group_name);
        // A recreated edit view gets its group back from the saved state.
        if(mGroup == null && savedInstanceState != null) {
            Group saved = new Gson().fromJson(savedInstanceState.getString("group"), Group.class);
            if(saved != null) setGroup(saved);
        }
        // Kept across view recreation, so members added earlier in this fragment instance stay
        // listed.
        if(mMemberList == null) mMemberList = new ArrayList<>();
        if(mMemberAdapter == null) mMemberAdapter = new MemberAdapter(mMemberList, getActivity());

        // In edit mode, the name field starts with the current group name.
        if(mGroup != null) tvGroupName.setText(mGroup.getGroupName());

        mRecyclerView = (RecyclerView) mView.findViewById(R.id.memberListCreated);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mMemberAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        mView.findViewById(R.id.create_group).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                final String groupName = tvGroupName.getText().toString();
                // Creating needs both a non-empty name and at least one member. Otherwise a
                // snackbar names what is missing.
                if(!groupName.isEmpty()) {
                    if (mMemberList.size() > 0) {
                        createGroup(groupName);
                    } else {
                        Snackbar.make(view, getString(R.string.no_member), Snackbar.LENGTH_SHORT).show();
                    }
                } else{
                    Snackbar.make(view, getString(R.string.no_name_group), Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        mView.findViewById(R.id.add_member).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent contact_picker = new Intent(Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(contact_picker, ADD_CONTACT);
            }
        });
        return mView;
    }

    private void createGroup(String groupName){
        SharedPreferences mPreferences = mContext.getSharedPreferences("R32dsg#$%^&($#QERTF@$%", Context.MODE_PRIVATE);
        String userEmail = mPreferences.getString("user_email", null);
        String url = "/saveGroup";
        RequestParams params = new RequestParams();
        // Spaces in the name are sent as "@". For example, "Night Shift" goes out as
        // "Night@Shift".
        params.put("name", groupName.replace(" ", "@"));
        // userEmail is null when no email was stored.
        params.put("email",userEmail);
        params.put("members", mMemberAdapter.getMembers());
        if(mGroup != null) {
            params.put("id", mGroup.getId());
            // Editing sends the group id and switches the endpoint.
            url = "/editGroup";
        }
        final ProgressDialog progress = new ProgressDialog(mContext);
        // The Group handed to the listener is built locally from the current name and member list;
        // its id comes from the server's answer.
        final Group group = new Group();
        group.setGroupName(groupName);
        group.setMembers(mMemberList);

        // onStart shows the progress dialog. Both result callbacks dismiss it, but only while the
        // fragment is still added.
        RequestBaseHttp.get(url, params, new TextHttpResponseHandler(){
            @Override
            public void onStart(){
                progressDialog(progress, getString(R.string.forgot_passcode_wait_dialog));
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response){
                // The user may have left the screen before the answer came.
                if(!isAdded()) return;
                progress.dismiss();
                try {
                    // If the response has no numeric id, the error is printed and the group is
                    // reported without an id being set here.
                    group.setId(new JSONObject(response).getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(mGroup != null) {
                    Snackbar.make(mView, getString(R.string.group_edited), Snackbar.LENGTH_LONG).show();
                    // replace the old group with the edited one
                    mListener.OnInteractionListener(GroupsActivity.REMOVE_GROUP, mGroup);
                    mListener.OnInteractionListener(GroupsActivity.ADD_GROUP, group);
                }else {
                    Snackbar.make(mView, getString(R.string.group_created), Snackbar.LENGTH_LONG).show();
                    // A new group goes to the host through OnAddedGroup, instead of the ADD_GROUP
                    // call used for edits.
                    mListener.OnAddedGroup(group);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e){
                if(!isAdded()) return;
                progress.dismiss();
                Snackbar.make(mView, getString(R.string.group_cant_created), Snackbar.LENGTH_LONG).show();
            }
        });

    }

    private void addMember(final Member member){
        final ProgressDialog progress = new ProgressDialog(mContext);

        RequestParams params = new RequestParams();
        // Spaces and plus signs are stripped before the lookup. For example, "+34 600 111 222" is
        // sent as "34600111222".
        params.put("num", member.getPhone().replace(" ","").replace("+",""));
        RequestBaseHttp.get("/findUserNum",params, new TextHttpResponseHandler(){
            @Override
            public void onStart(){
                progressDialog(progress, getString(R.string.forgot_passcode_wait_dialog));
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response){
                // The user may have left the screen before the answer came.
                if(!isAdded()) return;
                progress.dismiss();
                // Only the exact answer "1" counts as a registered user. Any other body shows the
                // not-registered snackbar.
                if(response.equals("1")) {
                    mMemberList.add(member);
                    mMemberAdapter.notifyDataSetChanged();
                }else {
                    Snackbar.make(mView, getString(R.string.no_register_member), Snackbar.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e){
                if(!isAdded()) return;
                progress.dismiss();
                Snackbar.make(mView, getString(R.string.group_cant_created), Snackbar.LENGTH_LONG).show();
            }
        });

    }

    /**
     * A contact counts as present when its phone contains the own number, or when any listed phone
     * contains its phone. The match is by substring, so a listed "+34600111222" blocks a new
     * "600111222".
     */
    private boolean exist(Member member) {
        String phoneNew = member.getPhone();
        String phoneList;
        if(phoneNew.contains(myNum)) return true;
        else {
            for (Member m : mMemberList) {
                phoneList = m.getPhone();
                if (phoneList.contains(phoneNew)) return true;
            }
        }
        return false;
    }

    /**
     * Call before onCreateView, because onCreateView only creates a list and adapter when none
     * exist yet. The members are copied, so a left edit does not change the group.
     */
    public void setGroup(Group group) {
        mGroup = group;
        mMemberList = new ArrayList<>(group.getMembers());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the group is saved, not the member list, which setGroup rebuilds from the group on
        // restore. A null group is written as JSON null and read back as null.
        outState.putString("group", new Gson().toJson(mGroup));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);

        // Any OK result is treated as a picked contact, since requestCode is not checked.
        if (resultCode == Activity.RESULT_OK) {
            Uri contact_data = data.getData();
            // The last path segment of the returned URI is handed to Member.getMember to build the
            // member.
            Member member = Member.getMember(mContext, contact_data.getLastPathSegment());
            if(!exist(member)) addMember(member);
            else Snackbar.make(mView, getString(R.string.member_duplicate), Snackbar.LENGTH_LONG).show();

        }
    }

    private void progressDialog(ProgressDialog progress, CharSequence dialogString){
        progress.setMessage(dialogString);
        progress.setIndeterminate(false);
        // Cancelable, so the user can close the dialog while the request keeps running.
        progress.setCancelable(true);
        progress.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof OnFragmentInteractionListener){
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

}
