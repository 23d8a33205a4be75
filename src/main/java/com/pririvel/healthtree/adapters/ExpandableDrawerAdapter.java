/*
 * Answers every count, group and child straight from the category list passed in, so each position
 * is an index into that list and its sub-category lists. Group and child rows are reused when the
 * list passes back a convertView, and only their text is rebound. Child rows also get a fresh
 * click listener each time they are bound. Nothing here expands groups or handles group clicks.
 */
package com.pririvel.healthtree.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.model.Category;
import com.pririvel.healthtree.ui.CategoryListingActivity;

import java.util.ArrayList;

/**
 * The navigation drawer's list: categories as groups, their sub-categories as children. HomeActivity
 * expands a group on its tap; a tap on a child lists that sub-category's products.
 */
public class ExpandableDrawerAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private ArrayList<Category> mCategories;

    public ExpandableDrawerAdapter(Context context, ArrayList<Category> categories) {
        mContext = context;
        mCategories = categories;
    }

    @Override
    public int getGroupCount() {
        return mCategories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A category parsed without "sub_categories" gets an empty list, so it reports zero
        // children rather than failing.
        return mCategories.get(groupPosition).getSubCategories().size();
    }

    @Override
    public Category getGroup(int groupPosition) {
        return mCategories.get(groupPosition);
    }

    @Override
    public Category getChild(int groupPosition, int childPosition) {
        return mCategories.get(groupPosition).getSubCategories().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, so they change meaning whenever the list changes; this is why
        // hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are unique only within one group: the first child of every group has id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Inflating only when convertView is null lets the list recycle group rows instead of
        // creating one per call.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.drawer_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.lblGroup)).setText(getGroup(groupPosition).getName());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.drawer_child, parent, false);
        }
        // The listener below replaces any listener left on a recycled row, so a reused row opens
        // the sub-category it now shows, not the one it showed before.
        final Category subCategory = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.lblChild)).setText(subCategory.getName());
        // HomeActivity sets no child click listener, so the row opens the listing itself. Any
        // "type" other than "type" makes CategoryListingActivity load the sub-category by id.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CategoryListingActivity.class);
                intent.putExtra("id", subCategory.getId());
                // "Title" and "category" both carry the sub-category's name.
                intent.putExtra("Title", subCategory.getName());
                intent.putExtra("category", subCategory.getName());
                intent.putExtra("type", "subcategory");
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true keeps child rows pressable; the tap itself is handled by the listener set
        // in getChildView.
        return true;
    }
}
