package com.renren.mobile.rmsdk.core.utils;

// Stand-in for Renren's SDK (see RMConnectCenter): the "from" id sent with every API call.
import android.content.Context;

public class EnvironmentUtil {
    private static EnvironmentUtil sInstance;
    private int mFrom;

    public static synchronized EnvironmentUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EnvironmentUtil();
        }
        return sInstance;
    }

    public void setFrom(int from) {
        mFrom = from;
    }

    public int getFrom() {
        return mFrom;
    }
}
