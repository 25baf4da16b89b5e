/*
 * Builds form POST requests for the game server from process-wide static parameters.
 * setCommonParam should run before any request; otherwise the initial values, such as user_id -1,
 * are sent. execPost puts user_id, device_info and master_version ahead of the caller's pairs and
 * passes them, with the user agent, to a new HttpPostTask that it executes. startPurchaseCash is
 * one such request, sending a signature and signed data to the cash purchase path under base_url.
 */
package com.fenvimex.samuraiempire.http;

import com.fenvimex.platform.JLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UrlRequestManager {

    private static String base_url = "dummy";
    private static int user_id = -1;
    private static String device_info = "dymmy";
    private static int master_version = 0;
    private static String user_agent = "dummy";

    /**
     * All five values are overwritten together; later requests read whatever was set last.
     */
    public static void setCommonParam(String url, String user_agent, int user_id, String device_info, int master_version) {
        JLogger.d("NBL", "setCommonParam(" + url + " , " + user_agent + " , " + user_id + " , " + device_info + " , " + master_version + ")");
        UrlRequestManager.base_url = url;
        UrlRequestManager.user_agent = user_agent;
        UrlRequestManager.user_id = user_id;
        UrlRequestManager.device_info = device_info;
        UrlRequestManager.master_version = master_version;
    }

    public static void startPurchaseCash(String signature, String signedData, HttpPostHandler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("signature", signature));
        params.add(new BasicNameValuePair("signed_data", signedData));
        execPost(base_url + "/shop/purchase/cash", params, handler);
    }

    public static void execPost(String url, List<NameValuePair> params, HttpPostHandler handler) {
        List<NameValuePair> post_params = new ArrayList<NameValuePair>();
        post_params.add(new BasicNameValuePair("user_id", String.valueOf(user_id)));
        post_params.add(new BasicNameValuePair("device_info", device_info));
        post_params.add(new BasicNameValuePair("master_version", String.valueOf(master_version)));
        // Caller pairs follow the common ones, so a repeated name is sent twice rather than
        // replacing the earlier value.
        for (int i = 0; i < params.size(); i ++) {
            post_params.add(params.get(i));
        }
        HttpPostTask task = new HttpPostTask(url, post_params, handler, user_agent);
        task.execute();
    }
}
