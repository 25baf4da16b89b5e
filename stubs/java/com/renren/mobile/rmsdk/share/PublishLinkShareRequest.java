package com.renren.mobile.rmsdk.share;

// Stand-in for Renren's SDK (see RMConnectCenter): share.share of a link (type 6).
import com.renren.mobile.rmsdk.core.base.RequestBase;

import org.json.JSONObject;

public class PublishLinkShareRequest extends RequestBase<PublishLinkShareResponse> {
    private PublishLinkShareRequest() {
        super("share.share");
        mParams.put("type", "6");
    }

    @Override
    public PublishLinkShareResponse parse(JSONObject answer) {
        return new PublishLinkShareResponse(answer);
    }

    public static class Builder {
        private final PublishLinkShareRequest mRequest = new PublishLinkShareRequest();

        public Builder(String link, String caption) {
            mRequest.mParams.put("url", link);
            mRequest.mParams.put("title", caption);
        }

        public Builder setComment(String comment) {
            mRequest.mParams.put("comment", comment);
            return this;
        }

        public Builder setDesc(String desc) {
            mRequest.mParams.put("desc", desc);
            return this;
        }

        public Builder setThumbUrl(String thumbUrl) {
            mRequest.mParams.put("thumb_url", thumbUrl);
            return this;
        }

        public PublishLinkShareRequest create() {
            return mRequest;
        }
    }
}
