package com.renren.mobile.rmsdk.core.exception;

// Stand-in for Renren's SDK (see RMConnectCenter): an API or transport error.
public class RRException extends Exception {
    private final int mErrorCode;

    public RRException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    @Override
    public String toString() {
        return "RRException(" + mErrorCode + "): " + getMessage();
    }
}
