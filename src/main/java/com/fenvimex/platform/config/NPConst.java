package com.fenvimex.platform.config;

/**
 * Result codes of the NP platform. They reach native code through FenvimexPlatform.Listener.onConnect,
 * so the native side uses the same values.
 */
public final class NPConst {
    public static final int RESULT_OK               = 0;
    /** The server could not be reached; the status code is 0. */
    public static final int RESULT_ERROR_NETWORK    = 1;
    /** The server answered with an error status or an answer that could not be read. */
    public static final int RESULT_ERROR_RESPONSE   = 2;

    private NPConst() {
    }
}
