package com.melbevel.msatoapp;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads an image from a URL in the background; the result is null when fetching or decoding fails.
 */
class getDrawable extends AsyncTask<Void, Void, Drawable>{
	String url;
	public getDrawable(String url) {
		this.url = url;
	}
			@Override
			protected Drawable doInBackground(Void... arg) {
				if(url.contains("http://")){
				try {
				InputStream is = (InputStream) new URL(url).getContent();
	            return Drawable.createFromStream(is, "src name");
				}  catch (Exception e) {
	            e.printStackTrace();
	            return null;
				}} 
				else{
					Drawable d;
					try {
					URLConnection connection = new URL(url).openConnection();
		            BufferedInputStream buffer = new BufferedInputStream(connection.getInputStream());
					d  = Drawable.createFromStream(buffer, "src name");
					buffer.close();
					return d;
					} catch (Exception e) {
			            e.printStackTrace();
			            return null;
						}
					}
			}
}
