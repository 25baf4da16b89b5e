package com.renren.mobile.rmsdk.friends;

// Stand-in for Renren's SDK (see RMConnectCenter): friends.getFriends, one page of friends.
import com.renren.mobile.rmsdk.core.base.RequestBase;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFriendsRequest extends RequestBase<GetFriendsResponse> {
    private GetFriendsRequest() {
        super("friends.getFriends");
    }

    @Override
    public GetFriendsResponse parse(JSONObject answer) throws JSONException {
        return new GetFriendsResponse(answer.getJSONArray("data"));
    }

    public static class Builder {
        private final GetFriendsRequest mRequest = new GetFriendsRequest();

        public Builder setPage(int page) {
            mRequest.mParams.put("page", String.valueOf(page));
            return this;
        }

        public Builder setPageSize(int pageSize) {
            mRequest.mParams.put("count", String.valueOf(pageSize));
            return this;
        }

        public GetFriendsRequest create() {
            return mRequest;
        }
    }
}
