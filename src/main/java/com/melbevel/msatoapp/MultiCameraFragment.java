/*
 * Shows up to four camera snapshots for one ambient and opens a single-camera view when one is
 * tapped. newInstance stores the ambient number and name as arguments. onCreateView reads them,
 * asks the application-wide ScreenConf which central owns the ambient, walks that central's
 * "configs"/"camera" JSON array and starts a stream into each matching ImageView. getCamAddress
 * picks a local or remote base URL for each camera. onClick maps the tapped view back to its index
 * and replaces the hosting container with a CameraFragment for that index.
 */
package com.melbevel.msatoapp;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiCameraFragment extends Fragment implements View.OnClickListener{

    /**
     * Argument keys written by newInstance and read by onCreateView and onClick.
     */
    private static final String AMBIENT_NUMBER_EXTRA = "CameraAmbientNumber";
    private static final String AMBIENT_NAME_EXTRA = "CameraAmbientName";

    /**
     * Set in onCreateView; getCamAddress reads it, so it can only run after that assignment.
     */
    ScreenConf sc;

    /**
     * Camera entries of the ambient's central, filled in onCreateView; it stays null if the JSON
     * lookup fails before that point.
     */
    JSONArray cameras;

    /**
     * Passes values through arguments rather than fields, so they are still there when the
     * framework recreates the fragment.
     */
    public static MultiCameraFragment newInstance(int ambientNumber, String ambientName){
        MultiCameraFragment mCameraFragment = new MultiCameraFragment();

        Bundle args = new Bundle();
        args.putInt(AMBIENT_NUMBER_EXTRA,ambientNumber);
        args.putString(AMBIENT_NAME_EXTRA,ambientName);

        mCameraFragment.setArguments(args);

        return mCameraFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.multicamera_fragment, container, false);
        ((TextView)view.findViewById(R.id.multicamera_titulo)).setText(getArguments().getString(AMBIENT_NAME_EXTRA) + " - Câmeras");

        ImageView cam1 = (ImageView)view.findViewById(R.id.multi_cam1);
        ImageView cam2 = (ImageView)view.findViewById(R.id.multi_cam2);
        ImageView cam3 = (ImageView)view.findViewById(R.id.multi_cam3);
        ImageView cam4 = (ImageView)view.findViewById(R.id.multi_cam4);

        sc = (ScreenConf)getActivity().getApplication();

        // Element 0 selects the central, used here to get its server IP. Element 1 is the
        // ambient's position inside that server's data array, used on the next JSON lookup.
        ArrayList<Integer> central = sc.getCentralNumber(getArguments().getInt(AMBIENT_NUMBER_EXTRA));
        String serverIp = sc.getServerip(central.get(0));

        try {
            // Data is keyed by server IP, then indexed by ambient position, then read through
            // "configs" and "camera".
            JSONObject j = sc.getData().getJSONArray(serverIp).getJSONObject(central.get(1));
            j = j.getJSONObject("configs");
            cameras = j.getJSONArray("camera");

            // Only the first four entries map to views. JSONArray.isNull is also true past the end
            // of the array, so with two cameras views 3 and 4 get no image and no click listener
            // and cannot be tapped.
            for(int i = 0; i < 4; i++){
                ImageView currentCam;
                if(i == 0) currentCam = cam1;
                else if(i == 1) currentCam = cam2;
                else if(i == 2) currentCam = cam3;
                else currentCam = cam4;

                if(!cameras.isNull(i)){
                    currentCam.setImageResource(R.drawable.loading);
                    JSONObject jo = cameras.getJSONObject(i);
                    String url = getCamAddress(jo) + jo.getString("cmd_picture") + "&" + jo.getString("auth");
                    sc.videoStream(getActivity(), url, currentCam);
                    currentCam.setOnClickListener(this);
                }
            }

        } catch (JSONException e) {
            // A JSON error stops the loop where it happened; streams already started keep running
            // and later views keep their layout image.
            e.printStackTrace();
        }

        return view;
    }

    String getCamAddress(JSONObject j) throws JSONException {
        String ip, port;
        String addr = "";

        if(!sc.checkCamLocalConnect(j.getString("IP"),j.getInt("porta"))){
            ip = j.getString("remote_address");
            addr = "http://" + ip;
            Toast.makeText(getActivity(),"Câmera não acessível na rede local, tentando acesso remoto.", Toast.LENGTH_SHORT).show();
        } else {
            ip = j.getString("IP");
            port = j.getString("porta");
            addr = "http://" + ip + ":" + port;
        }
        Log.d("DEBUG", "endereço da camera: " + addr);
        return addr;
    }

    /**
     * A smallest width of 600dp or more counts as a tablet; below API 13 the field does not exist,
     * so the result is false.
     */
    public boolean isTablet(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            return getResources().getConfiguration().smallestScreenWidthDp >= 600;
        }
        return false;
    }


    @Override
    public void onClick(View v) {
        // Vibration is on unless the preference has been set to false.
        boolean vibrate = getActivity().getSharedPreferences("generalPrefs", Context.MODE_PRIVATE).getBoolean("vibratePref", true);
        if(vibrate) {
            ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
        }

        // An id outside the four cases keeps camera 0.
        int currentCamera = 0;
        switch (v.getId()){
            case R.id.multi_cam1:
                currentCamera = 0;
                break;
            case R.id.multi_cam2:
                currentCamera = 1;
                break;
            case R.id.multi_cam3:
                currentCamera = 2;
                break;
            case R.id.multi_cam4:
                currentCamera = 3;
                break;
        }

        final CameraFragment cameraFragment = CameraFragment.newInstance(getArguments().getInt(AMBIENT_NUMBER_EXTRA), currentCamera);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();


        LinearLayout fragment_layout;

        // The activity's layout must contain the container for the current form factor; its id is
        // read from the found view.
        if (isTablet()) {
            fragment_layout = (LinearLayout) getActivity().findViewById(R.id.component_layout);
        } else {
            fragment_layout = (LinearLayout) getActivity().findViewById(R.id.module_fragment_layout);
        }

        // Nothing is added to the back stack, so back does not return to this grid through the
        // fragment manager.
        fragmentTransaction.replace(fragment_layout.getId(),cameraFragment);
        fragmentTransaction.commit();
    }
}
