package com.renren.mobile.rmsdk.friends;

// Stand-in for Renren's SDK (see RMConnectCenter): friends.getFriends' answer, [{"id", "name"}].
import org.json.JSONArray;
import org.json.JSONException;

public class GetFriendsResponse {
    private final FriendItem[] mFriends;

    GetFriendsResponse(JSONArray data) throws JSONException {
        mFriends = new FriendItem[data.length()];
        for (int i = 0; i < mFriends.length; i++) {
            mFriends[i] = new FriendItem(data.getJSONObject(i).getLong("id"), data.getJSONObject(i).getString("name"));
        }
    }

    public FriendItem[] getFriends() {
        return mFriends;
    }

    public static class FriendItem {
        private final long mUserId;
        private final String mUserName;

        FriendItem(long userId, String userName) {
            mUserId = userId;
            mUserName = userName;
        }

        public long getUserId() { return mUserId; }
        public String getUserName() { return mUserName; }
    }
}
