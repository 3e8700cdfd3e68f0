package com.melbevel.msatoapp.sceneedit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The relays of one central; page, request, save and back are CenarioDimmerFragment's.
 */
public class CenarioRelayFragment extends CenarioDimmerFragment {

	// Same order in all three: the command stored, its option and the row icon RelayListViewAdapter
	// shows for it.
	private static final String[] COMANDOS = {"ON", "OFF", "PULSE", "INVERT"};
	private static final String[] OPCOES = {"Ligar", "Desligar", "Pulsar", "Inverter"};
	private static final int[] ICONES = {R.drawable.row_icon_relay_ligado, R.drawable.row_icon_relay_desligado,
			R.drawable.row_icon_relay_pulsar, R.drawable.row_icon_relay_invertido};

	public static CenarioRelayFragment newInstance(int CENTRAL_POSITION) {
		CenarioRelayFragment fragment = new CenarioRelayFragment();
		fragment.setArguments(CenarioDimmerFragment.newInstance(CENTRAL_POSITION).getArguments());
		return fragment;
	}

	@Override
	protected String tipo() {
		return "RELAY";
	}

	@Override
	protected BaseAdapter newAdapter(JSONArray responseArray) throws JSONException {
		RelayListViewAdapter adapter = new RelayListViewAdapter(getActivity(), this);
		for (int i = 0; i < responseArray.length(); ++i) {
			JSONObject item = responseArray.getJSONObject(i);
			adapter.add(new RelayItem(item.getString("label"), item.getInt("canal") + ""));
		}
		return adapter;
	}

	/**
	 * Like createDimmerEntryPopup: the stored command is preselected, a choice is stored at once
	 * and the row icon follows it; OK with nothing stored unchecks the row.
	 */
	public void createRelayEntryPopup(final RelayItem relayItem, final View row) {
		final SceneCommandUtility scu = SceneCommandUtility.getSharedInstance(((ScreenConf) getActivity().getApplication()).getServerip(CENTRAL_POSITION));
		final ImageButton editButton = (ImageButton) row.findViewById(R.id.row_dimmer_item_edit_button);

		new AlertDialog.Builder(getActivity())
				.setTitle("Configurar ação")
				.setSingleChoiceItems(OPCOES, Arrays.asList(COMANDOS).indexOf(scu.getRelayCommand(relayItem.canal)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editButton.setImageResource(ICONES[which]);
						scu.addRelayCommand(relayItem.canal, COMANDOS[which]);
					}
				})
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The adapter's listener then disables the box and clears the icon.
						if (!scu.isRelayActive(relayItem.canal)) {
							((CheckBox) row.findViewById(R.id.row_dimmer_item_checkbox)).setChecked(false);
						}
					}
				})
				.create().show();
	}
}
