package com.fenvimex.samuraiempire.social;

import android.app.Activity;

import com.fenvimex.platform.JLogger;
import com.fenvimex.samuraiempire.GameSurfaceView;
import com.renren.mobile.rmsdk.core.RMConnectCenter;

public class RenrenDelegate {

    private static RenrenDelegate gRenren;

    private static final String API_KEY = "YOUR_RENREN_API_KEY";
    private static final String SECRET_KEY = "YOUR_RENREN_SECRET_KEY";
    private static final String APP_ID = "YOUR_RENREN_APP_ID";

    private RMConnectCenter mRMCenter;

    /**
     * Created on first use. initialise must run before the connect center is used.
     */
    public static RenrenDelegate getInstance() {
        if (gRenren == null) {
            gRenren = new RenrenDelegate();
        }
        return gRenren;
    }

    /**
     * Call once with the game activity and its GL view: sets up Renren's connect center with the
     * app's client info and restores a former login.
     */
    public void initialise(Activity cMainContext, GameSurfaceView glView) {
        mRMCenter = RMConnectCenter.getInstance(cMainContext);
        mRMCenter.setClientInfo(API_KEY, SECRET_KEY, APP_ID);
        mRMCenter.initFromLauncher(cMainContext);
        JLogger.d("RenrenDelegate", "initialise: logged in=" + mRMCenter.hasLogin());
    }
}
