package com.melbevel.msatoapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

/**
 * A message that is a picture: its title and time over an image, taken from a drawable id or
 * decoded from a file (the notifications' images under external storage).
 */
public class ImageNewsDialog extends DialogFragment {
    private String title, time, path, json;
    private int id;

    public void setTitle(String title) { this.title = title; }
    public void setTime(String time) { this.time = time; }
    public void setPath(String path) { this.path = path; }
    public void setJson(String json) { this.json = json; }
    public void setID(int id) { this.id = id; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        image.setAdjustViewBounds(true);
        if (path != null) {
            image.setImageBitmap(BitmapFactory.decodeFile(path));
        } else {
            image.setImageResource(id);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(time)
                .setView(image)
                .setPositiveButton("OK", null)
                .create();
    }
}
