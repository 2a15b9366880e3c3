/*
 * Binds each Places entry of a list to a place_row view showing its name and address. Tapping a
 * row hands the place at the holder's current adapter position to the hosting PlacesActivity's
 * response method. The options button opens a popup whose delete item removes the place from the
 * activity's database, then from the list, then tells RecyclerView which row went. The list is the
 * caller's own object, so the caller and the adapter see the same removals.
 */
package com.jalnetix.redbird.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.activities.PlacesActivity;
import com.jalnetix.redbird.model.Places;

import java.util.ArrayList;

/**
 * Lists the saved places (name and address). Tapping a row returns the place to PlacesActivity;
 * the row's menu deletes it.
 */
public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.ViewHolder> {

    private final ArrayList<Places> mPlaces;
    private final PlacesActivity mActivity;

    /**
     * @param places  the places, held by reference
     * @param context the hosting PlacesActivity
     */
    public PlaceAdapter(ArrayList<Places> places, Context context) {
        mPlaces = places;
        // The cast throws ClassCastException for any other context, so the adapter can only be
        // built with a PlacesActivity.
        mActivity = (PlacesActivity) context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.place_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Places place = mPlaces.get(position);
        holder.mName.setText(place.getName());
        holder.mAddress.setText(place.getAddress());
    }

    @Override
    public int getItemCount() {
        return mPlaces.size();
    }

    /**
     * The position is the adapter position read when the options button was tapped, not when the
     * menu item is chosen.
     */
    private void showMenu(View anchor, final int position) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.inflate(R.menu.place_menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning false leaves any item other than delete unconsumed.
                if (item.getItemId() != R.id.place_delete) {
                    return false;
                }
                // The database row goes first, using the id read from the list before the entry is
                // removed; after remove the same index would point at the next place.
                mActivity.dataBase.deletePlace(mPlaces.get(position).getId());
                mPlaces.remove(position);
                // notifyItemRemoved keeps the other rows bound and shifts their positions, which
                // the click listeners pick up through getAdapterPosition.
                notifyItemRemoved(position);
                return true;
            }
        });
        popup.show();
    }

    /** Holds one row's views. */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView mName;
        private final TextView mAddress;

        ViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.place_name);
            mAddress = (TextView) view.findViewById(R.id.place_address);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so a row shifted by an earlier deletion
                    // still reports the place it now shows.
                    mActivity.response(mPlaces.get(getAdapterPosition()));
                }
            });
            view.findViewById(R.id.place_options).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(v, getAdapterPosition());
                }
            });
        }
    }
}
