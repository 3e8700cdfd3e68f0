/*
 * Builds one page of the actuator pager. It reads a page index and a JSON array text from its
 * arguments, parses the array and fills a RecyclerView with a relay, dimmer or RGB adapter picked
 * by that index; the relay and MEGA indexes share the relay adapter. For the RGB page, a click
 * listener handed to the adapter opens a dialog whose radio buttons pick an action. Ok re-parses
 * the page data, finds the row's channel and central by the clicked view's integer tag, and sends
 * bracketed text commands through the application object. When the view is destroyed, its adapter
 * is taken off the application's listener list.
 */
package com.melbevel.msatoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
 * Atuadores do Local
 */
public class AtuadoresFragment extends Fragment
{
    /**
     * Argument keys: newInstance writes both values and onCreateView reads them back.
     */
    private static final String PAGE_NUMBER_EXTRA = "PageNumberAtuadorExtra";
    private static final String PAGE_DATA_EXTRA = "PageDataAtuadorExtra";

    /**
     * One of the AtuadoresSliderFragment index constants, which selects the adapter in
     * onCreateView.
     */
    int pageNumber;
    /**
     * JSON array text of the modules for this page, as built by AtuadoresSliderFragment; each
     * object is expected to carry "canal" and "ip" for the RGB dialog.
     */
    String pageData;
    ProgressDialog dialog;
    /**
     * The Application object, which provides central lookup, socket sends and the listener list.
     */
    ScreenConf sc;
    LinearLayout ll;
    RecyclerView lista;
    Activity cont;
    JSONObject jO = null;

