/*
 * Feeds relay items to a list view as checkbox rows whose edit button shows the relay's current
 * scene command as an icon. Each bind reads the shared SceneCommandUtility for the server at the
 * fragment's CENTRAL_POSITION, keyed by the item's channel. Unchecking a row removes its relay
 * command; the edit button hands the item and row to the fragment's popup and marks the row
 * checked.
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

class RelayListViewAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<RelayItem> items = new ArrayList<RelayItem>();
    private CenarioRelayFragment relayFragment;

    public RelayListViewAdapter(Context context, CenarioRelayFragment relayFragment) {
        this.context = context;
        this.relayFragment = relayFragment;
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Rows are inflated only when none is passed in; a view passed back in is bound again.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_dimmer_item, viewGroup, false);
        }

        // Looked up once per bind for the row's state and icon; the uncheck listener looks the
        // instance up again when it fires.
        SceneCommandUtility utility = SceneCommandUtility.getSharedInstance(
                ((ScreenConf) relayFragment.getActivity().getApplication())
                        .getServerip(relayFragment.CENTRAL_POSITION));

        final View rowView = view;

        // Captured once so both listeners and the icon refer to the item at this position.
        final RelayItem item = items.get(i);

        //Set text and listener to the checkbox
        final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.row_dimmer_item_checkbox);
        checkBox.setText(item.name);
        // Set after a reused row's listener is dropped and before this one is attached, so
        // restoring state removes nothing. Only checked boxes stay enabled, so the user can only
        // uncheck.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(utility.isRelayActive(item.canal));
        checkBox.setEnabled(checkBox.isChecked());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // A true value, as when the edit button checks the box, changes nothing; false
                // disables the box, blanks the icon and drops the command.
                if (!b) {
                    ((ImageButton) rowView.findViewById(R.id.row_dimmer_item_edit_button)).setImageResource(R.drawable.transparent_image);
                    checkBox.setEnabled(false);

                    //Removes this RELAY command from the utility list
                    SceneCommandUtility.getSharedInstance(
                            ((ScreenConf) relayFragment.getActivity().getApplication())
                                    .getServerip(relayFragment.CENTRAL_POSITION))
                            .removeRelayCommand(item.canal);
                }
            }
        });

        //Set listener to the edit button
        final ImageButton button = (ImageButton) view.findViewById(R.id.row_dimmer_item_edit_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup opens first, then the box is enabled and checked so the row reads as
                // active.
                relayFragment.createRelayEntryPopup(item, rowView);
                checkBox.setEnabled(true);
                checkBox.setChecked(true);
            }
        });

        // Reset first so a reused row does not keep the previous item's icon; an inactive channel
        // or a command other than the four listed stays transparent.
        button.setImageResource(R.drawable.transparent_image);
        if(utility.isRelayActive(item.canal)) {
            // Maps the channel's command to its icon: ON, OFF, PULSE or INVERT, each matched by
            // exact case.
            switch (utility.getRelayCommand(item.canal)) {
                case "ON":
                    button.setImageResource(R.drawable.row_icon_relay_ligado);
                    break;
                case "OFF":
                    button.setImageResource(R.drawable.row_icon_relay_desligado);
                    break;
                case "PULSE":
                    button.setImageResource(R.drawable.row_icon_relay_pulsar);
                    break;
                case "INVERT":
                    button.setImageResource(R.drawable.row_icon_relay_invertido);
                    break;
            }


        }

        return view;
    }

    /**
     * Appends to the end of the list, so the new item's position equals the previous count.
     */
    public void add(RelayItem item) {
        items.add(item);
    }
}
