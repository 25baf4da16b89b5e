package com.renren.mobile.rmsdk.photos;

// Stand-in for Renren's SDK (see RMConnectCenter): photos.upload's answer.
import org.json.JSONObject;

public class UploadBinPhotoResponse {
    private final JSONObject mAnswer;

    UploadBinPhotoResponse(JSONObject answer) {
        mAnswer = answer;
    }

    @Override
    public String toString() {
        return mAnswer.toString();
    }
}
