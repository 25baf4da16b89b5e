package com.renren.mobile.rmsdk.async;

// Stand-in for Renren's SDK (see RMConnectCenter): a request's answer, on the main thread.
import com.renren.mobile.rmsdk.core.exception.RRException;

public interface ResponseListener<T> {
    void onComplete(T response);
    void onRRException(RRException e);
}
