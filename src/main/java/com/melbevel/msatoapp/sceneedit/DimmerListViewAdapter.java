/*
 * Backs the dimmer list of CenarioDimmerFragment: each row shows a checkbox labelled with the
 * dimmer name and an image button whose icon reflects the command stored for that channel. Row
 * state is not kept here. getView reads it each time from the SceneCommandUtility shared instance
 * for the server at the fragment's CENTRAL_POSITION, so rows always mirror the current scene.
 * Unchecking a row removes its channel's command, and tapping the button opens the fragment's
 * entry popup for that row.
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

/*
 * CenarioDimmerFragment's Custom BaseAdapter
 */
class DimmerListViewAdapter extends BaseAdapter{

    /**
     * Rows in display order; add does not call notifyDataSetChanged, so the owner must refresh the
     * list after adding items.
     */
    ArrayList<DimmerItem> items = new ArrayList<DimmerItem>();
    private Context context;
    CenarioDimmerFragment cenarioDimmerFragment;

    public DimmerListViewAdapter(final Context context, final CenarioDimmerFragment cenarioDimmerFragment){
        this.context = context;
        this.cenarioDimmerFragment = cenarioDimmerFragment;
    }

    @Override
    public int getCount(){
        return items.size();
    }

    public void add(final DimmerItem item){
        items.add(item);
    }

    @Override
    public Object getItem(final int position){
        return items.get(position);
    }

    @Override
    public long getItemId(final int position){
        // Positions serve as ids, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent){
        View rowView = view;

        // reuse views
        if(rowView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_dimmer_item, parent, false);
        }
        final View currentRow = rowView;

        // Fetched on every bind so that a reused row shows the builder's current state for this
        // channel.
        final SceneCommandUtility scu = SceneCommandUtility.getSharedInstance(((ScreenConf) cenarioDimmerFragment.getActivity().getApplication()).getServerip(cenarioDimmerFragment.CENTRAL_POSITION));

        final DimmerItem item = items.get(position);
        final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.row_dimmer_item_checkbox);

        checkBox.setText(item.name);
        // A reused row still holds the previous item's listener, which must not see this setChecked.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(scu.isDimmerActive(item.canal));
        // The box is enabled only while it is checked, so the user can uncheck it but cannot
        // re-check it; only the edit button checks it again.
        checkBox.setEnabled(checkBox.isChecked());

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked){
                // Only unchecking is handled: it greys out the row, clears its icon and drops the
                // channel's command from the scene.
                if(!isChecked){
                    checkBox.setEnabled(false);
                    ((ImageButton) currentRow.findViewById(R.id.row_dimmer_item_edit_button)).setImageResource(R.drawable.transparent_image);
                    scu.removeDimmerCommand(item.canal);
                }
            }
        });

        final ImageButton button = (ImageButton) rowView.findViewById(R.id.row_dimmer_item_edit_button);

        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View bview){
                cenarioDimmerFragment.createDimmerEntryPopup(item, currentRow);
                // Enables the box before checking it; because isChecked is true, the listener
                // ignores this change.
                checkBox.setEnabled(true);
                checkBox.setChecked(true);
            }
        });

        // Reset first, because a reused row keeps the previous item's icon; inactive channels stay
        // transparent.
        button.setImageResource(R.drawable.transparent_image);
        if(scu.isDimmerActive(item.canal)){
            // Stored commands "ON", "OFF", "PLUS" and "MINUS" each have their own icon; any other
            // string shows the generic dimmer icon.
            switch(scu.getDimmerCommand(item.canal)){
                case "ON":
                    button.setImageResource(R.drawable.row_icon_dimmer_on);
                break;
                case "OFF":
                    button.setImageResource(R.drawable.row_icon_dimmer_off);
                break;
                case "PLUS": //"+"
                    button.setImageResource(R.drawable.row_icon_dimmer_plus);
                break;
                case "MINUS": //"-"
                    button.setImageResource(R.drawable.row_icon_dimmer_less);
                break;
                default:
                    button.setImageResource(R.drawable.row_icon_dimmer_dimmer);
                break;
            }
        }
        return rowView;
    }
}
