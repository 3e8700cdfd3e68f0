/*
 * Adapter that shows each timer from a shared list as a row with its name, scenario and remaining
 * time. The remaining seconds are the start time plus the duration in minutes, minus the current
 * time in seconds. A CountDownTimer then refreshes the row once a second.
 */
package com.melbevel.msatoapp;

import android.app.Activity;
import android.os.CountDownTimer;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melbevel.init.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

class TimerItemManager extends BaseAdapter {
	Activity context;
	ArrayList<JSONObject> completeJson;
	final String[] week_days = { "Dom", "Seg", "Ter", "Qua", "Qui", "Sex",
			"Sab" };
	HashMap<ToggleButton, Integer> map = new HashMap<ToggleButton, Integer>();

	public TimerItemManager(Activity c, ArrayList<JSONObject> complete) {
		context = c;
		completeJson = complete;
	}

	@Override
	public int getCount() {
		return completeJson.size();
	}

	/**
	 * Returns null; the fragment reads timers from completeJson by position.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View child, ViewGroup parent) {
		
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and the recycled child view is ignored.
		View row = mInflater.inflate(R.layout.timercompactitem, parent,false);
		TextView textView;
		
		textView = (TextView) row.findViewById(R.id.timer_titulo);
		TextView textView2 = (TextView) row.findViewById(R.id.timer_cenario);
		
		JSONObject jObj = completeJson.get(pos);
		
		textView.setText(jObj.optString("timer_nome"));
		textView2.setText(jObj.optString("timer_cenario"));
		
		final TextView chrono = (TextView) row.findViewById(R.id.timer_chronometro);
		
		// For example, timer_inicio 1000, timer_tempo 5 and now 1120 give 1000 + 300 − 1120 = 180
		// seconds, first shown unpadded as "0:3:0".
		long segundos = (long) jObj.optInt("timer_inicio") + (jObj.optInt("timer_tempo")*60) - (System.currentTimeMillis()/1000);
        chrono.setText(segundos/3600 + ":" + ((segundos/60) % 60) + ":"	+ segundos%60);
        
		// Each getView call starts another timer that ticks once a second, until its row leaves the
		// window (a row made again, the screen closed). A value of zero or below goes straight to
		// onFinish.
		new CountDownTimer(segundos*1000, 1000) {

	       public void onTick(long millisUntilFinished) {
	    	  // Stops the timer once its row is no longer attached.
	    	  if (!ViewCompat.isAttachedToWindow(chrono)) {
	    		  cancel();
	    		  return;
	    	  }
	    	  // For example, 3725000 ms becomes 3725 s, shown zero-padded as "01:02:05".
	    	  long iSecondsLeft = millisUntilFinished/1000;
	          chrono.setText(""+String.format("%02d", iSecondsLeft / 3600) + ":" + String.format("%02d", (iSecondsLeft / 60) % 60) + ":" + String.format("%02d", iSecondsLeft %60));
	       }
	       public void onFinish() {
	         chrono.setText("00:00:00");
	       }
	    }.start();  
        
		return row;
	}
}
