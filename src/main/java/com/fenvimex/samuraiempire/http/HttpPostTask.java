package com.fenvimex.samuraiempire.http;

import android.os.AsyncTask;

import com.fenvimex.platform.JLogger;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Posts the parameters as a form, in their order, in the background, and reports the response body
 * or a failure message to the handler on the UI thread.
 */
public class HttpPostTask extends AsyncTask<Void, Void, String> {

    private final String url;
    private final List<NameValuePair> params;
    private final HttpPostHandler handler;
    private final String user_agent;
    private String error_message;

    public HttpPostTask(String url, List<NameValuePair> params, HttpPostHandler handler, String user_agent) {
        this.url = url;
        this.params = params;
        this.handler = handler;
        this.user_agent = user_agent;
    }

    @Override
    protected String doInBackground(Void... unused) {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            post.setHeader("User-Agent", user_agent);
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status >= 200 && status < 300) {
                return body;
            }
            error_message = "HTTP " + status + ": " + body;
        } catch (Exception e) {
            error_message = e.toString();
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
