package com.jalnetix.redbird.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.model.Contact;

import java.util.ArrayList;

/**
 * <pre>
 *
 * ContactAdapter
 *
 *         This Class manage the content of the contact list
 *         and has a Filterable implementation for search bar
 *
 * </pre>
 */
public class ContactAdapter
        extends RecyclerView.Adapter<ContactAdapter.ViewHolder>
        implements Filterable {
    /**
     * Rows shown on screen. This is the caller's own list, and filtering clears and refills it in
     * place, on the UI thread.
     */
    private ArrayList<Contact> mValues;
    private ArrayList<Contact> mAllValues;

    public ContactAdapter(ArrayList<Contact> items) {
        mValues = items;
        // A copy of the list that is never filtered. It holds the same Contact objects as mValues,
        // so a check state set on one is seen through both.
        mAllValues = new ArrayList<>(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_contact_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        holder.mName.setText(mValues.get(position).getName());
        holder.mNum.setText(mValues.get(position).getNum());
        holder.mCheck.setChecked(mValues.get(position).isCheck());

        // A new listener is attached on every bind. It reads the holder's adapter position when
        // clicked, not the position that was bound.
        holder.mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mValues.get(holder.getAdapterPosition()).setCheck(isChecked);
                // indexOf depends on Contact equality to find the matching entry in the full list.
                int index = mAllValues.indexOf(mValues.get(holder.getAdapterPosition()));
                mAllValues.get(index).setCheck(isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * getCheckedItems return a ArrayList full of the contact checked
     *
     * @return a new ArrayList <i>(non linked)</i> with checked contact
     */
    public ArrayList<Contact> getCheckedItems() {
        ArrayList<Contact> contactsList = new ArrayList<>();
        // Reads the full list, so checked contacts hidden by the current filter are still
        // returned.
        for (Contact u : mAllValues) {
            if (u.isCheck()) {
                contactsList.add(u);
            }
        }
        return contactsList;
    }

    public class ViewHolder
            extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImage;
        public final TextView mName;
        public final TextView mNum;
        public final CheckBox mCheck;
        public Contact mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImage = (ImageView) view.findViewById(R.id.contact_image);
            mName = (TextView) view.findViewById(R.id.contact_name);
            mNum = (TextView) view.findViewById(R.id.contact_phone);
            mCheck = (CheckBox) view.findViewById(R.id.place_menu);
            // Starts unchecked; onBindViewHolder then sets the real state for each row.
            mCheck.setChecked(false);
        }
    }

    /**
     * getFilter() return the filter(completion) for search contact
     *
     * @return the implementation for the filter
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Lower-cased and trimmed, so a pattern of only spaces counts as empty and
                // restores the full list.
                String filterPattern = charSequence.toString().toLowerCase().trim();
                ArrayList<Contact> contacts = new ArrayList<>();
                // Every pattern filters the full list
                switch (filterPattern.length()) {
                    case 0:
                        contacts.addAll(mAllValues);
                        break;
                    // A single character always starts again from the full list. This resets any
                    // earlier narrowing.
                    case 1:
                        for (Contact user : mAllValues) {
                            if (user.getName().toLowerCase().contains(filterPattern)) {
                                contacts.add(user);
                            }
                        }
                        break;
                    default:
                        // Filters the full list, so editing "abc" back to "ab" widens the list again.
                        for (Contact user : mAllValues) {
                            if (user.getName().toLowerCase().contains(filterPattern)) {
                                contacts.add(user);
                            }
                        }
                        break;
                }
                // Runs on the filter's own thread, so the rows are handed to publishResults.
                FilterResults results = new FilterResults();
                results.values = contacts;
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                mValues.clear();
                mValues.addAll((ArrayList<Contact>) filterResults.values);
                // Full refresh, because any number of rows may have appeared or disappeared.
                notifyDataSetChanged();
            }
        };
    }
}
