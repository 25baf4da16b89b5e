package com.fenvimex.samuraiempire.social;

/**
 * One friend as FacebookDelegate reads it from a friends query: the uid and the name.
 */
public class FriendInfo {
    private String mUid;
    private String mName;

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
