/*
 * Edits one central's part of a scene: it asks that central over HTTP for its registered modules
 * of the type given by tipo(), turns the JSON array into list rows through newAdapter, and lets
 * each row open a dialog that picks the action for that channel. Every choice is written at once
 * into the SceneCommandUtility instance for the central's server IP, keyed by the channel; the
 * same store is read back to preselect the dialog and to decide, on Ok, whether the row stays
 * enabled. CENTRAL_POSITION picks the server IP from ScreenConf for both the request and the
 * store, so the page should be built with newInstance. The back button and the save button both
 * lead to NovoCenarioFragment through FragmentReplacer.
 */
package com.melbevel.msatoapp.sceneedit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melbevel.init.R;
import com.melbevel.msatoapp.HomeActivity;
import com.melbevel.msatoapp.helper.BackButtonListener;
import com.melbevel.msatoapp.helper.FragmentReplacer;
import com.melbevel.utils.ScreenConf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CenarioDimmerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CenarioDimmerFragment extends Fragment implements BackButtonListener,
		FragmentReplacer.OnFragmentReplaceListener{

	/**
	 * Holds the adapter built by the latest successful response; each response builds a new one.
	 */
	private DimmerListViewAdapter dimmerListViewAdapter;
	/**
	 * Bundle key that newInstance writes and onCreate reads the central index under.
	 */
	private static final String ARG_CENTRAL = "CENTRAL_POSITION";
	/**
	 * Index of the central this page edits; it stays 0 when the fragment has no arguments.
	 */
	public int CENTRAL_POSITION;

	/**
	 * The index travels in the argument bundle, so it is still there when the framework recreates
	 * the fragment through the empty constructor.
	 */
	public static CenarioDimmerFragment newInstance(int CENTRAL_POSITION) {
		CenarioDimmerFragment fragment = new CenarioDimmerFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_CENTRAL, CENTRAL_POSITION);
		fragment.setArguments(args);
		return fragment;
	}

	public CenarioDimmerFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments CENTRAL_POSITION keeps its default of 0, which is the first central.
		if (getArguments() != null) {
			CENTRAL_POSITION = getArguments().getInt(ARG_CENTRAL);
		}
		((HomeActivity)getActivity()).addBackButtonListener(this);
		// The back-button and replace listeners are registered here and both are removed in
		// onReplace, which onDestroy also calls.
		FragmentReplacer.addOnFragmentReplaceListener(this);
	}

	@Override
	public void onBackButtonPressed() {
		// Back leads to the same scene-creation screen as the save button.
		loadCenariosFragment();
	}

	@Override
	public void onReplace() {
		// Unhooks both listeners, so this page no longer reacts to back presses or replacements
		// once it is gone.
		FragmentReplacer.removeOnFragmentReplaceListener(this);
		((HomeActivity)getActivity()).removeBackButtonListener(this);
	}

	@Override
	public void onDestroy() {
		// The page goes with its slider, which need not be replaced through FragmentReplacer.
		onReplace();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View root = inflater.inflate(R.layout.fragment_cenario_dimmer, container, false);

		// A new Volley queue is made each time the view is built, so the module list is requested
		// again whenever the page is recreated.
		RequestQueue queue = Volley.newRequestQueue(getActivity());

		// Inside the anonymous listener "this" is the listener, so the fragment is kept here to
		// call newAdapter, which reaches any overriding page.
		final CenarioDimmerFragment self = this;
		// Asks the selected central for its registered modules of type tipo().
		StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://" + ((ScreenConf) getActivity().getApplication()).getServerip(CENTRAL_POSITION) + "/ws-moduloscadastrados.php?tipo=" + tipo(),
			new Response.Listener<String>() {
				// Volley calls this on the main thread, so the list can be touched directly.
				@Override
				public void onResponse(String response) {
					// The screen may have been left before the reply came.
					if (getActivity() == null) return;
					// For a reply like ok[{"label":"Sala","canal":3}], parsing starts at the '['
					// and yields one module.
					try {
						// Anything before the first '[' is dropped so only the JSON array is
						// parsed. A response without '[' leaves the list empty.
						JSONArray responseArray = new JSONArray(response.substring(response.indexOf('[')));

						// The list is looked up in the inflated root, which the listener keeps
						// hold of until the reply arrives.
						ListView listView = ((ListView) root.findViewById(R.id.cenario_dimmer_list_view));

						// Each reply replaces the list's adapter as a whole.
						listView.setAdapter(self.newAdapter(responseArray));
					} catch (JSONException | StringIndexOutOfBoundsException e) {
						// A malformed reply, a reply without '[', or a module missing "label" or
						// "canal" is only logged; the list then shows nothing.
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Same guard as in onResponse, since an AlertDialog needs a live activity.
					if (getActivity() == null) return;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Problema:")
							.setMessage("Não foi possível se conectar a central. Certifique-se de que o dispositivo esteja na mesma rede que a central.")
							.setPositiveButton(("Entendido"), null);
					builder.create().show();

					// The log carries the Volley error text; the user only sees the dialog.
					Log.e("este", "Não deu\n" + error.getLocalizedMessage());
				}
			});
		// The request runs asynchronously, so onCreateView returns before the list is filled.
		queue.add(stringRequest);

		Button saveButton = (Button) root.findViewById(R.id.fragment_cenario_dimmer_save_button);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving does nothing but navigate, because every choice was already stored as it
				// was made.
				loadCenariosFragment();
			}
		});

		return root;
	}

	/**
	 * The module type asked for; the relay and RGB pages override this and newAdapter.
	 */
	protected String tipo() {
		// Sent as the tipo query parameter of the module request.
		return "DIMMER";
	}

	/**
	 * Makes one row item per array element: the name comes from "label" and the channel from the
	 * integer "canal" as a string, so {"label":"Sala","canal":3} becomes name "Sala", canal "3".
	 */
	protected BaseAdapter newAdapter(JSONArray responseArray) throws JSONException {
		dimmerListViewAdapter = new DimmerListViewAdapter(getActivity(), this);

		for(int i = 0; i < responseArray.length(); ++i) {
			JSONObject item = (JSONObject) responseArray.get(i);
			DimmerItem dimmerItem = new DimmerItem();
			dimmerItem.name = item.getString("label");
			dimmerItem.canal = (item.getInt("canal") + "");
			dimmerListViewAdapter.add(dimmerItem);
		}
		return dimmerListViewAdapter;
	}

	/**
	 * Goes through FragmentReplacer, the same helper this page registers its onReplace listener
	 * with.
	 */
	private void loadCenariosFragment() {
		NovoCenarioFragment novoCenarioFragment = new NovoCenarioFragment();

		FragmentReplacer.replace(getActivity().getSupportFragmentManager(), novoCenarioFragment, R.id.linear_fragment);
	}

	/**
	 * The dialog belongs to one row; row is the list row whose checkbox and edit icon follow the
	 * choice, and dimmerItem.canal is the key under which commands are stored.
	 */
	public void createDimmerEntryPopup(final DimmerItem dimmerItem, final View row) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Configurar ação");
		builder.setPositiveButton(("Ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Once the dialog closes, a channel left with no active command has its row reset:
				// checkbox disabled and unchecked, edit icon cleared.
				if(!SceneCommandUtility.getSharedInstance(((ScreenConf) getActivity().getApplication()).getServerip(CENTRAL_POSITION)).isDimmerActive(dimmerItem.canal)) {
					row.findViewById(R.id.row_dimmer_item_checkbox).setEnabled(false);
					((CheckBox) row.findViewById(R.id.row_dimmer_item_checkbox)).setChecked(false);
					((ImageButton) row.findViewById(R.id.row_dimmer_item_edit_button)).setImageResource(R.drawable.transparent_image);
				}
			}
		});

		try {
			// Builder.setView(int) exists only from API 21; on older platforms it throws
			// NoSuchMethodError and the catch inflates the layout itself.
			builder.setView(R.layout.dialog_dimmer_config);
		} catch (NoSuchMethodError ex) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// The unattached LinearLayout only supplies layout parameters during inflation; the
			// view is not added to it.
			View inflatedView = inflater.inflate(R.layout.dialog_dimmer_config, new LinearLayout(getActivity()), false);
			builder.setView(inflatedView);
		}

		AlertDialog dialog = builder.create();
		// The dialog must be shown first, because its content views exist only after show, and the
		// lookups below would find nothing before that.
		dialog.show();

		// This button is in the list row, not in the dialog, so the row icon mirrors the choice
		// made in the dialog.
		final ImageButton editButton = ((ImageButton)row.findViewById(R.id.row_dimmer_item_edit_button));

		final RadioButton onRadioButton = ((RadioButton)dialog.findViewById(R.id.dialog_dimmer_on_rd));
		final RadioButton offRadioButton = ((RadioButton)dialog.findViewById(R.id.dialog_dimmer_off_rd));
		final RadioButton invertRadioButton = ((RadioButton)dialog.findViewById(R.id.dialog_dimmer_invert_rd));
		final RadioButton dimmerRadioButton = ((RadioButton)dialog.findViewById(R.id.dialog_dimmer_dimmer_rd));
		final RadioButton plusRadioButton = ((RadioButton)dialog.findViewById(R.id.dialog_dimmer_plus_rd));
		final RadioButton minusRadioButton = ((RadioButton)dialog.findViewById(R.id.dialog_dimmer_minus_rd));

		// The seek bar is shown only while the numeric level option is chosen.
		final SeekBar valueSeekBar = ((SeekBar)dialog.findViewById(R.id.dialog_dimmer_value_sb));

		//Setup defaults
		String command = SceneCommandUtility.getSharedInstance(((ScreenConf) getActivity().getApplication()).getServerip(CENTRAL_POSITION)).getDimmerCommand(dimmerItem.canal);

		// A null command means nothing is stored for this channel yet, so no option starts
		// checked.
		if(command != null) {
			// A stored "ON" checks the on option; a stored "70" falls to the default case, which
			// checks the level option and sets the bar to 70.
			switch (command) {
				case "ON": {
					onRadioButton.setChecked(true);
					break;
				} case "OFF": {
					offRadioButton.setChecked(true);
					break;
				} case "INVERT": {
					invertRadioButton.setChecked(true);
					break;
				} case "PLUS": {
					plusRadioButton.setChecked(true);
					break;
				} case "MINUS": {
					minusRadioButton.setChecked(true);
					break;
				} default: {
					// Any other command is a numeric dimmer level
					dimmerRadioButton.setChecked(true);
					valueSeekBar.setVisibility(View.VISIBLE);
					valueSeekBar.setProgress(Integer.parseInt(command));
					editButton.setImageResource(R.drawable.row_icon_dimmer_dimmer);
					break;
				}
			}
		}

		// Each option unchecks the other five itself, shows or hides the seek bar, sets the row
		// icon and stores its command for the channel at once.
		onRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				offRadioButton.setChecked(false);
				invertRadioButton.setChecked(false);
				dimmerRadioButton.setChecked(false);
				plusRadioButton.setChecked(false);
				minusRadioButton.setChecked(false);
				valueSeekBar.setVisibility(View.INVISIBLE);
				editButton.setImageResource(R.drawable.row_icon_dimmer_on);
				SceneCommandUtility.getSharedInstance(((ScreenConf) getActivity().getApplication()).getServerip(CENTRAL_POSITION)).addDimmerCommand(dimmerItem.canal, "ON");
			}
		});
		offRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRadioButton.setChecked(false);
				invertRadioButton.setChecked(false);
				dimmerRadioButton.setChecked(false);
				plusRadioButton.setChecked(false);
				minusRadioButton.setChecked(false);
				valueSeekBar.setVisibility(View.INVISIBLE);
				editButton.setImageResource(R.drawable.row_icon_dimmer_off);
				SceneCommandUtility.getSharedInstance(((ScreenConf) getActivity().getApplication()).getServerip(CENTRAL_POSITION)).addDimmerCommand(dimmerItem.canal, "OFF");
			}
		});
		invertRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				offRadioButton.setChecked(false);
				onRadioButton.setChecked(false);
				dimmerRadioButton.setChecked(false);
				plusRadioButton.setChecked(false);
				minusRadioButton.setChecked(false);
				valueSeekBar.setVisibility(View.INVISIBLE);
				editButton.setImageResource(R.drawable.row_icon_dimmer_invert);
				SceneCommandUtility.getSharedInstance(((ScreenConf) getActivity().getApplication()).getServerip(CENTRAL_POSITION)).addDimmerCommand(dimmerItem.canal, "INVERT");
			}
		});

		// This option stores nothing on its own; a level is stored only when the bar is released,
		// so choosing it and pressing Ok without moving the bar keeps the earlier command.
		dimmerRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				offRadioButton.setChecked(false);
				invertRadioButton.setChecked(false);
				onRadioButton.setChecked(false);
				plusRadioButton.setChecked(false);
				minusRadioButton.setChecked(false);
				valueSeekBar.setVisibility(View.VISIBLE);
				editButton.setImageResource(R.drawable.row_icon_dimmer_dimmer);
			}
		});

		valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The level is stored as a decimal string, for example 45 becomes "45", which is
				// what the default case above parses when the dialog is opened again.
				SceneCommandUtility.getSharedInstance(((ScreenConf) getActivity().getApplication()).getServerip(CENTRAL_POSITION)).addDimmerCommand(dimmerItem.canal, "" + seekBar.getProgress());
			}
		});

		plusRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				offRadioButton.setChecked(false);
				invertRadioButton.setChecked(false);
				dimmerRadioButton.setChecked(false);
				onRadioButton.setChecked(false);
				minusRadioButton.setChecked(false);
				valueSeekBar.setVisibility(View.INVISIBLE);
				editButton.setImageResource(R.drawable.row_icon_dimmer_plus);
				SceneCommandUtility.getSharedInstance(((ScreenConf) getActivity().getApplication()).getServerip(CENTRAL_POSITION)).addDimmerCommand(dimmerItem.canal, "PLUS");
			}
		});


		// MINUS is paired with the "less" icon.
		minusRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				offRadioButton.setChecked(false);
				invertRadioButton.setChecked(false);
				dimmerRadioButton.setChecked(false);
				plusRadioButton.setChecked(false);
				onRadioButton.setChecked(false);
				valueSeekBar.setVisibility(View.INVISIBLE);
				editButton.setImageResource(R.drawable.row_icon_dimmer_less);
				SceneCommandUtility.getSharedInstance(((ScreenConf) getActivity().getApplication()).getServerip(CENTRAL_POSITION)).addDimmerCommand(dimmerItem.canal, "MINUS");
			}
		});
	}
}
