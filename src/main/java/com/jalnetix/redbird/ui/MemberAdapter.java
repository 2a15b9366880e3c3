/*
 * Shows a group's non-admin members with their name and email, and builds a comma-separated phone
 * string from them. The constructor strips the first admin from the caller's list and then keeps
 * that same list, so later removals and addMember calls change the caller's list too. addMember
 * adds without notifying the RecyclerView, so the new row appears only after a later refresh.
 */
package com.jalnetix.redbird.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.model.Member;

import java.util.ArrayList;

public class MemberAdapter
        extends RecyclerView.Adapter<MemberAdapter.ViewHolder> {
    private final ArrayList<Member> mMemberList;

    /**
     * Breaking right after the removal stops the for-each before its iterator advances over the
     * changed list; only the first admin found is removed.
     */
    public MemberAdapter(ArrayList<Member> members, Context context) {
        //Remove admin from member LIst
        for(Member m : members){
            if(m.isAdmin()){
                members.remove(m);
                break;
            }
        }
        mMemberList = members;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_member, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mMember = mMemberList.get(position);
        holder.mContactNameView.setText(mMemberList.get(position).getName());
        holder.mContactPhoneView.setText(mMemberList.get(position).getEmail());
        System.out.println("**** getName "+ mMemberList.get(position).getName());
        System.out.println("**** getEmail "+ mMemberList.get(position).getEmail());
    }

    /**
     * getMembers return a list of member with the phone of each member without space or plus
     * @return the phones separated by commas
     */
    public String getMembers() {
        String data = "";
        for (Member member : mMemberList) {
            // Each phone loses its spaces and plus signs and gets a trailing comma, then the last
            // comma is cut off. For example, phones "+33 6 12" and "44" give "33612,44,", which is
            // returned as "33612,44"; an empty list returns an empty string.
            data = data + member.getPhone().replace(" ", "").replace("+", "").concat(",").trim();
        }
        if (data.isEmpty()) {
            return data;
        }
        return data.substring(0, data.length() - 1);
    }

    public void addMember(Member member) {
        mMemberList.add(member);
    }

    @Override
    public int getItemCount() {
        return mMemberList.size();
    }

    public final class ViewHolder
            extends RecyclerView.ViewHolder {
        private TextView mContactNameView;
        private TextView mContactPhoneView;
        private Member mMember;

        private ViewHolder(View view) {
            super(view);
            mContactNameView = (TextView) view.findViewById(R.id.groupName);
            mContactPhoneView = (TextView) view.findViewById(R.id.memberPhone);
        }

        /**
         * Same removal sequence as the group list: drop the entry, notify its removal, then
         * refresh all remaining rows so their positions stay current.
         */
        private void removeAt(int position) {
            mMemberList.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(0, mMemberList.size());
        }
    }
}
