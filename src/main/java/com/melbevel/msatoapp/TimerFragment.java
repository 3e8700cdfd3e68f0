/*
 * Loads the timers of every configured central on a background thread and lists them, with a
 * progress dialog that cannot be cancelled until loading ends. For each central it first asks the
 * server IP directly. If that fails, it looks up the central's stored details and either queries
 * the external IP and web port or starts an asynchronous Firebase read by MAC. Direct and external
 * replies collect in replies and are merged after the loop, while Firebase replies are merged as
 * they arrive. putInTheList tags each timer with its central's IP so that a swipe-delete can send
 * the cancel to the right central, and the add button opens an editor for a chosen central.
 */
package com.melbevel.msatoapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melbevel.init.EditTimerFragment;
import com.melbevel.init.R;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.FireBaseReader;
import com.melbevel.utils.QueryJSON;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimerFragment extends Fragment {
    /**
     * Static, so each onCreateView overwrites them and the handlers act on the views of the
     * fragment created most recently.
     */
    static SwipeMenuListView lista;
    static Button btAddAgend;
    LinearLayout ll;
    SimpleCursorAdapter mAdapter;
    Activity cont;
    ScreenConf sc;
    /**
     * Flat list of the timers from all centrals in the order they were merged; a list row's
     * position indexes straight into it.
     */
    ArrayList<JSONObject> completeJson;
    ProgressDialog dialog;
    String justToGetRemoteSchedule;
    /**
     * Firebase reads still pending; the callback that brings it back to zero builds the adapter
     * and dismisses the dialog.
     */
    int waitingForAsync;
    /**
     * Replies keyed by server IP, filled during the loop and merged afterwards in central order.
     */
    JSONObject replies = null;
    
    /**
     * Synchronized because Firebase callbacks and the loading thread both append to completeJson.
     * A missing "temporizadores" array adds nothing, and an error partway through keeps the items
     * already added. For example, two timers from central 1 add two objects, each with timer_ip
     * set to getServerip(1).
     */
    synchronized void putInTheList(int centralIndex, JSONObject json){
        try {
			JSONArray jArray = json.getJSONArray("temporizadores");
			for(int i = 0; i< jArray.length(); i++){
				JSONObject jObj = jArray.getJSONObject(i);
				jObj.put("timer_ip",sc.getServerip(centralIndex));
				completeJson.add(jObj);
			}
		} catch (JSONException e) {
		}
    }
    
    public TimerFragment(){
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        // Reset on every view creation, so a reloaded fragment starts from an empty list.
        completeJson = new ArrayList<JSONObject>();
        dialog = ProgressDialog.show(getActivity(), "Por Favor Aguarde ...","Carregando aplicativo ...", true);
    	dialog.setCancelable(false);
    	dialog.setIcon(R.drawable.logomsato);
        cont = getActivity();
        sc = ((ScreenConf)getActivity().getApplication());
        
        ll = (LinearLayout)inflater.inflate(R.layout.timer_fragment, container,false);

        lista = (SwipeMenuListView)  ll.findViewById(R.id.timer_layout);
        btAddAgend = (Button)  ll.findViewById(R.id.add_timer_button);
        
        btAddAgend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View va) {
				// Parallel arrays, so the index picked from the name list also selects the
				// matching IP.
				int numberOfIps = sc.getCentrais();
				CharSequence[] ipList = new CharSequence[numberOfIps];
				CharSequence[] nomeList = new CharSequence[numberOfIps];

				
				for(int k = 0; k < numberOfIps; k++){
					ipList[k] =	sc.getServerip(k);
					nomeList[k] =	sc.getServerNome(k);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setTitle("Selecione a Central onde o Temporizador será Salvo");
		        builder.setSingleChoiceItems(nomeList, -1, new DialogInterface.OnClickListener() {

		            @Override
		            public void onClick(DialogInterface dialog, int item) {
		            	String selectedCentral = (String) ipList[item];
		            	String version = sc.getVersion(getActivity(), item);
		            	
		            	// A version of 103 or lower shows the warning and returns without opening
		            	// the editor.
		            	if(Integer.parseInt(version) <= 103){
		            		AlertDialog.Builder builderInside = new AlertDialog.Builder(getActivity());
				            builderInside.setCancelable(true);
				            builderInside.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				                @Override
				                public void onClick(DialogInterface dialog, int which) {
				                }
				            });

				            String titulo = "A versão da sua central está desatualizada! Por favor, vá em configurações e realize a atualização";
				            builderInside.setMessage(titulo);
				            AlertDialog d = builderInside.create();
				            d.show();
				            // This dialog is the chooser passed to onClick, not the progress
				            // dialog field.
				            dialog.dismiss();
				            return;
		            	}
		            	
		                Log.d("selectedCentral",""+selectedCentral+" "+item);
		                dialog.dismiss();
		                FragmentTransaction fT = getActivity().getSupportFragmentManager().beginTransaction();
		      	    	EditTimerFragment editor;
		      	    	
		              	// The editor gets the chosen central's scenarios and IP; the list is
		              	// hidden and the editor container shown before the replace.
		              	editor = EditTimerFragment.newInstance(sc.getCenarios(selectedCentral,getActivity()),selectedCentral);
		      	    	cont.findViewById(R.id.timer__linearlayout).setVisibility(View.VISIBLE);
		      	    	cont.findViewById(R.id.timer_layout).setVisibility(View.GONE);
		      	    	
		      	    	btAddAgend.setVisibility(View.GONE);
		      	    	fT.replace(R.id.timer__linearlayout, editor);
		      	    	fT.commit();
		            }
		        });
		        AlertDialog dialog = builder.create();
		        dialog.show();
				
			}
		});
    	
    	// Runs off the UI thread because httpGet and QueryJSON.execute().get() block.
    	new Thread(new Runnable() {  
            public void run() {  
            
			waitingForAsync = 0;
	        replies = new JSONObject();
	        // In demonstration mode no central is queried, so the adapter is built over an empty
	        // list and the dialog is dismissed at the end.
	        if(!sc.isDemonstrationMode())
	        for(int central = 0; central < sc.getCentrais(); central++){
	        	String cloudResult = sc.httpGet("http://"+((ScreenConf) cont.getApplication()).getServerip(central)+"/ws-timer.php");
	            // A direct reply is stored in replies under the server IP and merged after the loop.
	            if(cloudResult != null){
	        		try {
						replies.put(((ScreenConf) cont.getApplication()).getServerip(central), new JSONObject(cloudResult));
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }else{
	            	// Fallback built from this central's stored details in the local database.
	            	DatabaseHandler db = new DatabaseHandler(cont);
	                HashMap<String, String> user = db.getUserDetails(central);
	            	
	            	// When cloud_disabled is absent the central is skipped. "1" selects the
	            	// external IP query, and any other value selects the Firebase read.
	            	if(user.get("cloud_disabled") != null)
                	if(user.get("cloud_disabled").equals("1")) {
                		String url2 = "http://"+user.get("external_ip") + ":"+user.get("web_port") + "/ws-timer.php";
                		String inicial = null;
                		try {
							// get() blocks this background thread until the AsyncTask returns.
							inicial = new QueryJSON(url2).execute().get();
	                		Log.d("DEBUG", "Sched:"+inicial);
	                		Log.d("DEBUG", "URL:"+url2);

		                	// Retry once after refreshing the central's external IP
		                	if(inicial==null){
		                		// The retry reads external_ip again from the database, since
		                		// updateExternalIp may have changed it, but keeps the old
		                		// web_port.
		                		if(sc.updateExternalIp(cont, central)) {
		                			url2 = "http://" + db.getUserDetails(central).get("external_ip") + ":" + user.get("web_port") + "/ws-timer.php";
									inicial = new QueryJSON(url2).execute().get();
		                		}
		                	}
		                	// Stored like a direct reply, to be merged after the loop
		                	if(inicial!=null)
		                		replies.put(sc.getServerip(central), new JSONObject(inicial));
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
                	
                	}else{
						// Final copy so the callback knows which central its reply belongs to.
						final int centralNumber = central;
                		
                		// Counted before the read starts, so the pending total already includes it
                		// when a callback decrements.
                		waitingForAsync++;

                		new FireBaseReader("https://timer-database.example/Central/"+user.get("mac") + "/Schedules")
                        .read(new FireBaseReader.FireBaseReaderListenner() {

                            @Override
                            public void onRead(String s) {
                            	Log.d("DEBUG", "Lido:"+s);
                            	waitingForAsync--;
                            	try {
									putInTheList(centralNumber,new JSONObject(s));
								} catch (JSONException e) {
									e.printStackTrace();
								}
                            	// The last pending read rebuilds the adapter with everything
                            	// merged so far.
                            	if(waitingForAsync == 0){
                            		createAdapter();
                    		        dialog.dismiss();
                            	}
                            }
                        });
                	}
	                
	            }
	            
	        }
	        
	        
	        // A central with no entry in replies throws JSONException here, and that central is logged
	        // and skipped.
	        if(!sc.isDemonstrationMode()){
		        for(int k = 0; k< sc.getCentrais(); k++){
		        	try {
						putInTheList(k,replies.getJSONObject(sc.getServerip(k)));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
		        }
	        }
            // First adapter; Firebase replies that arrive later trigger another createAdapter.
            createAdapter();
	        
	        
	        // Create an Swipe ListView DELETE Button
	        SwipeMenuCreator creator = new SwipeMenuCreator() {
	
	            @SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
				@Override
	            public void create(SwipeMenu menu) {
	                SwipeMenuItem deleteItem = new SwipeMenuItem(
	                        cont);
	
	                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
	                                0x3F, 0x25)));
	
	                Display display = cont.getWindowManager().getDefaultDisplay();  
	                Point size = new Point();  
	                try  
	                {  
	                    display.getSize(size);  
	                }  
	                catch(NoSuchMethodError err)   
	                {  
	                    size.x = display.getWidth();  
	                    size.y = display.getHeight();
	                }
	                // For example, a screen 1080 px wide gives a 162 px delete button.
	                int width = (int)(size.x * 0.15);
	                // set item width to 15% screen width
	                deleteItem.setWidth(width);
	                // set a icon
	                deleteItem.setIcon(R.drawable.ic_delete);
	                // add to menu
	                menu.addMenuItem(deleteItem);
	
	            }
	
	        };
	        
	        // set creator
	        lista.setMenuCreator(creator);
	        
	        lista.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
	
	            @Override
	            public boolean onMenuItemClick(int position, SwipeMenu menu,int index) {
	            	
					// The position matches completeJson because the adapter shows that list in
					// order.
					JSONObject timer = completeJson.get(position);

	            	try {
						int timer_id = timer.getInt("timer_id");
		            	// The timer_ip added by putInTheList maps the timer back to its central's
		            	// number.
		            	int centralToIssueRequest = sc.getCentralNumber(timer.getString("timer_ip"));
						
						sc.sendToMelbeVelSocketCentral("[TIMERCANCEL:"+timer_id+"]", centralToIssueRequest, false);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
	            	
	            	// Replacing this fragment with a new one reloads the list from the centrals
	            	// after the cancel.
	            	FragmentTransaction ft2 = getActivity().getSupportFragmentManager().beginTransaction();
	                TimerFragment f2 = new TimerFragment();
	                ft2.replace(R.id.linear_fragment, f2);
	                ft2.commit();
	                
	                return false;
	            }
	        });
			
            // With no Firebase reads pending the dialog is dismissed here; otherwise the last
            // onRead does it.
            if(waitingForAsync == 0)
            dialog.dismiss();
            
            }
	    }).start();
        return ll;
    }
    
    /**
     * The adapter is built on the calling thread over the same completeJson reference and attached
     * on the UI thread.
     */
    private void createAdapter(){
        final TimerItemManager adapter = new TimerItemManager(cont, completeJson);
        cont.runOnUiThread(new Runnable() {
            public void run() {
		         lista.setAdapter(adapter);
            }
        });
    }
}
