package com.fenvimex.platform.api;

/**
 * The result of the device login: the device, the account it is bound to and the token that
 * identifies the device to the platform server. Native code reads these fields through JNI.
 */
public class DeviceAuth {
    public String deviceId      = null;
    public String fenvimexId    = null;
    public String authToken     = null;
}
