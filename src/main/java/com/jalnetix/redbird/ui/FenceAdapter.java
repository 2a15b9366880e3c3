/*
 * Shows each fence in the given list as a row holding only its name, inflated from the fence row
 * layout. The adapter keeps the caller's list by reference, so changes made to that list appear
 * only after the caller notifies the adapter.
 */
package com.jalnetix.redbird.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.model.Fence;

import java.util.ArrayList;

public class FenceAdapter
        extends RecyclerView.Adapter<FenceAdapter.ViewHolder> {
    private ArrayList<Fence> mFencesList;

    public FenceAdapter(ArrayList<Fence> fenceList) {
        mFencesList = fenceList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_fence, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The bound fence is kept on the holder so code holding the row can reach it, and it is
        // set again on every bind because holders are recycled across positions.
        holder.mFence = mFencesList.get(position);
        holder.mFenceName.setText(mFencesList.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return mFencesList.size();
    }

    public class ViewHolder
            extends RecyclerView.ViewHolder {
        public TextView mFenceName;
        public Fence mFence;

        public ViewHolder(View view) {
            super(view);
            mFenceName = (TextView) view.findViewById(R.id.groupName);
        }
    }
}
