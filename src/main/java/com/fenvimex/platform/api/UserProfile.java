package com.fenvimex.platform.api;

/**
 * The account's profile as the platform server gives it. A null field means no value; a null
 * network id means that network is not linked.
 */
public class UserProfile {
    public String displayName   = null;
    public String fenvimexId    = null;
    public String facebookId    = null;
    public String twitterId     = null;
    public String renrenId      = null;
    public String weiboId       = null;
}
