/*
 * Lets the user view and edit an external IP address kept in the app-private file externalIp.txt.
 * The text field is filled from that file when the dialog is built; on OK the edited text is
 * written back to the file and passed to the application object through setExternalIp.
 */
package com.melbevel.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevel.init.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ExternalIpDialog extends DialogFragment{

    String title;
    String time;
    String msg;
    TextView errorTextView;
    Drawable icon;
    ArrayList<String> ipList;
    View rowView;
    View.OnClickListener buttonListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // The root of the inflated layout must be a LinearLayout whose first child is the
        // EditText, because both the prefill and the OK handler find the field by that position.
        rowView = inflater.inflate(R.layout.ipinput, null);
        byte[] ip = new byte[0];
        try {
            FileInputStream f = getActivity().openFileInput("externalIp.txt");
            // Sizes the buffer to the file's length and reads it in a single call. If the file
            // cannot be opened, the field starts empty.
            ip = new byte[f.available()];
            f.read(ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((EditText) ((LinearLayout) rowView).getChildAt(0)).setText(new String(ip));
        builder.setTitle("IP Externo");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText editIp = (EditText) ((LinearLayout) rowView).getChildAt(0);
                try {
                    // MODE_PRIVATE replaces the file's earlier contents instead of appending to
                    // them.
                    FileOutputStream fos = getActivity().openFileOutput("externalIp.txt", Context.MODE_PRIVATE);
                    fos.write(editIp.getText().toString().getBytes());
                    ((ScreenConf) getActivity().getApplication()).setExternalIp(editIp.getText().toString());
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setView(rowView);
        return builder.create();
    }
}
