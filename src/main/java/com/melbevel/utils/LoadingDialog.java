/*
 * Shows a modal dialog that contains only an indeterminate spinning progress bar, built in code
 * from a LinearLayout and a ProgressBar with no layout resource.
 */
package com.melbevel.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class LoadingDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        LinearLayout ll = new LinearLayout(getActivity());
        // The container wraps its content, so the dialog is sized to the progress bar.
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));


        ProgressBar progressBar;
        progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        ll.addView(progressBar);


        builder.setView(ll);
        return builder.create();
    }
}
