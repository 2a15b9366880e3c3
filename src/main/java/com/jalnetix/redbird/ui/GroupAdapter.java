/*
 * Lists groups by name and routes user actions to an OnFragmentInteractionListener. Tapping a row
 * reports its group through OnClickGroupListener, and tapping its clear icon opens a confirmation
 * dialog whose yes button reports the group with GroupsActivity.DELETE_GROUP. The adapter does not
 * remove the group itself on that path; the listener only receives it. setListContent replaces the
 * whole list and redraws every row. The bind code, the dialog and the holders all read the same
 * list and listener.
 */
package com.jalnetix.redbird.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.activities.GroupsActivity;
import com.jalnetix.redbird.listeners.OnFragmentInteractionListener;
import com.jalnetix.redbird.model.Group;

import java.util.ArrayList;

/**
 * <pre>
 *     GroupAdapter
 *
 *         This Class manage the content of the group list
 *         and manage the (OnClickGroupListener) which is a call back
 *
 * </pre>
 */
public class GroupAdapter
        extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {
    private ArrayList<Group> mGroupList;
    /**
     * Receives both row taps and delete confirmations; it is final and called without a null
     * check, so it must be supplied.
     */
    private final OnFragmentInteractionListener mListener;

    public GroupAdapter(ArrayList<Group> groupList, OnFragmentInteractionListener listener) {
        mGroupList = groupList;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // mGroup is stored on each bind because the row click listener, set once in the holder
        // constructor, reads it at click time; a recycled holder therefore reports the group it
        // currently shows.
        holder.mGroup = mGroupList.get(position);
        holder.mGroupName.setText(mGroupList.get(position).getGroupName());
        // The position is read at click time with getAdapterPosition rather than taken from the
        // position argument, so a row that moved after binding still points at its current entry.
        holder.mGroupClear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dialog(view, holder.getAdapterPosition());
            }
        });


    }

    /**
     * Update the RecyclerView list with the given groups
     *
     * @param groupList
     */
    public void setListContent(ArrayList<Group> groupList) {
        // The new list replaces the old reference rather than being copied into it, and
        // notifyDataSetChanged rebinds every row because no finer change is known.
        mGroupList = groupList;
        notifyDataSetChanged();
    }
    /**
     *   Build a simple dialog for removing a group
     * @param view
     * @param adapterPos
     */
    private void dialog(View view, final int adapterPos) {
        Context context = view.getContext();
       AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
        String description = context.getString(R.string.group_want_deleted);
        // The resource text is used as a format string with the group's name as its argument,
        // found by the position passed in at click time.
        description = String.format(description, mGroupList.get(adapterPos).getGroupName());
        // chain methods to configure the dialog
        alertDialogBuilder.setTitle(context.getString(R.string.group_delete));
        alertDialogBuilder.setMessage(description);
        alertDialogBuilder.setPositiveButton(context.getString(R.string.forgot_passcode_dialog_yes),
                                             new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(DialogInterface dialog, int id) {
                                                     // The group is fetched again from mGroupList when
                                                     // yes is pressed, so the index must still be valid
                                                     // then; the dialog only reports the group and leaves
                                                     // removal to the listener.
                                                     mListener
                                                             .OnInteractionListener(GroupsActivity.DELETE_GROUP,
                                                                                    mGroupList
                                                                                            .get(adapterPos));
                                                     dialog.cancel();
                                                 }
                                             });
        alertDialogBuilder.setNegativeButton(context.getString(R.string.forgot_passcode_dialog_no),
                                             new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(DialogInterface dialog, int id) {
                                                     dialog.cancel();
                                                 }
                                             });
        // create and show the alert dialog
        alertDialogBuilder.create().show();
    }

    @Override
    public int getItemCount() {
        return mGroupList.size();
    }

    public final class ViewHolder
            extends RecyclerView.ViewHolder {
        private TextView mGroupName;
        private ImageView mGroupClear;
        private Group mGroup;

        private ViewHolder(View view) {
            super(view);
            mGroupName = (TextView) view.findViewById(R.id.groupName);
            mGroupClear = (ImageView) view.findViewById(R.id.groupClear);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.OnClickGroupListener(mGroup);
                }
            });
        }

        /**
         * Removes the entry, animates its removal, then marks every remaining row changed so the
         * rows that shifted are rebound at their new positions.
         */
        public void removeAt(int position) {
            mGroupList.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(0, mGroupList.size());
        }
    }

}
