package com.renren.mobile.rmsdk.share;

// Stand-in for Renren's SDK (see RMConnectCenter): share.share's answer.
import org.json.JSONObject;

public class PublishLinkShareResponse {
    private final JSONObject mAnswer;

    PublishLinkShareResponse(JSONObject answer) {
        mAnswer = answer;
    }

    @Override
    public String toString() {
        return mAnswer.toString();
    }
}
