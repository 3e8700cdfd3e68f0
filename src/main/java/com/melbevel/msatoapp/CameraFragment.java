/*
 * Builds one camera tile from the shared project data held by ScreenConf. newInstance stores the
 * ambient number and camera index under WebFullActivity's extra keys. onCreateView maps the
 * ambient to its central, reads that camera's JSON entry, fills in the name and hands the
 * ImageView to ScreenConf.videoStream. onClick passes the same argument Bundle to WebFullActivity
 * unchanged. camSendCmd is a static helper that does not depend on any tile and runs a QueryJSON
 * request on the shared thread pool.
 */
package com.melbevel.msatoapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevel.init.R;
import com.melbevel.utils.QueryJSON;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One camera of an ambient: its name over its picture, refreshed while shown. A tap on the
 * picture opens the camera full screen in WebFullActivity, with the same extras.
 */
public class CameraFragment extends MultiCameraFragment {

    /**
     * The keys are WebFullActivity's extra names, so onClick can copy this Bundle straight into
     * the Intent with no translation.
     */
    public static CameraFragment newInstance(int ambientNumber, int cameraIndex){
        CameraFragment cameraFragment = new CameraFragment();

        Bundle args = new Bundle();
        args.putInt(WebFullActivity.AMBIENT_NUMBER_EXTRA, ambientNumber);
        args.putInt(WebFullActivity.CAMERA_NUMBER_EXTRA, cameraIndex);

        cameraFragment.setArguments(args);

        return cameraFragment;
    }

    /**
     * Sends a pan/tilt or stop request to the camera off the main thread; done, when given, gets
     * the camera's answer.
     */
    public static void camSendCmd(String url, QueryJSON.QueryDone done){
        (done == null ? new QueryJSON(url) : new QueryJSON(url, done)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout is built in code rather than inflated: a vertical LinearLayout with the name
        // above the picture.
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(getActivity());
        ImageView picture = new ImageView(getActivity());
        view.addView(name);
        view.addView(picture);

        // sc is not declared here; it is inherited, and is set to the application cast to
        // ScreenConf.
        sc = (ScreenConf) getActivity().getApplication();
        // For the ambient's global number, element 0 is used as the central index and element 1 as
        // the position inside that central's JSON array.
        ArrayList<Integer> central = sc.getCentralNumber(getArguments().getInt(WebFullActivity.AMBIENT_NUMBER_EXTRA));
        try {
            // Lookup path: the data array keyed by the central's server IP, then the entry at
            // central.get(1), then configs.camera, then the entry at the camera index from the
            // arguments.
            JSONObject camera = sc.getData().getJSONArray(sc.getServerip(central.get(0))).getJSONObject(central.get(1))
                    .getJSONObject("configs").getJSONArray("camera").getJSONObject(getArguments().getInt(WebFullActivity.CAMERA_NUMBER_EXTRA));
            name.setText(camera.getString("nome"));
            picture.setImageResource(R.drawable.loading);
            // The stream URL is the camera address, then cmd_picture, then "&", then the auth
            // field, concatenated with no encoding. The loading drawable is set first.
            sc.videoStream(getActivity(), getCamAddress(camera) + camera.getString("cmd_picture") + "&" + camera.getString("auth"), picture);
            picture.setOnClickListener(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), WebFullActivity.class);
        intent.putExtras(getArguments());
        startActivity(intent);
    }
}
