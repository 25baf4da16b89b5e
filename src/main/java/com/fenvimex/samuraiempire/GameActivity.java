/*
 * Runs the game as an activity that loads the native "sempire" library, puts a GL surface view and
 * its renderer into the game layout, and wires social, push, payment, analytics and ad helpers
 * into the lifecycle. Native code calls its public methods for dialogs, text input, email, URLs,
 * clipboard, screenshots, web views and local notifications. Results go back to native code
 * through runnables queued on the GL thread, while UI work is posted with runOnUiThread. The
 * static focus flags are shared between onResume, onWindowFocusChanged and the loading task, so
 * the GL view resumes only once the window has focus.
 */
package com.fenvimex.samuraiempire;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.fenvimex.NBConnectDelegate;
import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.NBPlatformInterface;
import com.fenvimex.platform.activity.NBGameActivity;
import com.fenvimex.platform.config.NBConfig;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.gcm.GcmManager;
import com.fenvimex.samuraiempire.ad.MetapsInterface;
import com.fenvimex.samuraiempire.social.FacebookDelegate;
import com.fenvimex.samuraiempire.social.MixiDelegate;
import com.fenvimex.samuraiempire.social.RenrenDelegate;
import com.fenvimex.samuraiempire.social.TwitterDelegate;
import com.fenvimex.samuraiempire.social.WeiboDelegate;
import com.fenvimex.util.ExternalStorageManager;
import com.fenvimex.util.PhoneUtil;

import java.io.ByteArrayOutputStream;
import java.util.StringTokenizer;

import org.json.JSONArray;

public class GameActivity extends NBGameActivity {
    
    public static native boolean  IsDebugMode();
    public static native void SetBadgeCount(int badgeCount);
    public static native void OnMarketPaymentCancelled(String productId);
    public static native void OnMarketPaymentRefunded(String productId);
    
	/**
	 * Created in onCreate and used by nearly every method afterwards, so no method here may run
	 * before onCreate.
	 */
	private GameSurfaceView 	mGLView;
	private GameRenderer 		mRenderer;
	private WebViewController 	mWebViewController;
	private PaymentManager 		mPaymentManager;	
    
    /**
     * Written on the GL thread by SaveScreenShot and read by getScreenShot; it stays null until a
     * capture succeeds.
     */
    private Bitmap			mScreenShot = null;
    private boolean 		m_bInputStarted;
	private String 			m_saveString;
	
	private RelativeLayout  mRootView;
	
    /**
     * Loads the native library when the class loads, before any of the native methods above can be
     * called.
     */
    static
    {
    	System.loadLibrary("sempire");

    }
    
