/*
 * Runs one HTTP request on an AsyncTask background thread: a GET when no JSON body was given,
 * otherwise a POST of the body serialized as UTF-8 JSON. doInBackground reads the whole response
 * and decodes it as UTF-8, or returns null on any failure. onPostExecute then runs on the main
 * thread and passes the text to the callback. The constructors set either a body or a callback,
 * never both, so a POST's reply reaches no callback.
 */
package com.melbevel.utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * GET (or POST of a JSON body) off the main thread. The result is the response body as sent, or
 * null when the request fails.
 */
public class QueryJSON extends AsyncTask<Void, Void, String> {
    String url;
    JSONObject body;
    QueryDone cb;

    public interface QueryDone {
        void onQueryDone(String result);
    }

    public QueryJSON(String url) {
        this.url = url;
    }

    public QueryJSON(String url, JSONObject body) {
        this.url = url;
        this.body = body;
    }

    public QueryJSON(String url, QueryDone cb) {
        this.url = url;
        this.cb = cb;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection httpCon = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 5000 ms, so a silent server ends in an exception, and so a null
            // result, after about five seconds of connecting or of waiting for data.
            httpCon.setConnectTimeout(5000);
            httpCon.setReadTimeout(5000);
            try {
                if (body != null) {
                    httpCon.setRequestMethod("POST");
                    httpCon.setDoOutput(true);
                    httpCon.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = httpCon.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                }
                InputStream in = httpCon.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int n;
                // read returns -1 at end of stream; only the n bytes filled in each pass are
                // copied, so a short last chunk adds no leftover bytes from b.
                while ((n = in.read(b)) != -1)
                    buffer.write(b, 0, n);
                in.close();
                return buffer.toString("UTF-8");
            } finally {
                // Runs on both success and failure, so the connection is released even when
                // reading throws.
                httpCon.disconnect();
            }
        } catch (Exception e) {
            // getInputStream throws for an error status such as 404, so those end up here as null
            // too.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // The callbacks parse the result without a null check, so a failed request is not passed on.
        if (cb != null && result != null)
            cb.onQueryDone(result);
    }
}
