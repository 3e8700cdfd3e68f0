/*
 * Shows a two-button alert over the given activity that cannot be cancelled, then runs one of two
 * caller-supplied Runnable objects depending on which button is pressed.
 */
package com.melbevel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogHandler {

	/**
	 * The listeners read these fields when a button is clicked, not when the dialog is built, so a
	 * later Confirm call on the same instance changes what an earlier dialog that is still open
	 * will run.
	 */
	public Runnable ans_true = null;
	public Runnable ans_false = null;
	
	
	public boolean Confirm(Activity act,String title, String msg, String Button_false, String Button_true, Runnable confirm, Runnable fail){
	
		ans_true = confirm;	
		ans_false = fail;
		//set dialog aspects
		AlertDialog alertDialog = new AlertDialog.Builder(act).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setCancelable(false);

		//set buttons
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Button_true, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  ans_true.run();  
		    }
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Button_false, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  ans_false.run();
		    }
		});
		//set icon
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

		//Show Dialog
		alertDialog.show();
		
		// Returns true right after showing, before any button is pressed.
		return true;
	 }
}
