/*
 * Turns an array of titles into an expandable list that has groups but no children. Each title
 * becomes one group row: the first is inflated from a header layout and the rest from the regular
 * drawer layout. The child callbacks return empty values. The list-style methods at the end render
 * titles the same way, but without the header case.
 */
package com.melbevel.msatoapp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

class CenariosSideMenu extends BaseExpandableListAdapter{

    String[] titulo;
    ScreenConf sc;
    Activity act;
    private int configPosition;

    public CenariosSideMenu(Activity a, String[] titulo){
        this.titulo = titulo;
        act = a;
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        return null;
    }
    @Override
    public int getChildrenCount(int groupPosition) {
        // With zero children, no group ever shows child rows, so getChildView is never asked for a
        // view.
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }
    @Override
    public int getGroupCount() {
        // One group for each title.
        return titulo.length;
    }
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View v = null;
        // A new view is inflated on every call, and convertView is not reused.
        LayoutInflater infalInflater = (LayoutInflater) act
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // the first group uses the header layout
        if (groupPosition == 0) {
            v = infalInflater.inflate(R.layout.camheaderdrawerlayout, parent, false);
        }   else{
            v = infalInflater.inflate(R.layout.camdrawerlayout, parent, false);
            }

        TextView title = (TextView) v.findViewById(R.id.Title);
        title.setText(titulo[groupPosition]);

        return v;

    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Returns 2 whatever the length of titulo. getItem and getView index titulo directly, so any
     * position past its end throws.
     */
    public int getCount() {
        return  2;
    }
    public Object getItem(int position) {


        Log.e("Mycall", titulo[position]);

        return titulo[position];
    }
    public long getItemId(int position) {
        return position;
    }
    /**
     * Renders every position, including 0, with the regular drawer layout rather than the header
     * layout.
     */
    public View getView(final int position, View parent, ViewGroup parents){
        LayoutInflater infalInflater = (LayoutInflater) act
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = infalInflater.inflate(R.layout.camdrawerlayout, parents, false);
        TextView title = (TextView) view.findViewById(R.id.Title);
        title.setText(titulo[position]);

        return view;

    }



}
