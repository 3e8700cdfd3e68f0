/*
 * Shows a full-screen camera stream for one ambient and turns touch gestures on it into camera
 * commands, with a side drawer of that ambient's scenarios. onCreate reads the camera's JSON
 * config, the ambient name and the scenarios from the application's shared data, starts the stream
 * and wires a gesture detector to the image view. A drag sends one move command per direction
 * change and records it in lastState. Releasing the finger or flinging sends the matching stop
 * command and resets lastState to -1. A double tap saves a snapshot, and picking a drawer entry
 * sends that scenario's command.
 */
package com.melbevel.msatoapp;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;
import com.melbevel.utils.snapPictureAsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebFullActivity extends Activity
implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{
	DrawerLayout drawer;
	private FrameLayout pnlFlash;
	/**
	 * Direction of the move last sent to the camera, as one of the SCROLLING_ constants, or -1
	 * when no move is active; it is read on release to choose the stop command.
	 */
	public int lastState = -1;
    public static final int SCROLLING_LEFT = 0;
    public static final int SCROLLING_RIGHT = 1;
    public static final int SCROLLING_UP = 2;
    public static final int SCROLLING_DOWN = 3;
    /**
     * Application object, used for the shared JSON data, the server IPs, the stream and the socket
     * calls.
     */
    ScreenConf sc;
    // Empty until onCreate reads the camera, so a missing camera fails as a JSONException.
    JSONObject cameraData = new JSONObject();
	public static final String CAMERA_NUMBER_EXTRA = "CameraNumber";
	public static final String AMBIENT_NUMBER_EXTRA = "CameraAmbientNumber";
	private String ambientName;
	private GestureDetectorCompat mDetector;
	/**
	 * Camera base URL, built by setCamAddress on first use and reused by every command after that.
	 */
	private String camAddress;
	/**
	 * Drawer labels and commands share indexes: slot 0 is the header, so JSON scenario i goes to
	 * slot i+1.
	 */
	private String cenNames[] = new String[7];
	private String cenCommands[] = new String[7];
	private int ambientNumber = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webfull);
        sc = (ScreenConf) getApplication();
        // Index 0 is the menu header; scenarios start at index 1
        cenNames[0]="Cenários";
        
        // Ambient index from the launching intent, 0 if absent; scenario commands are routed with
        // it.
        ambientNumber = this.getIntent().getIntExtra(AMBIENT_NUMBER_EXTRA, 0);
        Log.d("este", "ambientNumber "+ambientNumber);
        // The first element picks the server whose IP keys the data; the second indexes the
        // central inside that server's array.
        ArrayList<Integer> central = sc.getCentralNumber(this.getIntent().getIntExtra(AMBIENT_NUMBER_EXTRA, 0));
        String ip = sc.getServerip(central.get(0));
		try {
			// Path: server array, central entry, configs.camera, then the camera chosen by the
			// intent extra (default 0).
			cameraData =  sc.getData().getJSONArray(ip).getJSONObject(central.get(1)).getJSONObject("configs").getJSONArray("camera").getJSONObject(this.getIntent().getIntExtra(CAMERA_NUMBER_EXTRA, 0));
			ambientName = sc.getData().getJSONArray(ip).getJSONObject(central.get(1)).getString("nome");
            JSONArray cenarios = sc.getData().getJSONArray(ip).getJSONObject(central.get(1)).getJSONArray("cenarios");
            Log.d("WF",""+cenarios);
            for(int i = 0 ; i< cenarios.length(); i++){
            	cenNames[i+1]= cenarios.getJSONObject(i).getString("nome");
            	cenCommands[i+1]= cenarios.getJSONObject(i).getString("comando");
            }
		} catch (Exception e1) {
			e1.printStackTrace();
		}
       
        ImageView view = (ImageView) findViewById(R.id.WebFull_imv);
       	pnlFlash = (FrameLayout)findViewById(R.id.pnlFlash);

        try {
        	// Snapshot URL is the base address, the picture command, '&', then the auth string;
        	// resolving the address here may probe the local network and show a toast.
        	String link = getCamAddress()+cameraData.getString("cmd_picture")+"&"	+ cameraData.getString("auth");
        	sc.videoStream(this, link, view);
        	
			// Instantiate the gesture detector with this activity as
	        // the GestureDetector.OnGestureListener
	        mDetector = new GestureDetectorCompat(this,this);
	        // Use this activity as the double tap listener.
	        mDetector.setOnDoubleTapListener(this);
	        
	        
	        // Every touch on the image goes to CameraTouchListener, which feeds the detector and
	        // also handles finger release.
	        view.setOnTouchListener(new CameraTouchListener());

		} catch (JSONException e) {
			e.printStackTrace();
		}
        drawer = (DrawerLayout) findViewById(R.id.wfdrawer_layout);
        ExpandableListView drawerlist = (ExpandableListView) findViewById(R.id.wfdrawer);
        // The adapter receives the whole name array, header included.
        drawerlist.setAdapter(new CenariosSideMenu(this, cenNames));
        drawerlist.setOnGroupClickListener(new CenarioItemListener() );
    }
    
    
    /**
     * Resolves the address only on the first call; later calls reuse it, so a network change is
     * not rechecked.
     */
    private String getCamAddress() throws JSONException{
    	if(camAddress == null)
    		setCamAddress();
    	return camAddress;
    }
    private void setCamAddress() throws JSONException{
        // Prefer the local network address; fall back to the remote one
    	if (!sc.checkCamLocalConnect(cameraData.getString("IP"), cameraData.getInt("porta"))) {
			// Only the scheme is added to the remote address, so any port must already be part of
			// it.
			camAddress = "http://"+cameraData.getString("remote_address");
			Toast.makeText(this, "Câmera não acessível na rede local, tentando acesso remoto.", Toast.LENGTH_SHORT).show();
		} else {
			camAddress = "http://"+cameraData.getString("IP")+":"+cameraData.getString("porta");
		}
    	Log.d("DEBUG", "endereço da camera: "+camAddress);
    }

