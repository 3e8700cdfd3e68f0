/*
 * Lets the user choose one screen name from a JSON array of strings and hands the choice to a
 * JSONDialogListener. A null string shows a toast and closes, an empty array shows a message, and
 * a one-element array is chosen at once without asking. A longer array becomes a radio list whose
 * clicked entry is stored in selected and sent when OK is pressed.
 */
package com.melbevel.msatoapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

public class LoadJSONScreenDialog extends DialogFragment {

    String jsonStr;
    /**
     * Text of the last radio button clicked; stays null until one is clicked, and null is what OK
     * sends then.
     */
    String selected;
    JSONDialogListener listener;
    private static final String JSON_IDENTIFIER = "json";

    public static LoadJSONScreenDialog newInstance(JSONDialogListener listener, String jsonStr) {

        LoadJSONScreenDialog newDialog = new LoadJSONScreenDialog();

        // The listener lives only in this field (onCreateDialog takes it again after a
        // recreation); the arguments bundle carries just the JSON string.
        newDialog.listener = listener;

        Bundle args = new Bundle();

        args.putString(JSON_IDENTIFIER, jsonStr);
        newDialog.setArguments(args);

        return newDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        jsonStr = getArguments().getString(JSON_IDENTIFIER);
        // Made again by the system (rotation, restore), the dialog has lost its listener: the
        // activity takes the choice if it can, else nobody can and the dialog closes
        if (listener == null && getActivity() instanceof JSONDialogListener)
            listener = (JSONDialogListener) getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (listener == null) {
            dismiss();
            return builder.create();
        }
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ll.setOrientation(LinearLayout.VERTICAL);

        final RadioGroup radioGroup = new RadioGroup(getActivity());
        radioGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The OK button is added before parsing so every dialog built below carries it, including
        // the empty-array message, where OK sends null.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.OKpressed(selected);
            }
        });

        try {
            if(jsonStr == null) {
                Toast.makeText(getActivity(), "Não foi possivel conectar à central", Toast.LENGTH_SHORT).show();
                dismiss();
                return builder.create();
            }

            // Parsing failures land in the catch below, which only prints the trace, so the dialog
            // then shows the OK button with no content.
            JSONArray jsonScreenList = new JSONArray(jsonStr);

            if (jsonScreenList.length() == 0) {
                TextView noScreen = new TextView(getActivity());
                noScreen.setText("\n\n Esta central não possui configuração para celular. É necessário criar um projeto na página de SCREEN. \n\n");
                ll.addView(noScreen);
                builder.setView(ll);

                return builder.create();
            } else if (jsonScreenList.length() == 1) {
                // A single screen needs no choice: it goes straight to the listener and the dialog
                // closes.
                listener.OKpressed(jsonScreenList.getString(0));
                dismiss();

                return builder.create();
            }
            for(int i=0; i < jsonScreenList.length(); i++) {
                final RadioButton rb = new RadioButton(getActivity());
                rb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The RadioGroup keeps the buttons mutually exclusive; this click listener just
                // records which text is current.
                rb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        selected = (String)rb.getText();
                    }
                });
                rb.setText(jsonScreenList.getString(i));

                radioGroup.addView(rb);
            }
            ll.addView(radioGroup);
            builder.setView(ll);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return builder.create();
    }

    /**
     * Receives the chosen screen name from OK or from the single-entry shortcut; an activity
     * implementing it lets a recreated dialog find its listener again.
     */
    public interface JSONDialogListener {
        public void OKpressed(String JSONScreen);
    }


}
