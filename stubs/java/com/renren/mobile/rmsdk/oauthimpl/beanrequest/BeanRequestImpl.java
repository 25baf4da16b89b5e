package com.renren.mobile.rmsdk.oauthimpl.beanrequest;

// Stand-in for Renren's SDK (see RMConnectCenter): the transport. Each call is a form POST to
// SERVER with method, v=1.0, format=JSON, from, access_token and the call's parameters; a file
// goes as the field "upload", Base64. An answer holding "error_code" is an RRException.
import android.content.Context;
import android.util.Base64;

import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.core.utils.EnvironmentUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeanRequestImpl {
    public static final String SERVER = "https://api.renren.com/restserver.do";
    private static BeanRequestImpl sInstance;
    private final Context mContext;

    private BeanRequestImpl(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized BeanRequestImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BeanRequestImpl(context);
        }
        return sInstance;
    }

    /** Answers a JSON object; a JSON array answer comes as {"data": [...]}. */
    public JSONObject request(String method, Map<String, String> params, File file, String accessToken)
            throws RRException, IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("method", method);
        form.put("v", "1.0");
        form.put("format", "JSON");
        form.put("from", String.valueOf(EnvironmentUtil.getInstance(mContext).getFrom()));
        if (accessToken != null) form.put("access_token", accessToken);
        form.putAll(params);
        if (file != null) form.put("upload", Base64.encodeToString(read(new FileInputStream(file)), Base64.NO_WRAP));
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getValue() == null) continue;
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER).openConnection();
        try {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : new String(read(in), "UTF-8").trim();
            JSONObject answer = text.startsWith("[") ? new JSONObject().put("data", new JSONArray(text)) : new JSONObject(text);
            if (answer.has("error_code")) {
                throw new RRException(answer.getInt("error_code"), answer.optString("error_msg"));
            }
            return answer;
        } catch (org.json.JSONException e) {
            throw new RRException(-1, "bad answer: " + e.getMessage());
        } finally {
            c.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
