/*
 * Base for a Unity native player activity that wires the platform singletons to itself and answers
 * their configuration queries. On creation it registers itself as the main activity, passes itself
 * to NBConnect both as the platform interface and as the config, and starts a background login.
 * Each resume registers it again and marks the context state as main. The server, notification and
 * tour addresses are picked by switching on getServerType(), with the production address as the
 * default for any other type.
 */
package com.fenvimex.platform.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.NBPlatformInterface;
import com.fenvimex.platform.R;
import com.fenvimex.platform.config.NBConfig;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBContextManager;
import com.unity3d.player.UnityPlayerNativeActivity;

public abstract class NBUnityPlayerNativeActivity extends UnityPlayerNativeActivity implements NBPlatformInterface, NBConfig
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The Unity player is set up by super before this activity is handed to the platform
        // singletons.
        super.onCreate(savedInstanceState);
        NBContextManager.getInstance().registerMainActivity(this);
        // The class implements both NBPlatformInterface and NBConfig, so the same instance fills
        // both parameters.
        NBConnect.getInstance().onCreate(this, this);

        NBConnect.getInstance().setConfig(this);
        // setConfig runs first, so the background login starts only after this activity is
        // installed as the config.
        NBConnect.getInstance().loginInBackground();
        JLogger.d("Platform", "NBUnityPlayerNativeActivity.onCreate");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registering again on every resume makes the registry point back here after another
        // activity was in front, and the state is reset to main.
        NBContextManager.getInstance().registerMainActivity(this);
        NBContextManager.getInstance().setCurrentContextState(NBContextManager.ESTATE.ESTATE_MAIN);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public NBConfig.ELOGGING_LEVEL getLoggingLevel()
    {
        // The level is fixed at verbose and does not depend on the server type.
        return NBConfig.ELOGGING_LEVEL.ELOGGING_VERBOSE;
    }

    public String getServerUrlBase()
    {
        String result = "https://connect.platform.example/";
        // Any server type without a case keeps the production address; for example,
        // ESERVER_STAGING gives the staging base.
        switch(getServerType())
        {
        case ESERVER_DEVELOPMENT:
            result = "https://dev.platform.example/";
            break;
        case ESERVER_STAGING:
            result = "https://staging.platform.example/";
            break;
        }
        return result;
    }

    public String getServerUrlFull()
    {
        String result = "https://connect.platform.example/contents/index.html";
        switch(getServerType())
        {
        case ESERVER_DEVELOPMENT:
            result = "https://dev.platform.example/contents/index-dev.html";
            break;
        case ESERVER_STAGING:
            result = "https://staging.platform.example/contents/index.html";
            break;
        }
        return result;
    }

    public String getServerPathTour()
    {
        return "#";
    }

    public String getGcmServerUrlBase()
    {
        String result = "http://notifications.platform.example";
        // Development and staging both resolve to the same notifications host; any other type
        // keeps the production host.
        switch(getServerType())
        {
        case ESERVER_DEVELOPMENT:
            result = "http://staging-notifications.platform.example";
            break;
        case ESERVER_STAGING:
            result = "http://staging-notifications.platform.example";
            break;
        }
        return result;
    }

    public Activity getActivity()
    {
        return this;
    }

    public Context getContext()
    {
        return this;
    }

    public String getGcmActivityClassName()
    {
        // The GCM activity is named by a string rather than a Class reference, so renaming that
        // class will not update this value.
        return "com.fenvimex.platform.activity.NBPlatformActivity";
    }

    public int getGcmIcon()
    {
        return R.drawable.gcm_ic_stat_gcm;
    }
}
