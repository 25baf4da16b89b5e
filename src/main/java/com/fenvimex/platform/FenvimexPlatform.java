/*
 * Holds process-wide static state for the platform SDK and drives its lifecycle. initialize stores
 * the host activity weakly, along with the config and a listener; connect and launchDashboard run
 * asynchronous NPConnection calls whose results come back as listener callbacks; shutdown clears
 * it all. launchDashboard checks on the UI thread whether the account changed, then starts
 * DashboardActivity for a result. The host must pass its onActivityResult through here so the
 * close is reported and the account is checked again. The NPConnection is built lazily from the
 * stored activity, so initialize must come before connect, launchDashboard or getConnection.
 */
package com.fenvimex.platform;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import com.fenvimex.platform.api.DeviceAuth;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.dashboard.DashboardActivity;
import com.fenvimex.platform.core.dialog.IndicatorDialog;
import com.fenvimex.platform.social.SocialManager;
import com.fenvimex.platform.social.SocialManagerInterface;

import java.lang.ref.WeakReference;

public class FenvimexPlatform {

    /**
     * Request code given to startActivityForResult for the dashboard; onActivityResult matches on
     * it to recognise the dashboard closing.
     */
    public static final int REQUEST_LAUNCH_DASHBOARD = 100;
    
    // Static variables
    private static boolean m_isLaunchExec = false;
    /**
     * Set only once DashboardActivity has been started, and onActivityResult handles
     * REQUEST_LAUNCH_DASHBOARD only while it is true. m_isLaunchExec, just above, blocks a second
     * launchDashboard while a check or an open dashboard is pending.
     */
    private static boolean m_isDashboardLaunched = false;
    
    /**
     * The listener given to initialize, possibly wrapped to post onto the GL thread; every
     * callback site checks it for null because a null listener or shutdown leaves it unset.
     */
    private static Listener m_listener = null;
    /**
     * Weak so the platform does not keep the host activity alive; launchDashboard and
     * getConnection read it, and it is null before initialize and after shutdown.
     */
    private static WeakReference<Activity> m_refActivity = null;
    
    /**
     * Created on the first getConnection and reused; shutdown drops it so the next use builds one
     * for the current activity.
     */
    private static NPConnection m_connection = null;
    private static NPConfig m_config = null;
    
    /**
     * Account id read when the dashboard is launched, compared again after it closes to detect an
     * account switch made inside the dashboard.
     */
    private static String m_fenvimexId = null;

    public interface Listener {
        void onConnect(int resultCode, DeviceAuth deviceAuth);
        void onDashboardOpened();
        void onDashboardClosed();
        void onLoggedOut();
    }

    public static void initialize(Activity activity, NPConfig config, Listener listener) {
        initialize(activity, config, listener, null);
    }

    /**
     * With a GLSurfaceView each listener callback is posted through queueEvent and runs on that
     * view's GL thread; with a null view the listener is called directly on whatever thread raised
     * it. Calling this again replaces the activity, listener and config.
     */
    public static void initialize(Activity activity, NPConfig config, Listener listener, final GLSurfaceView glView) {
        NPLog.d("Platform", "initialize()");

        // Resetting here lets launchDashboard run again even if an earlier launch never finished
        // its check.
        m_isLaunchExec = false;
        m_refActivity = new WeakReference<Activity>(activity);

        // The social manager gets the same activity and GL view, and shutdown clears it as well.
        SocialManagerInterface.setActivity(activity);
        SocialManagerInterface.setGLView(glView);

        if (listener == null) {
            m_listener = null;
        } else {
            if (glView == null) {
                m_listener = listener;                
            } else {
                // Forward callbacks to the GL thread
                m_listener = new Listener() {
                    @Override
                    public void onConnect(final int resultCode, final DeviceAuth deviceAuth) {
                        glView.queueEvent(new Runnable() {
                            public void run() {
                                listener.onConnect(resultCode, deviceAuth);
                            }
                        });
                    }
                    @Override
                    public void onDashboardOpened() {
                        glView.queueEvent(new Runnable() {
                            public void run() {
                                listener.onDashboardOpened();
                            }
                        });
                    }
                    @Override
                    public void onDashboardClosed() {
                        glView.queueEvent(new Runnable() {
                            public void run() {
                                listener.onDashboardClosed();
                            }
                        });
                    }
                    @Override
                    public void onLoggedOut() {
                        glView.queueEvent(new Runnable() {
                            public void run() {
                                listener.onLoggedOut();
                            }
                        });
                    }
                };
            }
        }
        
        // Stored even when null; only a non-null config is written to the activity's preferences.
        m_config = config;
        if (m_config != null) {
            m_config.saveToPreference(activity);
        }
    }

    /**
     * Clears every static reference and the social manager; initialize must run again before
     * getConnection, since the activity reference is null afterwards.
     */
    public static void shutdown() {
        NPLog.d("Platform", "shutdown()");

        m_isDashboardLaunched = false;
        m_listener = null;
        m_refActivity = null;
        m_connection = null;
        m_config = null;
        m_fenvimexId = null;
        
        SocialManagerInterface.shutdown();
    }
 