    private final String[] tipo = new String[]{};
    // create a new instance of the fragment with the arguments for the page number and data
    public static AtuadoresFragment newInstance(int pageNumber, String pageData)
    {
        // The values go in the arguments Bundle rather than fields, so they are still there when
        // the framework recreates the fragment and onCreateView runs again.
        AtuadoresFragment af = new AtuadoresFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PAGE_NUMBER_EXTRA, pageNumber);
        bundle.putString(PAGE_DATA_EXTRA, pageData);
        af.setArguments(bundle);
        return af;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        RelayItemManager adapterRelay;
        DimmerItemManager adapterDimmer;
        RgbItemManager adapterRgb;
        LinearLayoutManager layoutManager;
        cont = this.getActivity();
        // The cast only holds if the app's Application class is ScreenConf; otherwise it throws
        // ClassCastException.
        sc=(ScreenConf)this.getActivity().getApplication();
        pageNumber = this.getArguments().getInt(PAGE_NUMBER_EXTRA);
        pageData = this.getArguments().getString(PAGE_DATA_EXTRA);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        ll = (LinearLayout)inflater.inflate(R.layout.atuador_fragment, container, false);
        lista = (RecyclerView) ll.findViewById(R.id.atuador_lista);
        // An index outside the four cases leaves the list with no adapter and no layout manager.
        switch(pageNumber)
        {
            // Both indexes share one adapter, since the slider merges MEGA modules into the relay
            // array.
            case AtuadoresSliderFragment.RELAY_INDEX:
            case AtuadoresSliderFragment.MEGA_INDEX:
                try {
                    // Malformed pageData throws JSONException here; it is printed, and the page
                    // shows an empty list.
                    adapterRelay = new RelayItemManager(getActivity(), new JSONArray(pageData));
                    lista.setAdapter(adapterRelay);
                    layoutManager = new LinearLayoutManager(getActivity());
                    lista.setLayoutManager(layoutManager);
                    DividerItemDecoration dividerItemDecoration;
                    // Draws a divider between rows along the layout manager's orientation, which
                    // is vertical by default.
                    dividerItemDecoration = new DividerItemDecoration(lista.getContext(),
                            layoutManager.getOrientation());
                    lista.addItemDecoration(dividerItemDecoration);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
                break;
            case AtuadoresSliderFragment.DIMMER_INDEX:
                try {
                    adapterDimmer = new DimmerItemManager(getActivity(), new JSONArray(pageData));
                    lista.setAdapter(adapterDimmer);
                    layoutManager = new LinearLayoutManager(getActivity());
                    lista.setLayoutManager(layoutManager);
                    DividerItemDecoration dividerItemDecoration;
                    dividerItemDecoration = new DividerItemDecoration(lista.getContext(),
                            layoutManager.getOrientation());
                    lista.addItemDecoration(dividerItemDecoration);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
                break;
            case AtuadoresSliderFragment.RGB_INDEX:
                try {
                    // The RGB adapter calls this listener. The clicked view's tag must be an
                    // Integer index into the page's array, so a null or non-Integer tag throws on
                    // the cast below.
                    OnClickListener rgbOptionsOnClick = new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Example: tag 2 addresses the third object in pageData, both for
                            // "canal" and for "ip".
                            final int tag = (Integer)v.getTag();
                            AlertDialog.Builder rgbBuilder= new AlertDialog.Builder(getActivity());
                            rgbBuilder.setTitle("Configurar ação");
                            rgbBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog's views are looked up when Ok is pressed, from
                                    // the dialog that was shown, because the layout exists only
                                    // after show() below.
                                    AlertDialog alertDialog = (AlertDialog)dialog;
                                    String command;
                                    int saida = -1;
                                    int sid = -1;
                                    EditText colorText = (EditText) alertDialog.findViewById(R.id.dialog_rgb_config_colour_edit_text);
                                    RadioButton rbOff = (RadioButton) alertDialog.findViewById(R.id.dialog_rgb_config_off);
                                    RadioButton rbFade = (RadioButton) alertDialog.findViewById(R.id.dialog_rgb_config_fade);
                                    RadioButton rbFlash = (RadioButton) alertDialog.findViewById(R.id.dialog_rgb_config_flash);
                                    RadioButton rbSmooth = (RadioButton) alertDialog.findViewById(R.id.dialog_rgb_config_smooth);
                                    try {
                                        // The page data is parsed again on each Ok. A "canal" of 3
                                        // becomes "RGB3" in every command, and "ip" is turned into
                                        // a central number for the send. If either field is
                                        // missing, the handler returns without sending anything.
                                        JSONArray dataArray = new JSONArray(pageData);
                                        saida = dataArray.getJSONObject(tag).getInt("canal");
                                        sid=sc.getCentralNumber(dataArray.getJSONObject(tag).getString("ip"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    // Buttons are tested in the order off, fade, flash, smooth.
                                    // When none of them is checked (On selected, or nothing at
                                    // all), the final branch sends a plain colour.
                                    if (rbOff.isChecked()) {
                                        command = "[SEND: TO RGB" + saida + "; ACTION OFF]";
                                        sc.sendToMelbeVelSocketCentral(command, sid, true);
                                    } else if (rbFade.isChecked()) {

                                        int red;
                                        int green;
                                        int blue;
                                        try {
                                            // The text is read as RRGGBB hex. "FF8000" gives red
                                            // 255, green 128, blue 0, sent as "VALUE 255-128-0".
                                            // Only the first six characters are read, and fewer
                                            // than six or non-hex ones fall back to white,
                                            // 255-255-255.
                                            String color = colorText.getText().toString();
                                            red = Integer.parseInt(color.substring(0, 2), 16);
                                            green = Integer.parseInt(color.substring(2, 4), 16);
                                            blue = Integer.parseInt(color.substring(4, 6), 16);
                                        } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
                                            red = 255;
                                            green = 255;
                                            blue = 255;
                                        }
                                        // Example: canal 3 and text "FF8000" give "[SEND: TO RGB3;
                                        // ACTION SETALL; VALUE 255-128-0]", with two spaces before
                                        // ACTION, the same as the plain-colour branch.
                                        command = "[SEND: TO RGB" + saida + ";  ACTION SETALL; VALUE " + red + "-" + green + "-" + blue + "]";
                                        sc.sendToMelbeVelSocketCentral(command, sid, true);

                                        // Fade sends the colour, waits one second on the thread
                                        // running this callback, and then sends the effect. An
                                        // interrupt is printed and the effect still goes out.
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        command = "[SEND: TO RGB" + saida + "; ACTION EFFECT; VALUE FADE]";
                                        sc.sendToMelbeVelSocketCentral(command, sid, true);
                                    } else if (rbFlash.isChecked()) {
                                        command = "[SEND: TO RGB" + saida + "; ACTION EFFECT; VALUE FLASH]";
                                        sc.sendToMelbeVelSocketCentral(command, sid, true);
                                    } else if (rbSmooth.isChecked()) {
                                        // The smooth button sends the effect value SUAVE.
                                        command = "[SEND: TO RGB" + saida + "; ACTION EFFECT; VALUE SUAVE]";
                                        sc.sendToMelbeVelSocketCentral(command, sid, true);
                                    } else {
                                        // Same parsing as in the fade branch: the first six
                                        // characters are read as hex, and short or non-hex text
                                        // gives white.
                                        int red;
                                        int green;
                                        int blue;
                                        try {
                                            String color = colorText.getText().toString();
                                            red = Integer.parseInt(color.substring(0, 2), 16);
                                            green = Integer.parseInt(color.substring(2, 4), 16);
                                            blue = Integer.parseInt(color.substring(4, 6), 16);
                                        } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
                                            red = 255;
                                            green = 255;
                                            blue = 255;
                                        }

                                        command = "[SEND: TO RGB" + saida + ";  ACTION SETALL; VALUE " + red + "-" + green + "-" + blue + "]";
                                        sc.sendToMelbeVelSocketCentral(command, sid, true);
                                    }
                                }

                            });

                            // AlertDialog.Builder.setView(int) exists only from API 21. Older
                            // versions inflate the layout here, with a throwaway LinearLayout as
                            // parent so layout params resolve without attaching.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                rgbBuilder.setView(R.layout.dialog_rgb_config);
                            }else{
                                LayoutInflater rgbInflater = getActivity().getLayoutInflater();
                                rgbBuilder.setView(rgbInflater.inflate(R.layout.dialog_rgb_config, new LinearLayout(getActivity()), false));
                            }
                            // The views below are looked up only after show(), because the
                            // dialog's content is not created until then.
                            AlertDialog alrt = rgbBuilder.create();
                            alrt.show();

                            final View colourView = alrt.findViewById(R.id.dialog_rgb_config_colour_view);
                            final EditText colourEditText = (EditText)alrt.findViewById(R.id.dialog_rgb_config_colour_edit_text);
                            final RadioButton onRadioButton = (RadioButton) alrt.findViewById(R.id.dialog_rgb_config_on);
                            final RadioButton offRadioButton = (RadioButton) alrt.findViewById(R.id.dialog_rgb_config_off);
                            final RadioButton fadeRadioButton = (RadioButton) alrt.findViewById(R.id.dialog_rgb_config_fade);
                            final RadioButton flashRadioButton = (RadioButton) alrt.findViewById(R.id.dialog_rgb_config_flash);
                            final RadioButton smoothRadioButton = (RadioButton) alrt.findViewById(R.id.dialog_rgb_config_smooth);
                            // The colour preview updates only when an editor action, such as Done,
                            // is fired on the field, not on each keystroke.
                            colourEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                // Builds an opaque colour from RRGGBB text, so "FF8000" gives
                                // orange. It throws on fewer than six characters or non-hex text,
                                // and the caller handles that.
                                public int setFromHex(final String hexColour){
                                    return Color.argb(255,
                                            Integer.parseInt(hexColour.substring(0,2), 16),
                                            Integer.parseInt(hexColour.substring(2,4), 16),
                                            Integer.parseInt(hexColour.substring(4,6), 16));
                                }
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                    String hexColour;

                                    // Longer text keeps its last six characters, so "12FF8000"
                                    // becomes "FF8000". After this trim, Ok reads the same six
                                    // characters the preview shows.
                                    if(v.getText().toString().length() > 6){
                                        v.setText(v.getText().toString().substring(v.getText().length()-6, v.getText().length()));
                                    }
                                    hexColour = v.getText().toString();
                                    try {
                                        colourView.setBackgroundColor(setFromHex(hexColour));
                                    } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
                                        // Ok sends white for such text, so the preview shows it
                                        colourView.setBackgroundColor(Color.WHITE);
                                    }

