package com.melbevel.msatoapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A message from the list of news: its icon, title, text, time and the central it came from,
 * with answer buttons when the message asks for one. Values set right after show() still
 * reach the dialog, which is built when the fragment transaction runs.
 */
public class TextViewDialog extends DialogFragment {
    private Drawable icon;
    private String title, time, message, from;
    private String positiveText, negativeText;
    private DialogInterface.OnClickListener positive, negative;

    public void setIcon(Drawable icon) { this.icon = icon; }
    public void setTitle(String title) { this.title = title; }
    public void setTime(String time) { this.time = time; }
    public void setMessage(String message) { this.message = message; }
    public void setFrom(String from) { this.from = from; }

    public void setAnswerCallback(String positiveText, DialogInterface.OnClickListener positive,
                                  String negativeText, DialogInterface.OnClickListener negative) {
        this.positiveText = positiveText;
        this.positive = positive;
        this.negativeText = negativeText;
        this.negative = negative;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(icon).setTitle(title)
                .setMessage(message + "\n\n" + time + (from == null ? "" : " - " + from));
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positive).setNegativeButton(negativeText, negative);
        } else {
            builder.setPositiveButton("OK", null);
        }
        return builder.create();
    }
}
