package com.renren.mobile.rmsdk.core.base;

// Stand-in for Renren's SDK (see RMConnectCenter): an API call (method, parameters, an optional
// file) and how its JSON answer becomes the response T.
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestBase<T> {
    private final String mMethod;
    protected final Map<String, String> mParams = new LinkedHashMap<String, String>();
    protected File mFile;

    protected RequestBase(String method) {
        mMethod = method;
    }

    public String method() { return mMethod; }
    public Map<String, String> params() { return mParams; }
    public File file() { return mFile; }

    public abstract T parse(JSONObject answer) throws JSONException;
}