/**
 * Opening the options menu opens the scenario drawer instead; returning true lets the menu show.
 */
public boolean onPrepareOptionsMenu(Menu menu){
	drawer.openDrawer(Gravity.LEFT);
  Log.d("FullCam","prepareOptionsMenu");
	return true;
}

public void SpinnerClick(View v){
	  drawer.openDrawer(Gravity.LEFT);
	  Log.d("FullCam","SpinnerClick");
}

	private class CenarioItemListener implements ExpandableListView.OnGroupClickListener {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			Log.d("WebF", "chamando cenario" + cenCommands[groupPosition]);
			// Position 0 is the header, so returning false leaves it to the list's default
			// handling; other positions send their command for this ambient and consume the click.
			if(groupPosition > 0){
			sc.sendToMelbeVelSocketAmbient(
					cenCommands[groupPosition], ambientNumber, true);
			return true;}
			return false;
		}
	}
@Override
public boolean onDown(MotionEvent event) {
    Log.d("DEBUG","DOwN");
    
    return true;
}

@Override
public void onShowPress(MotionEvent event) {
    // Clears the move state without sending a stop command.
    lastState=-1;
    Log.d("DEBUG","ShiwPress");
    
}

@Override
public boolean onSingleTapUp(MotionEvent event) {
    lastState=-1;
    return true;
}

@Override
public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Both distances are measured from the gesture's first down event, not from the previous
		// scroll step, so the direction reflects the whole drag.
		float dX = e1.getX();
		float dY = e1.getY();
		float dX2 = e2.getX();
		float dY2 = e2.getY();
		
float DistanciaX = dX2-dX;
float DistanciaY = dY2-dY;
Log.d("DEBUG", "DstanciaX: "+DistanciaX+"DistanciaY"+ DistanciaY);
try {
	String camAddress = getCamAddress();

    // Start moving in the dominant drag direction, once per direction change
    if(Math.abs(DistanciaX) >= Math.abs(DistanciaY)){

    	// Finger moving right sends ptz_left: for example, x from 100 to 160 gives 60, and if 60
    	// is at least the absolute Y distance, one left command is sent and repeats are suppressed
    	// until the direction changes.
    	if(DistanciaX > 0){
    	   if(lastState != SCROLLING_LEFT){
    		    Log.d("DEBUG","TOLEFT");
    		    lastState = SCROLLING_LEFT;
    		    CameraFragment.camSendCmd(camAddress+cameraData.getString("ptz_left")+"&"+cameraData.getString("auth"), null);
    		    }   
    		}else { 
    			if( lastState != SCROLLING_RIGHT){
    		    Log.d("DEBUG","TORIGHT");
    		    lastState = SCROLLING_RIGHT;
    			CameraFragment.camSendCmd(camAddress+cameraData.getString("ptz_right")+"&"+cameraData.getString("auth"), null);
    		    }
		}
    		}else{ 
    			// Positive Y means the finger moved down the screen, which sends ptz_up.
    			if(DistanciaY > 0){
    				if(lastState != SCROLLING_UP){
    					lastState=SCROLLING_UP;
    	    Log.d("DEBUG","TOUP");
    	    CameraFragment.camSendCmd(camAddress+cameraData.getString("ptz_up")+"&"+cameraData.getString("auth"), null);
    				}
    	}else {        if( lastState != SCROLLING_DOWN){
    		lastState=SCROLLING_DOWN;
    	    Log.d("DEBUG","TODOWN");
    	    CameraFragment.camSendCmd(camAddress+cameraData.getString("ptz_down")+"&"+cameraData.getString("auth"), null);
    	    }
    	}
    	}
    } catch (JSONException e) {
    e.printStackTrace();
}
    Log.d("EBUG", "onScroll: ");
    return true;
}

