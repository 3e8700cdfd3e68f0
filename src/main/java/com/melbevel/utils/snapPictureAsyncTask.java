/*
 * Captures a still image from a camera URL. onPreExecute plays a half-second fading flash on a
 * panel. doInBackground downloads the whole response into memory and writes it as a timestamped
 * .jpg under external storage. onPostExecute shows the image in a dialog and asks the media
 * scanner to index the file. The baos and picPath fields carry the result from the background step
 * to the UI step; baos stays null when the download or save fails, and that triggers the error
 * toast.
 */
package com.melbevel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.melbevel.init.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class snapPictureAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Held as an Activity rather than a plain Context because the gallery button needs
     * startActivityForResult.
     */
    private Activity context;
    private String url;
    private String path_out;
    private String cameraname;
    /**
     * Set only after the file is saved, so a non-null value means both the download and the write
     * succeeded.
     */
    private ByteArrayOutputStream baos;
    private AlertDialog dia;
    private String picPath;
    private FrameLayout pnlFlash;

    public snapPictureAsyncTask(Activity context,String url,String path_out,String cameraname,FrameLayout pnlFlash){
        this.context = context;
        this.url = url;
        this.path_out = path_out;
        this.cameraname = cameraname;
        this.pnlFlash = pnlFlash;
    }


    @Override
    protected void onPreExecute() {

        pnlFlash.setVisibility(View.VISIBLE);

        // Fades from fully opaque to transparent over 500 ms. The panel is hidden when the fade
        // ends so it doesn't stay over the screen.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                pnlFlash.setVisibility(View.GONE);
            }
        });

        pnlFlash.startAnimation(alphaAnimation);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            InputStream in = new URL(url).openStream();
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) picture.write(buffer, 0, n);
            in.close();
            // path_out is relative to the external storage root, and mkdirs leaves an existing
            // folder as it is.
            File dir = new File(Environment.getExternalStorageDirectory(), path_out);
            dir.mkdirs();
            // The millisecond timestamp keeps names distinct; for example, cameraname "Door" gives
            // "Door <millis>.jpg".
            File pic = new File(dir, cameraname + " " + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(pic);
            picture.writeTo(out);
            out.close();
            picPath = pic.getPath();
            // Stored last, after the file is closed, so the UI step only sees it when every step
            // above worked.
            baos = picture;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // The dialog is built in both cases but shown only when an image was captured.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.imageview_dialog, null);
        dialogBuilder.setView(dialogView);

        dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dia is assigned below before the dialog is shown, so it is set by the time this
                // click can happen.
                dia.dismiss();
            }
        });

        dialogView.findViewById(R.id.openGal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_VIEW);
                // Opens an app that can view images. Request code 1 comes back to the activity's
                // onActivityResult.
                context.startActivityForResult(intent,1);
            }
        });

        dia = dialogBuilder.create();

        if(baos == null)
            Toast.makeText(context, "Não foi possível capturar a imagem, por favor tente novamente.", Toast.LENGTH_SHORT).show();
        else{
            byte[] byteArray = baos.toByteArray();
            // decodeByteArray returns null when the bytes aren't a decodable image, which leaves
            // the ImageView empty.
            Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

            ImageView image = (ImageView) dialogView.findViewById(R.id.dialog_img);
            image.setImageBitmap(bmp);

            dia.show();

            // Scanning the new file makes it visible to gallery apps; the completion callback does
            // nothing.
            MediaScannerConnection.scanFile(context, new String[] { picPath },
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        }
    }
}
