/*
 * Feeds RGB items to a list view as checkbox rows with an edit button. Each row reads and changes
 * the scene commands held by the shared SceneCommandUtility for the server at the fragment's
 * CENTRAL_POSITION, keyed by the item's channel. Unchecking a row removes its command; the edit
 * button passes the item and row to the fragment's popup.
 */
package com.melbevel.msatoapp.sceneedit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;

class RGBListViewAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<RGBItem> items = new ArrayList<RGBItem>();
    private CenarioRGBFragment rgbFragment;

    public RGBListViewAdapter(Context context, CenarioRGBFragment rgbFragment) {
        this.context = context;
        this.rgbFragment = rgbFragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as is; only views passed in as null are inflated from the
        // dimmer row layout.
        if (view == null) {
            view = inflater.inflate(R.layout.row_dimmer_item, viewGroup, false);
        }

        final View rowView = view;

        //Set text and listener to the checkbox
        final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.row_dimmer_item_checkbox);
        //Drop the listener of a recycled row so it does not fire for its previous item
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(items.get(position).name);
        // The checked state comes from whether the channel has an RGB command; setting it before
        // the new listener is attached keeps the restore from removing anything.
        checkBox.setChecked(SceneCommandUtility.getSharedInstance(
                ((ScreenConf) rgbFragment.getActivity().getApplication())
                        .getServerip(rgbFragment.CENTRAL_POSITION))
                .isRGBActive(items.get(position).canal));
        // Only checked boxes are enabled, so the user can only clear a command here, not add one.
        checkBox.setEnabled(checkBox.isChecked());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking calls back here too but changes nothing; only an uncheck disables the
                // box, blanks the edit icon and drops the command.
                if(!b) {
                    checkBox.setEnabled(false);
                    ((ImageButton) rowView.findViewById(R.id.row_dimmer_item_edit_button)).setImageResource(R.drawable.transparent_image);

                    //Removes this RGB command from the utility list
                    SceneCommandUtility.getSharedInstance(
                            ((ScreenConf) rgbFragment.getActivity().getApplication())
                                    .getServerip(rgbFragment.CENTRAL_POSITION))
                            .removeRGBCommand(items.get(position).canal);
                }
            }
        });

        //Set listener to the edit button
        final ImageButton button = (ImageButton)view.findViewById(R.id.row_dimmer_item_edit_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rgbFragment.createRGBEntryPopup(items.get(position), rowView);
                // Enabling and checking after the popup opens fires the listener with true, which
                // does nothing.
                checkBox.setEnabled(true);
                checkBox.setChecked(true);
            }
        });

        return view;
    }

    public void add(RGBItem item) {
        items.add(item);
    }
}
