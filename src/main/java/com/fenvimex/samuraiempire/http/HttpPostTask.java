/*
 * Sends one form-encoded POST on a background thread and hands the outcome to an HttpPostHandler
 * on the UI thread. doInBackground returns the body only for a 2xx status. On any other status, or
 * on an exception, it stores a message in error_message and returns null, and onPostExecute uses
 * that null to choose onPostFailure.
 */
package com.fenvimex.samuraiempire.http;

import android.os.AsyncTask;

import com.fenvimex.platform.JLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Posts the parameters as a form, in their order, in the background, and reports the response body
 * or a failure message to the handler on the UI thread.
 */
public class HttpPostTask extends AsyncTask<Void, Void, String> {

    private final String url;
    private final List<NameValuePair> params;
    private final HttpPostHandler handler;
    private final String user_agent;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible on
     * the UI thread.
     */
    private String error_message;

    public HttpPostTask(String url, List<NameValuePair> params, HttpPostHandler handler, String user_agent) {
        this.url = url;
        this.params = params;
        this.handler = handler;
        this.user_agent = user_agent;
    }

    @Override
    protected String doInBackground(Void... unused) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", user_agent);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            // The params are joined in list order and form-encoded, e.g. [a=1, b=x y] gives
            // a=1&b=x+y, then sent as UTF-8 bytes to match the Content-Type.
            out.write(URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            // From 400 up the body comes on the error stream, which can be null; the loop then
            // reads nothing and the body stays empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            // A 3xx status also falls through to failure, while a 2xx with an empty body returns
            // "" and still counts as success.
            if (status >= 200 && status < 300) {
                return body.toString("UTF-8");
            }
            // For example, a 404 whose body is nf gives "HTTP 404: nf".
            error_message = "HTTP " + status + ": " + body.toString("UTF-8");
        } catch (Exception e) {
            error_message = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        JLogger.d("NBL", "HttpPostTask " + url + " failed: " + error_message);
        return null;
    }

    @Override
    protected void onPostExecute(String body) {
        if (body != null) {
            handler.onPostSuccess(body);
        } else {
            handler.onPostFailure(error_message);
        }
    }
}
