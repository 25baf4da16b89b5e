package com.renren.mobile.rmsdk.photos;

// Stand-in for Renren's SDK (see RMConnectCenter): photos.upload, a file with its caption.
import com.renren.mobile.rmsdk.core.base.RequestBase;

import java.io.File;

import org.json.JSONObject;

public class UploadBinPhotoRequest extends RequestBase<UploadBinPhotoResponse> {
    private UploadBinPhotoRequest(File file) {
        super("photos.upload");
        mFile = file;
    }

    @Override
    public UploadBinPhotoResponse parse(JSONObject answer) {
        return new UploadBinPhotoResponse(answer);
    }

    public static class Builder {
        private final UploadBinPhotoRequest mRequest;

        public Builder(File file) {
            mRequest = new UploadBinPhotoRequest(file);
        }

        public Builder setCaption(String caption) {
            mRequest.mParams.put("caption", caption);
            return this;
        }

        public UploadBinPhotoRequest create() {
            return mRequest;
        }
    }
}
