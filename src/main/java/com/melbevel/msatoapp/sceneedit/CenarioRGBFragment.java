/*
 * Edits a scene's actions for the RGB outputs of one central. The base class gets the type name
 * "RGB" and an adapter filled from the central's response, and that adapter is handed this
 * fragment. createRGBEntryPopup reads the channel's stored command from the SceneCommandUtility
 * shared for that central and preselects it. On OK it stores the chosen command back. A colour is
 * carried in three forms: the item's r, g and b values, hex text in the dialog, and a decimal
 * "R-G-B" string in the stored command.
 */
package com.melbevel.msatoapp.sceneedit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RGB outputs of one central; page, request, save and back are CenarioDimmerFragment's.
 */
public class CenarioRGBFragment extends CenarioDimmerFragment {

	public static CenarioRGBFragment newInstance(int CENTRAL_POSITION) {
		CenarioRGBFragment fragment = new CenarioRGBFragment();
		// Reuses the Bundle a CenarioDimmerFragment builds for the same position, so both
		// fragments read identical argument keys.
		fragment.setArguments(CenarioDimmerFragment.newInstance(CENTRAL_POSITION).getArguments());
		return fragment;
	}

	@Override
	protected String tipo() {
		return "RGB";
	}

	@Override
	protected BaseAdapter newAdapter(JSONArray responseArray) throws JSONException {
		RGBListViewAdapter adapter = new RGBListViewAdapter(getActivity(), this);
		// Each entry needs "label" and "canal"; a missing key throws JSONException to the caller.
		// The channel is kept as text.
		for (int i = 0; i < responseArray.length(); ++i) {
			JSONObject item = responseArray.getJSONObject(i);
			adapter.add(new RGBItem(item.getString("label"), item.getInt("canal") + ""));
		}
		return adapter;
	}

	/**
	 * Reads RRGGBB into the item; too short or not hex gives white, as in AtuadoresFragment.
	 */
	private static void setCor(RGBItem rgbItem, String hex) {
		try {
			rgbItem.setFromHex(hex);
		} catch (StringIndexOutOfBoundsException | NumberFormatException e) {
			rgbItem.setFromHex("ffffff");
		}
	}

	/**
	 * The stored command is preselected and stored again on OK: ON and FADE with the colour as
	 * "R-G-B" in decimal, the form AtuadoresFragment sends with SETALL. OK with nothing stored
	 * unchecks the row.
	 */
	public void createRGBEntryPopup(final RGBItem rgbItem, final View row) {
		// The utility instance is keyed by the central's server IP, so every dialog for that
		// central reads and writes the same stored commands.
		final SceneCommandUtility scu = SceneCommandUtility.getSharedInstance(((ScreenConf) getActivity().getApplication()).getServerip(CENTRAL_POSITION));

		final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_rgb_config, new LinearLayout(getActivity()), false);
		final View colourView = dialogView.findViewById(R.id.dialog_rgb_config_colour_view);
		final EditText colourEditText = (EditText) dialogView.findViewById(R.id.dialog_rgb_config_colour_edit_text);
		final RadioButton onRadioButton = (RadioButton) dialogView.findViewById(R.id.dialog_rgb_config_on);
		final RadioButton offRadioButton = (RadioButton) dialogView.findViewById(R.id.dialog_rgb_config_off);
		final RadioButton fadeRadioButton = (RadioButton) dialogView.findViewById(R.id.dialog_rgb_config_fade);
		final RadioButton flashRadioButton = (RadioButton) dialogView.findViewById(R.id.dialog_rgb_config_flash);
		final RadioButton smoothRadioButton = (RadioButton) dialogView.findViewById(R.id.dialog_rgb_config_smooth);
		final RadioButton[] radioButtons = {onRadioButton, offRadioButton, fadeRadioButton, flashRadioButton, smoothRadioButton};

		//Setup defaults
		String command = scu.getRGBCommand(rgbItem.canal);
		// cor stays null for OFF, FLASH, SUAVE or an unknown command, so the item keeps its
		// current colour and the field is not filled.
		String cor = null;
		if ("ON".equals(command)) {
			onRadioButton.setChecked(true);
			cor = scu.getRGBValue(rgbItem.canal);
		} else if ("OFF".equals(command)) {
			offRadioButton.setChecked(true);
		} else if ("EFFECT".equals(command)) {
			switch (scu.getRGBValue(rgbItem.canal)) {
				case "FADE":
					fadeRadioButton.setChecked(true);
					cor = scu.getRGBExtra(rgbItem.canal);
					break;
				case "FLASH":
					flashRadioButton.setChecked(true);
					break;
				case "SUAVE":
					smoothRadioButton.setChecked(true);
					break;
			}
		}
		if (cor != null) {
			// Example: "255-0-10" sets r=255, g=0 and b=10; the field then shows the item's hex
			// form and the swatch shows the colour.
			String[] rgb = cor.split("-");
			rgbItem.r(Integer.parseInt(rgb[0]));
			rgbItem.g(Integer.parseInt(rgb[1]));
			rgbItem.b(Integer.parseInt(rgb[2]));
			colourEditText.setText(rgbItem.getHex());
			colourView.setBackgroundColor(rgbItem.getColor());
		}
		// The colour field is enabled only for On and Fade, the two options that store a colour.
		colourEditText.setEnabled(onRadioButton.isChecked() || fadeRadioButton.isChecked());

		// The colour is parsed and the swatch updated on the keyboard action. Returning false
		// leaves the event unconsumed, so default handling still runs.
		colourEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				setCor(rgbItem, v.getText().toString());
				colourView.setBackgroundColor(rgbItem.getColor());
				return false;
			}
		});

		// One listener keeps the five options exclusive.
		View.OnClickListener optionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tapped option is checked and the other four are unchecked.
				for (RadioButton radioButton : radioButtons) {
					radioButton.setChecked(radioButton == v);
				}
				colourEditText.setEnabled(v == onRadioButton || v == fadeRadioButton);
			}
		};
		for (RadioButton radioButton : radioButtons) {
			radioButton.setOnClickListener(optionListener);
		}

		new AlertDialog.Builder(getActivity())
				.setTitle("Configurar ação")
				.setView(dialogView)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The field is parsed again here, so an edited colour counts even without
						// the keyboard action, and invalid text becomes white. Example: "ff000a"
						// gives cor "255-0-10". The colour is parsed for Off, Flash and Smooth as
						// well, but only On and Fade store it.
						setCor(rgbItem, colourEditText.getText().toString());
						String cor = rgbItem.r + "-" + rgbItem.g + "-" + rgbItem.b;
						// If no option is checked, nothing is stored, and the active check below
						// decides whether the row stays checked.
						if (onRadioButton.isChecked()) {
							scu.addRGBCommand(rgbItem.canal, "ON", cor);
						} else if (offRadioButton.isChecked()) {
							scu.addRGBCommand(rgbItem.canal, "OFF");
						} else if (fadeRadioButton.isChecked()) {
							scu.addRGBCommand(rgbItem.canal, "EFFECT", "FADE", cor);
						} else if (flashRadioButton.isChecked()) {
							scu.addRGBCommand(rgbItem.canal, "EFFECT", "FLASH");
						} else if (smoothRadioButton.isChecked()) {
							scu.addRGBCommand(rgbItem.canal, "EFFECT", "SUAVE");
						}
						// The adapter's listener then disables the box and drops the command.
						if (!scu.isRGBActive(rgbItem.canal)) {
							((CheckBox) row.findViewById(R.id.row_dimmer_item_checkbox)).setChecked(false);
						}
					}
				})
				.create().show();
	}
}
