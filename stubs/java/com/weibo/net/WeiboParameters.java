// Stand-in for the old Weibo Android SDK (com.weibo.net): the parameters of one API request, in
// the order they were added.
package com.weibo.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {

    final Map<String, String> mValues = new LinkedHashMap<String, String>();

    public void add(String key, String value) {
        mValues.put(key, value);
    }
}