    /**
     * Connects through the shared NPConnection and forwards only the result code and DeviceAuth;
     * the listener is read when the result arrives, so a shutdown in between silences the
     * callback.
     */
    public static void connect(int serverIndex) {
        NPConnection conn = getConnection();
        conn.connect(serverIndex, new NPConnection.OnConnectListener() {
            @Override
            public void onConnect(NPConnection.ConnectionResult connResult, DeviceAuth deviceAuth) {
                if (m_listener != null) {
                    m_listener.onConnect(connResult.resultCode, deviceAuth);
                }
            }
        });
    }

    public static void launchDashboard() {
        NPLog.d("Platform", "launchDashboard()");

        // Repeated calls are ignored until the pending check ends or the dashboard returns, so a
        // double tap cannot open two dashboards.
        if (m_isLaunchExec) {
            return;
        }
        m_isLaunchExec = true;

        // The work runs on the UI thread because it shows a dialog and starts an activity; get()
        // is dereferenced at once, so the activity reference must be set when this is called.
        m_refActivity.get().runOnUiThread(new Runnable() {
            public void run() {
                // shutdown may have run on the UI thread since this was posted.
                if (m_refActivity == null) {
                    return;
                }
                // Show progress indicator
                final IndicatorDialog indicator = new IndicatorDialog(m_refActivity.get(), true);
                indicator.startIndicator();

                // Get fenvimex id for checkChangedFenvimexId
                m_fenvimexId = getConnection().getFenvimexId();

                // Check account changing
                getConnection().checkChangedFenvimexId(m_fenvimexId, new NPConnection.OnCheckFenvimexIdListener() {
                    @Override
                    public void onChecked(NPConnection.ConnectionResult connResult, boolean isChanged) {
                        // The indicator stops first on every branch, before any callback fires.
                        indicator.stopIndicator();

                        // On an account change the listener gets onDashboardClosed, then
                        // onLoggedOut, and the dashboard is never opened. On failure, or when the
                        // activity is gone, it gets onDashboardClosed without onDashboardOpened
                        // (after shutdown there is no listener).
                        if (connResult.resultCode == NPConst.RESULT_OK) {
                            if (isChanged) {             
                                // account changed
                                if (m_listener != null) {
                                    m_listener.onDashboardClosed();
                                    m_listener.onLoggedOut();
                                }
                            } else if (m_refActivity == null || m_refActivity.get() == null) {
                                if (m_listener != null) {
                                    m_listener.onDashboardClosed();
                                }
                            } else {
                                Activity activity = m_refActivity.get();
    
                                // Launch FenvimexPlatform Dashboard
                                m_isDashboardLaunched = true;
                                Intent intent = new Intent(activity.getApplicationContext(), DashboardActivity.class);
                                activity.startActivityForResult(intent, REQUEST_LAUNCH_DASHBOARD);
                                
                                if (m_listener != null) {
                                    m_listener.onDashboardOpened();
                                }
                            }
                        } else {
                            if (m_listener != null) {
                                m_listener.onDashboardClosed();
                            }
                        }
                        
                        // Clearing the guard on every branch lets the next launchDashboard
                        // proceed; when the dashboard did open, onActivityResult clears it again.
                        m_isLaunchExec = false;
                    }
                });
            }
        });        
    }
    
    /**
     * Returns true when the result was consumed, giving SocialManager the first claim and then the
     * dashboard. For the dashboard, onDashboardClosed fires at once, and a second asynchronous
     * account check may then add onLoggedOut; a failed check reports nothing more. Any other
     * request returns false for the host to handle.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (SocialManager.onActivityResult(requestCode, resultCode, data)) {
            return true;
        } else if (requestCode == REQUEST_LAUNCH_DASHBOARD && m_isDashboardLaunched) {
            // Both flags drop before the callback, so a listener may start launchDashboard again
            // from onDashboardClosed.
            m_isDashboardLaunched = false;
            m_isLaunchExec = false;
            
            if (m_listener != null) {
                m_listener.onDashboardClosed();
            }
            
            // Check account swithing
            NPConnection conn = getConnection();
            // Compares against the id saved at launch, so a login to another account inside the
            // dashboard is reported as onLoggedOut after the close.
            conn.checkChangedFenvimexId(m_fenvimexId, new NPConnection.OnCheckFenvimexIdListener() {
                public void onChecked(NPConnection.ConnectionResult connResult, boolean isChanged) {
                    if (connResult.resultCode == NPConst.RESULT_OK) {
                        if (isChanged) {
                            // account changed
                            if (m_listener != null) {
                                m_listener.onLoggedOut();
                            }
                        }
                    }
                }
            });
            
            return true;
        }
        
        return false;
    }

    /**
     * Lazily creates the one shared connection from the stored activity, so initialize must have
     * run and shutdown must not have since, or m_refActivity is null here.
     */
    public static NPConnection getConnection() {
        if (m_connection == null) {
            m_connection = new NPConnection(m_refActivity.get());
        }
        return m_connection;
    }
    
    public static NPConfig getConfig() {
        return m_config;
    }
}