@Override
public void onLongPress(MotionEvent event) {
    lastState=-1;
    Log.d("DEBUG","LongPress");
    
}

@Override
public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
// A fling ends the drag, so the stop for the last move is sent here, just as on release.
Log.d("DEBUG", "Up");
	try {
		String camAddress = getCamAddress();
		// With lastState at -1 no case matches and nothing is sent.
		switch (lastState) {
		case SCROLLING_UP:
			CameraFragment.camSendCmd(
					camAddress
							+ cameraData.getString("ptz_stopup")
							+ "&"
							+ cameraData.getString("auth"), null);
			break;
		case SCROLLING_DOWN:
			CameraFragment.camSendCmd(
					camAddress
							+ cameraData.getString("ptz_stopdown")
							+ "&"
							+ cameraData.getString("auth"), null);
			break;
		case SCROLLING_LEFT:
			CameraFragment.camSendCmd(
					camAddress
							+ cameraData.getString("ptz_stopleft")
							+ "&"
							+ cameraData.getString("auth"), null);
			break;
		case SCROLLING_RIGHT:
			CameraFragment.camSendCmd(
					camAddress
							+ cameraData.getString("ptz_stopright")
							+ "&"
							+ cameraData.getString("auth"), null);
			break;
		}
	} catch (JSONException e) {
		e.printStackTrace();
	}
    // The fling fires inside the detector call for ACTION_UP, so this reset makes the touch
    // listener's ACTION_UP handling send no second stop.
    lastState=-1;
    Log.d("DEBUG","Fkung");
    return true;
}

/**
 * Saves under "MELBEVEL/camera/<ambient> - <camera name>"; returns false only if a JSON field is
 * missing.
 */
@Override
public boolean onDoubleTap(MotionEvent event) {
	lastState = -1;
	Log.d("DEBUG", "Salvando IMG");
	try {
		String imgName = cameraData.getString("nome");
		String path = "MELBEVEL/camera/"+ambientName+" - "+imgName;
		String cameraAddress = getCamAddress()+cameraData.getString("cmd_picture")+"&" +cameraData.getString("auth");
		new snapPictureAsyncTask(this, cameraAddress, path, imgName, pnlFlash).execute();
	    return true;
	} catch (JSONException e) {
		e.printStackTrace();
	}
	return false;
}

@Override
public boolean onDoubleTapEvent(MotionEvent e) {
    return false;
}

@Override
public boolean onSingleTapConfirmed(MotionEvent e) {
	lastState = -1;
	Log.d("DEBUG","SingTapConf");
    // Returning false marks the tap as unhandled; the only effect here is clearing the move state.
    return false;
}
	public class CameraTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Masking drops the pointer index bits, so ACTION_UP matches even during multi-touch.
			int action = MotionEventCompat.getActionMasked(event); 

			// The detector runs first, so a fling on this same ACTION_UP has already sent its stop
			// and cleared lastState before the switch below.
			mDetector.onTouchEvent(event);
			// On release, stop the movement started by the last scroll
			switch(action){
			case MotionEvent.ACTION_UP:
				try {
					Log.d("DEBUG", "Up");
					String camAddress = getCamAddress();
					switch (lastState) {
					case SCROLLING_UP:
						CameraFragment.camSendCmd(
								camAddress
										+ cameraData.getString("ptz_stopup")
										+ "&"
										+ cameraData.getString("auth"), null);
						break;
					case SCROLLING_DOWN:
						CameraFragment.camSendCmd(
								camAddress
										+ cameraData.getString("ptz_stopdown")
										+ "&"
										+ cameraData.getString("auth"), null);
						break;
					case SCROLLING_LEFT:
						CameraFragment.camSendCmd(
								camAddress
										+ cameraData.getString("ptz_stopleft")
										+ "&"
										+ cameraData.getString("auth"), null);
						break;
					case SCROLLING_RIGHT:
						CameraFragment.camSendCmd(
								camAddress
										+ cameraData.getString("ptz_stopright")
										+ "&"
										+ cameraData.getString("auth"), null);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reset so the next drag sends its move again
				lastState = -1;
			}
			// Always consumes the touch so the view keeps receiving the whole gesture.
			return true;
		}

	}

}