                                    // Returning false reports the action as not consumed, so the
                                    // system's default handling for it still runs.
                                    return false;
                                }
                            });

                            // Each of the five buttons unchecks the other four when clicked, which
                            // makes them exclusive. The colour field is enabled only for On and
                            // Fade, the two branches of Ok that read it.
                            onRadioButton.setOnClickListener(new OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    offRadioButton.setChecked(false);
                                    fadeRadioButton.setChecked(false);
                                    flashRadioButton.setChecked(false);
                                    smoothRadioButton.setChecked(false);
                                    colourEditText.setEnabled(true);
                                }

                            });

                            offRadioButton.setOnClickListener(new OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    onRadioButton.setChecked(false);
                                    fadeRadioButton.setChecked(false);
                                    flashRadioButton.setChecked(false);
                                    smoothRadioButton.setChecked(false);
                                    // Off sends no colour, so the field is disabled.
                                    colourEditText.setEnabled(false);
                                }

                            });

                            fadeRadioButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    offRadioButton.setChecked(false);
                                    onRadioButton.setChecked(false);
                                    flashRadioButton.setChecked(false);
                                    smoothRadioButton.setChecked(false);
                                    colourEditText.setEnabled(true);
                                }

                            });

                            flashRadioButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    offRadioButton.setChecked(false);
                                    onRadioButton.setChecked(false);
                                    fadeRadioButton.setChecked(false);
                                    smoothRadioButton.setChecked(false);
                                    // Flash and smooth send only an effect, so no colour is read.
                                    colourEditText.setEnabled(false);
                                }

                            });

                            smoothRadioButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    offRadioButton.setChecked(false);
                                    onRadioButton.setChecked(false);
                                    fadeRadioButton.setChecked(false);
                                    flashRadioButton.setChecked(false);
                                    colourEditText.setEnabled(false);
                                }

                            });
                        }
                    };
                    // The adapter gets its own parse of pageData. If it throws, the listener is
                    // never attached and the page stays empty.
                    adapterRgb = new RgbItemManager(getActivity(), new JSONArray(pageData), rgbOptionsOnClick);
                    lista.setAdapter(adapterRgb);
                    layoutManager = new LinearLayoutManager(getActivity());
                    lista.setLayoutManager(layoutManager);
                    DividerItemDecoration dividerItemDecoration;
                    dividerItemDecoration = new DividerItemDecoration(lista.getContext(),
                            layoutManager.getOrientation());
                    lista.addItemDecoration(dividerItemDecoration);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
                break;
        }
        // The inflated layout is returned even when parsing failed, so the page still appears,
        // empty.
        return ll;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The page's adapter no longer takes status updates (leaving the screen may have dropped
        // the listener list already)
        if (sc.iluminationListeners != null)
            sc.iluminationListeners.remove(lista.getAdapter());
    }
}