    /**
     * Scales the last capture to the surface height and keeps its aspect ratio; surfaceWidth is
     * not used. The width uses integer math before it becomes a float, so a 640x480 capture with
     * height 720 gives 640*720/480 = 960, and both scale factors are 1.5. Returns null if nothing
     * has been captured yet.
     */
    public Bitmap getScreenShot( int surfaceWidth, int surfaceHeight ){
    	
		if( mScreenShot != null ){
			Matrix	matrix	=	new	Matrix();
			
			float	scaledWidth		=	mScreenShot.getWidth() * surfaceHeight/ mScreenShot.getHeight();
			float	scaledHeight	=	surfaceHeight;
			
			matrix.postScale( scaledWidth / mScreenShot.getWidth() , scaledHeight / mScreenShot.getHeight());
			Bitmap	scaledBitmap	=	Bitmap.createBitmap( mScreenShot , 0 , 0 , mScreenShot.getWidth() , mScreenShot.getHeight() , matrix, true);
			return scaledBitmap;
		}
		else
			return	null;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {     
    	// The loading spinner starts before the base class runs, and the NBConnect listener is set
    	// before super.onCreate.
    	showIndicate();
        NBConnect.getInstance().setEventListener(new NBConnectDelegate());
        
        super.onCreate(savedInstanceState);
        
        // Android requires window features to be requested before setContentView.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
        
        setContentView( R.layout.activity_game );
        
        // The renderer must be set on the view before the view is added to the root layout.
        mGLView = new GameSurfaceView( this );
        mRenderer = new GameRenderer( this );
        mGLView.setRenderer(mRenderer);
        
        mRootView = (RelativeLayout)findViewById(R.id.game_root_view);
        mRootView.addView( mGLView );
           
        PhoneUtil.Initialize( this );  
        
	    // Each social delegate gets the GL view, so it can route its results back to the game
	    // thread.
	    TwitterDelegate.Initialize( mGLView );        
        WeiboDelegate.Initialize( mGLView );
        MixiDelegate.Initialize( mGLView );
                
        FacebookDelegate.getInstance().initialise(this, mGLView);
        
        RenrenDelegate.getInstance().initialise(this, mGLView);
        
        GcmManager.Initialize(this, "YOUR_GCM_SENDER_ID");
        
        GcmManager.GetInstance().onCreate();
        
        PaymentManager.getInstance().onCreate(this, mGLView);   
        
        MetapsInterface.getInstance().initialize( this, IsDebugMode() );
        
		// When the launch intent carries data, Facebook is told to handle it as an incoming URL.
		if ( getIntent().getData() != null ) {
			FacebookDelegate.setHandleOpenUrl(true);
		}
        
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }
    
	public static boolean mbToBeResumed = false;
	public static boolean mbLostFocus = false; 
    @Override
    protected void onResume() {
    	JLogger.d( "GameActivity", "GameActivity.onResume:" + mbToBeResumed+mbLostFocus );
        super.onResume();
        // Remembers that the GL view still needs resuming if the window has no focus yet;
        // onWindowFocusChanged finishes that resume.
        mbToBeResumed = mbLostFocus;
        if(!mbLostFocus){
        	mGLView.onResume();
        }        
        
        PaymentManager.getInstance().onResume();
        
        FacebookDelegate.getInstance().openSession();
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		JLogger.d("GameActivity", "onWindowFocusChanged:"+hasFocus);
		// Focus changes keep mbLostFocus current, and onResume reads it to decide whether to defer
		// the GL resume.
		mbLostFocus = !hasFocus;
		
		// Resume the GL view that was held back in onResume while focus was lost
		if(mbToBeResumed && hasFocus){
			mbToBeResumed = false;
        	mGLView.onResume();
        }  
	}
    
    
    @Override
    protected void onPause() {
        JLogger.d( "GameActivity", "GameActivity.onPause" );
        super.onPause();
        
        // Textures are paused on the GL thread, and only once the renderer is set up; the event is
        // queued before mGLView.onPause stops the GL thread.
        if ( mRenderer.isInitialized() )
        	mGLView.queueEvent(new Runnable() {
        		public void run() {
        			GameRenderer.textureOnPause();
        		}
        	});

        mGLView.onPause();
        
        PaymentManager.getInstance().onPause();
        
        FacebookDelegate.getInstance().closeSession();
        
        WebViewController.clearCache(this);
    }
    
    
    /**
     * Cancels any earlier task before starting a new one, so indicateTask always refers to the
     * spinner now showing.
     */
    public void showIndicate() {
    	if( indicateTask != null )
    		indicateTask.cancel(true);
    	indicateTask = new IndicateTask(this);
    	indicateTask.execute();
	}
	
	/**
	 * Shows a non-cancelable progress dialog for as long as the task runs; hideIndicate ends it.
	 */
	public class IndicateTask extends AsyncTask<Void, Integer, Void> {
	    private CustomProgressDialog progress;
	    public IndicateTask(Context activity) {
	        this.progress = CustomProgressDialog.createDialog(activity);
	        this.progress.setCancelable(false);
	    }
	    
	    @Override
	    protected Void doInBackground(Void... params) {
	    	JLogger.d("GameActivity","GameActivity.doInBackground");
			// Spins until cancel() is called and keeps mbLostFocus false meanwhile, so onResume
			// does not defer the GL resume while the spinner is up.
			while (!isCancelled()) {
				mbLostFocus = false;
			}
            //doInBackground不能进行UI操作
            publishProgress(0);
			return null;
	    }
	    
	    @Override
		protected void onProgressUpdate(Integer... values) {
			progress.dismiss();
		}
	    
	    @Override
	    public void onPostExecute(Void result) {
			JLogger.d("GameActivity","GameActivity.onPostExecute");
	    	progress.dismiss();
	    }
	    
	    @Override
	    public void onPreExecute() {
	    	JLogger.d("GameActivity","GameActivity.onPreExecute");
	    	progress.show();
	    }
	    
	    @Override
	    public void onCancelled(Void result) {
	    	JLogger.d("GameActivity","GameActivity.onCancelled");
	    	progress.dismiss();
	    }
	}
	
	/**
	 * Cancels on the UI thread, so onCancelled dismisses the spinner there.
	 */
	public void hideIndicate(){
		
		runOnUiThread(new Runnable() {
			public void run() {
				if(indicateTask != null)
					indicateTask.cancel(true);
			}
		});
		
	}
	
	/**
	 * True only when external storage is in the mounted read-write state.
	 */
	public static boolean hasStorage(){
		String state = Environment.getExternalStorageState();
		JLogger.v("GameActivity", "storage state is "+state);
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * OK moves the whole task to the background instead of finishing the activity; Cancel just
	 * closes the dialog.
	 */
	private void ShowQuitDialog()
	{
		AlertDialog.Builder  cAlert = new AlertDialog.Builder( this );
		
	    cAlert.setTitle( R.string.dlg_quit_title );
	    cAlert.setMessage( R.string.dlg_quit_mesg );
	    cAlert.setPositiveButton( R.string.str_ok, new DialogInterface.OnClickListener()
			    {
			    	public void onClick( DialogInterface dialog,int whichButton )
			    	{
			    		JLogger.d( "GameActivity" , "Quit Game pressed." );
			            moveTaskToBack( true );
			    	}
			    });
	    
	    cAlert.setNegativeButton( R.string.str_cancel, new DialogInterface.OnClickListener()
	    {
	    	public void onClick( DialogInterface dialog , int whichButton )
	    	{
	    	}
	    });

	    cAlert.show();	
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	final GameActivity activity = this;
    	
    	// Back and Home are always consumed. Native code first gets a chance to handle Back on the
    	// GL thread. The quit dialog appears on the UI thread only when OnBackButton returns
    	// false.
    	if ( (keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_BACK) ){
			mGLView.queueEvent(new Runnable() {
				public void run() {
					boolean bResult = GameRenderer.OnBackButton();
					if (!bResult) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								ShowQuitDialog();
							}
						});
					}
				}
			});
			return true;
    	}
    	return false;
	}
	
	@Override
	public void onDestroy(){
		JLogger.d( "NBL", "onDestroy" );
		// A spinner still up is cancelled with its activity.
		hideIndicate();
		super.onDestroy();		
		
        GcmManager.GetInstance().onDestroy();
        
        PaymentManager.getInstance().onDestroy();
	}
	
	/**
	 * Returns true at once; the real outcome comes later on the GL thread through
	 * SaveScreenshotResult.
	 */
	public boolean SaveScreenShot() 
	{
		
		final GameActivity activity = this;
	  	mGLView.queueEvent(new Runnable() {
	  		public void run() {
	      		// The capture happens inside a GL event, so the render surface is read on the
	      		// thread that owns the context.
	      		mScreenShot = mRenderer.GetRenderSurface();	      		
	      		if(mScreenShot == null){
	      			mGLView.queueEvent(new Runnable() {
	      				public void run() {
	          				GameRenderer.SaveScreenshotResult(false);
	          			}
		  			});
	      		}else{
		      		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		  			// Encodes the capture as PNG; the quality value 100 does not affect lossless
		  			// PNG.
		  			mScreenShot.compress(Bitmap.CompressFormat.PNG, 100, baos);

		      		// Writes the encoded bytes under the public "Pictures/SamuraiEmpire" folder,
		      		// and the result is queued back on the GL thread.
		      		final boolean bSaved = ExternalStorageManager.WritePublicFile( activity, "Pictures/SamuraiEmpire", baos.toByteArray());
		      		mGLView.queueEvent(new Runnable() {
		  				public void run() {
		      				GameRenderer.SaveScreenshotResult(bSaved);
		      			}
		  			});
	      		}
	  		}	
  		});
	  	
  		return true;
		
	}

	
	/**
	 * Hands the text to the renderer on the GL thread; null means no usable input.
	 */
	public void SetUserInputResult( final String szResult )
	{

		mGLView.queueEvent(new Runnable() {
			public void run() {
				mRenderer.SetUserInputResult(szResult);
			}
		});
		
	}
	
	/**
	 * True from the moment the input dialog is built until OK, Cancel or Back ends it.
	 */
	public boolean IsInputStarted()
	{
		return m_bInputStarted;
	}
	
	/**
	 * The message/rfc822 type limits the chooser to apps that handle email.
	 */
	public void SendEmail(final String szSubject, final String szBody) 
	{
		runOnUiThread( new Runnable() {
		    public void run() {
		    	final Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType("message/rfc822");
		    
				intent.putExtra( Intent.EXTRA_SUBJECT, szSubject );
				intent.putExtra( Intent.EXTRA_TEXT, szBody);

				// Avoid crashing when no email client is installed
				try {
					startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
				} catch (android.content.ActivityNotFoundException ex) {
					Log.e("NBL","There are no email clients installed");
				}
			}
		});
	}
	
	/**
	 * The dialog must be built on the UI thread, so it is posted there. A single-line prompt
	 * allows 50 characters, and a multi-line prompt shows 3 lines and allows 140.
	 */
	public void PromptUserInput( final String defaultMessage, final boolean singleLine) 
	{  
		JLogger.i("NBL", "(input)GameActivity.PromptUserInput("+defaultMessage+","+singleLine+")");
		try {
			final GameActivity activity = this;

			runOnUiThread(new Runnable() {
				public void run() {
					final AlertDialog.Builder cAlert = new AlertDialog.Builder(activity);
					final EditText cInput = new EditText(activity);
					InputFilter[] FilterArray = new InputFilter[1];

					if (singleLine) {
						cInput.setSingleLine();
						FilterArray[0] = new InputFilter.LengthFilter(50);
					} else {
						cInput.setLines(3);
						FilterArray[0] = new InputFilter.LengthFilter(140);
					}
					// Keeps the default text so Cancel can return it unchanged.
					m_saveString = defaultMessage;
					cInput.setText(defaultMessage);
					cInput.setFilters(FilterArray);
					cAlert.setView(cInput);

					cAlert.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							m_bInputStarted = false;
							Editable value = cInput.getText();
							String szValue = value.toString();

							// Trims the text; input of only spaces becomes null, so "  hi " comes
							// back as "hi" and "   " as null.
							if (szValue.trim().length() <= 0) {
								SetUserInputResult(null);
							} else {
								SetUserInputResult(szValue.trim());
							}

							InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.hideSoftInputFromWindow(cInput.getWindowToken(), 0);
						}
					});

					// Cancel returns the original text
					cAlert.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							m_bInputStarted = false;
							dialog.cancel();
							String szValue = m_saveString;

							// A cancelled prompt whose default was empty reports null, which
							// matches an empty OK.
							if (szValue.length() <= 0) {
								SetUserInputResult(null);
							} else {
								SetUserInputResult(szValue);
							}
							InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.hideSoftInputFromWindow(mRootView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
						}
					});

					cAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Only the key's release sends the result, so one press sends it once.
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
								m_bInputStarted = false;
								SetUserInputResult(null);
							}
							// Returning false lets the dialog still handle Back and close itself
							// after the null result has been sent.
							return false;
						}
					});

					// Set before show, so IsInputStarted is already true while the dialog is on
					// screen.
					m_bInputStarted = true;
					AlertDialog cDialog = cAlert.create();
					cDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						public void onShow(DialogInterface dialog) {
							InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							Configuration configuration = activity.getResources().getConfiguration();
							// The soft keyboard is forced up only when no hardware keyboard is
							// open.
							if (configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
								mgr.showSoftInput(cInput, 0);
							}
						}
					});
					cDialog.show();
				}
			});
		}catch(Exception e){  
			Log.e("Crash", e.getClass().getName() + " > " + e.getMessage()); 
		}
	}

	public void OpenUrl( final String szURL ) 
	{
		// A null URL does nothing, and any failure to start a viewer is logged instead of thrown.
		if ( szURL != null )
		{
			try
			{
				Intent i = new Intent( Intent.ACTION_VIEW );
				i.setData( Uri.parse( szURL ) );
				startActivity( i );
			}
			catch ( Exception ex )
			{
				Log.e( "NBL", "Unable to open url: " + szURL );
				Log.e( "NBL", "Exception message: " + ex.getMessage() );				
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void CopyToClipboard( final String szText )
	{
        runOnUiThread(new Runnable() {
            public void run() {
            	// Before Honeycomb only the text ClipboardManager exists; later versions store a
            	// labelled plain-text ClipData.
            	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            		android.text.ClipboardManager clipboard = 
            		(android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
            		clipboard.setText(szText); 
            	}else{
            		android.content.ClipboardManager clipboard = 
            		(android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
            		android.content.ClipData clip = android.content.ClipData.newPlainText("Samurai Empire", szText);
            		clipboard.setPrimaryClip(clip);
            	}
	    	}
		});
		
	}	
	public String getOsVersion(){
		return Build.VERSION.RELEASE;
	}
	
	public String getProductName(){
		return Build.PRODUCT;
	}
	
	@Override
	public int getContentViewResource() {
		return 0; //Layout is set apart, so do not set it on this method
	}

	
	@Override
	public NBConfig.ESERVER_TYPE getServerType() {
		// The native debug flag chooses the staging server in debug builds and the live server
		// otherwise.
		return IsDebugMode() ? NBConfig.ESERVER_TYPE.ESERVER_STAGING : NBConfig.ESERVER_TYPE.ESERVER_LIVE ;
	}

	@Override
	public String getAppId() {
		return "samuraiempire";
	}

	@Override
	public String getHashSalt() {
		return "YOUR_HASH_SALT";
	}
	
	@Override
	public NBConfig.ELOGGING_LEVEL getLoggingLevel() {
		// Debug builds log everything; release builds turn platform logging off.
		return IsDebugMode()? NBConfig.ELOGGING_LEVEL.ELOGGING_VERBOSE : NBConfig.ELOGGING_LEVEL.ELOGGING_NONE;
	}

	
	private IndicateTask indicateTask;

	/**
	 * Creates the controller inside the root view on the first call; later calls only refresh its
	 * screen dimensions.
	 */
	public void webviewInitialize()
	{
		JLogger.d("Fenvimex", "webviewInitialize start");

		if (mWebViewController == null)
		{
			JLogger.d("Fenvimex", "mWebViewController == null");
			mWebViewController = new WebViewController( this, mRootView );
		}
		else
			mWebViewController.SetScreenDimensions();		
	}
	
	/**
	 * This and the other webview methods below do nothing while no controller exists, that is,
	 * before webviewInitialize or after webviewClose.
	 */
	public void webviewSetTarget(final int target )
	{
		JLogger.d("Fenvimex", "webviewSetFrame target=" +target);

		if (mWebViewController != null)
			mWebViewController.setTarget(target);
	}
	
	public void webviewSetFrame(final int x, final int y, final int w, final int h)
	{
		JLogger.d("Fenvimex", "webviewSetFrame x,y,w,h=" + x +","+y+ ","+w+"," +h);

		if (mWebViewController != null)
			mWebViewController.setFrame(x, y, w, h);
	}

	public void webviewOpenUrl(final String szURL, final boolean bOpenExternal )
	{
		JLogger.d("Fenvimex", "webviewOpenUrl szURL=" +szURL);

		// With bOpenExternal the URL goes to the system browser through OpenUrl, even if no
		// controller exists.
		if (bOpenExternal)
			OpenUrl(szURL);
		else if (mWebViewController != null)
			mWebViewController.openURL(szURL);
	}
	
	public void webviewClose()
	{
		JLogger.d("Fenvimex", "webviewClose");

		if (mWebViewController != null)
			mWebViewController.close();

		// Dropping the reference makes the next webviewInitialize build a fresh controller.
		mWebViewController = null;
	}
	
	public void webviewGoForward()
	{
		JLogger.d("Fenvimex", "webviewGoForward");
		
		if (mWebViewController != null)
			mWebViewController.goForward();
	}
	
	public void webviewGoBack()
	{
		JLogger.d("Fenvimex", "webviewGoBack");
		
		if (mWebViewController != null)
			mWebViewController.goBack();
	}
	
	public void webviewReload()
	{
		JLogger.d("Fenvimex", "webviewReload");
		
    	// The cache is cleared before the reload, so pages are fetched again.
    	WebViewController.clearCache(this);
		
		if (mWebViewController != null)
			mWebViewController.reload();
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		JLogger.d("Fenvimex", "GameActivity onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);

		// Facebook login results come back through this callback and are passed on to the
		// delegate.
		FacebookDelegate.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onReceivePlatformNotify(String message) {
		JLogger.d("NBL", "GameActivity.onReceiveNotify" + message );
	}
	
	@Override
	public void onReceivePlatformNotify(NBPlatformInterface.EMESSAGE type, JSONArray message) {
		// Each element is parsed in its own try, so one bad element is logged and the loop moves
		// on to the next. For a badge message, "[ ] " are all delimiters, so the element "[3 5]"
		// yields tokens "3" and "5" and calls SetBadgeCount(3) and then SetBadgeCount(5).
		for (int i=0; i<message.length(); i++) try {
			String tmpCount = message.getString(i);
			if (type == NBPlatformInterface.EMESSAGE.EMESSAGE_SET_BUTTON_BADGE_COUNT) {
				StringTokenizer badge = new StringTokenizer(tmpCount, "[ ] ");
				while (badge.hasMoreTokens()) {
					int badgeCount = Integer.parseInt(badge.nextToken());
					SetBadgeCount(badgeCount);
					JLogger.d("GameActivity","array["+i+"] GameActivity.onReceiveNotify" +
								  " badgeCount=> " + badgeCount);
				}
			}
		} catch (Exception e) {
			JLogger.d("GameActivity", "Exception parsing params: " + i, e);
		}
	}
	
	/**
	 * Asks LocalNotificationService to schedule one notification; "clear" false tells it to add
	 * instead of remove.
	 */
	void addLocalNotification(String body, int delaySeconds) {
		JLogger.e( "GameActivity", "addLocalNotification("+body+","+delaySeconds+")" );
		Intent service = new Intent(this, LocalNotificationService.class);
		service.putExtra("contentText", body);
		// The service reads "when" as epoch milliseconds: now plus the delay, whose seconds become
		// milliseconds in a long, so large delays do not overflow an int.
		service.putExtra("when", System.currentTimeMillis() + delaySeconds*1000L);
		service.putExtra("clear", false);
		startService( service );
	}
	
	/**
	 * Sends only "clear" true, with no text or time.
	 */
	void clearLocalNotification() {
		JLogger.e( "GameActivity", "clearLocalNotification()" );
		Intent service = new Intent(this, LocalNotificationService.class);
		service.putExtra("clear", true);
		startService( service );
	}
	
	/**
	 * Returns "none" without a connected active network, otherwise the network's type name, such
	 * as "WIFI" or "MOBILE".
	 */
	public String getNetworkState() {
    	String state = "none";
    	
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netinfo = cm.getActiveNetworkInfo();
	    if (netinfo!=null && netinfo.isConnected()) {
	    	state = netinfo.getTypeName();
	    }
	    return state;
	}
}
