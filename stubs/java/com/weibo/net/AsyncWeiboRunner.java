// Stand-in for the old Weibo Android SDK (com.weibo.net): runs Weibo.request on its own thread.
package com.weibo.net;

import android.content.Context;

import java.io.IOException;

public class AsyncWeiboRunner {

    public interface RequestListener {
        void onComplete(String response);

        void onIOException(IOException e);

        void onError(WeiboException e);
    }

    private final Weibo mWeibo;

    public AsyncWeiboRunner(Weibo weibo) {
        mWeibo = weibo;
    }

    public void request(final Context context, final String url, final WeiboParameters params,
            final String httpMethod, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                String response;
                try {
                    response = mWeibo.request(context, url, params, httpMethod, mWeibo.getAccessToken());
                } catch (WeiboException e) {
                    if (e.getCause() instanceof IOException) {
                        listener.onIOException((IOException) e.getCause());
                    } else {
                        listener.onError(e);
                    }
                    return;
                }
                listener.onComplete(response);
            }
        }.start();
    }
}
