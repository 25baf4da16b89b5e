/*
 * Hosts a dashboard that shows one content page at a time inside a container, sliding pages in and
 * out and keeping a back-history of visited page ids. Tab buttons and the menu call nextContent,
 * which goes through loadContentView: the user profile is fetched once per activity, then the page
 * loads itself and, on success, slides in while the old page slides out and is removed when its
 * animation ends. The back key walks the history through doBack and prevContent, and finishes the
 * activity when there is no earlier entry. One shared indicator is started before each load and
 * stopped on failure or when the opening animation ends. The content id, history list and index
 * are saved and restored across recreation.
 */
package com.fenvimex.platform.core.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.FaqDocument;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.api.UserProfile;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.CoreUtilities;
import com.fenvimex.platform.core.dialog.IndicatorDialog;
import com.fenvimex.platform.core.dialog.NPDialog;
import com.fenvimex.platform.social.SocialManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DashboardActivity extends Activity {
	private static final String STATE_MENU_OPENED = "menu_opened";
	private static final String STATE_CONTENT_ID = "content_id";
	private static final String STATE_HISTORIES = "histories";
	private static final String STATE_HISTORY_INDEX = "history_index";
	private static final int ANIMATION_DURATION = 500;

	/**
	 * nextContent looks up each newly shown page id here to decide whether to append it to
	 * m_histories; every listed id maps to true.
	 */
	@SuppressLint("UseSparseArrays")
	private static final Map<Integer, Boolean> enableHistory = new HashMap<Integer, Boolean>() {
		private static final long serialVersionUID = -8465903962581714840L;
		{
			put(1, true);
			put(2, true);
			put(3, true);
			put(4, true);
			put(5, true);
			put(6, true);
		}
	};

	/**
	 * Id of the page now shown; 0 means none yet, so onCreate opens page 3. nextContent returns at
	 * once when asked for this id.
	 */
	private int m_contentId = 0;
	private ViewGroup m_contentBase = null;
	private View m_content = null;
	/**
	 * Holds the outgoing page until mContentCloseAnimationListener hides and removes it.
	 */
	private View m_animContent = null;
	/**
	 * The index points at the entry for the page being shown, and later entries are forward
	 * entries kept until nextContent truncates them. Example: [3,4,5] with index 2, back gives
	 * index 1 showing 4, then nextContent(2) clears the 5 and appends 2, giving [3,4,2] with index
	 * 2.
	 */
	private ArrayList<Integer> m_histories = new ArrayList<Integer>();
	private int m_historyIndex = 0;
	private DashboardRootMenuView m_menu = null;
	private IndicatorDialog mIndicatorAdapter = null;
	/**
	 * Set only after a successful profile fetch in loadContentView, so a failed fetch is tried
	 * again on the next page load.
	 */
	private boolean mIsRequestUserProfile = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nbpf_dashboard_root);
		mIsRequestUserProfile = false;
		// The same indicator instance is handed to every content view and gates tab clicks.
		mIndicatorAdapter = new IndicatorDialog(this, true);
		Button button;
		button = (Button) findViewById(R.id.nbpf_btn_close);
		button.setOnClickListener(mOnClickListener);
		button = (Button) findViewById(R.id.nbpf_btn_linkage);
		button.setOnClickListener(mOnClickListener);
		button = (Button) findViewById(R.id.nbpf_btn_migration);
		button.setOnClickListener(mOnClickListener);
		button = (Button) findViewById(R.id.nbpf_btn_support);
		button.setOnClickListener(mOnClickListener);
		m_contentBase = (ViewGroup) findViewById(R.id.nbpf_content_base);
		// Emptied so the container holds only views added by the load callbacks.
		m_contentBase.removeAllViews();
		// When recreated with a saved id nothing is loaded here; onRestoreInstanceState reloads
		// that page through showCachedContent.
		if (savedInstanceState != null) {
			m_contentId = savedInstanceState.getInt(STATE_CONTENT_ID);
		}
		if (m_contentId <= 0) {
			nextContent(3);
		}
		setupBackground();
		// Drawn from whatever profile the connection already holds; a null profile blanks both
		// labels and hides all linkage icons.
		setupHeader(FenvimexPlatform.getConnection().getProfile());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The indicator is enabled only while the activity is started.
		mIndicatorAdapter.setEnable(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mIndicatorAdapter.setEnable(false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Background, menu and header are refreshed on every focus change, whether focus is gained
		// or lost.
		setupBackground();
		if (m_menu != null) {
			m_menu.initialize();
		}
		setupHeader(FenvimexPlatform.getConnection().getProfile());
	}

	/**
	 * Any null config, root view or drawable leaves the layout's own background in place.
	 */
	private void setupBackground() {
		NPConfig config = FenvimexPlatform.getConfig();
		if (config != null) {
			View rootView = (View) findViewById(R.id.nbpf_root_view);
			if (rootView != null) {
				Drawable bg = config.getBackgroundDrawable(this);
				if (bg != null) {
					CoreUtilities.setViewBackground(rootView, bg);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (m_menu != null) {
			outState.putBoolean(STATE_MENU_OPENED, m_menu.isOpened());
		}
		outState.putInt(STATE_CONTENT_ID, m_contentId);
		outState.putIntegerArrayList(STATE_HISTORIES, m_histories);
		outState.putInt(STATE_HISTORY_INDEX, m_historyIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (m_menu != null) {
			if (savedInstanceState.getBoolean(STATE_MENU_OPENED)) {
				m_menu.setStatus(DashboardRootMenuView.MenuStatus.OPENED);
			}
		}
		// The page is rebuilt by showCachedContent, which neither animates nor changes the
		// restored history.
		m_contentId = savedInstanceState.getInt(STATE_CONTENT_ID);
		m_histories = savedInstanceState.getIntegerArrayList(STATE_HISTORIES);
		m_historyIndex = savedInstanceState.getInt(STATE_HISTORY_INDEX);
		showCachedContent();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed; the menu key only when the menu exists and is fully opened or
		// closed.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			doBackOrClose();
			break;

		case KeyEvent.KEYCODE_MENU:
			if (m_menu != null) {
				if (m_menu.isClosed()) {
					m_menu.openMenu();
					break;
				} else if (m_menu.isOpened()) {
					m_menu.closeMenu();
					break;
				}
			}
			// neither opened nor closed: not handled
		default:
			handled = false;
			break;
		}
		return handled;
	}

	private void doBackOrClose() {
		if (canBack()) {
			doBack();
		} else {
			doClose();
		}
	}

	/**
	 * Needs an earlier entry to return to. Example: [3] with index 0 gives false, so doBackOrClose
	 * finishes the activity.
	 */
	private boolean canBack() {
		return (m_histories.size() > 1 && m_historyIndex > 0);
	}

	private void doBack() {
		NPLog.d("Platform", "doBack()");
		if (canBack()) {
			printHistories();
			// Only the index moves back (prevContent restores it if the page fails to load). Later
			// entries stay until nextContent truncates them.
			int contentId = m_histories.get(m_historyIndex - 1);
			m_historyIndex--;
			prevContent(contentId);
		}
	}

	private void doClose() {
		finish();
	}

	/**
	 * Maps page ids to views: 3 linkage, 4 migration, 2 support, 5 FAQ; any other id yields null.
	 */
	private DashboardContentView createContentView(int id) {
		DashboardContentView view = null;
		switch (id) {
		case 3:
			view = new DashboardAccountLinkage(DashboardActivity.this,
					mIndicatorAdapter);
			break;
		case 4:
			view = new DashboardAccountMigrate(DashboardActivity.this,
					mIndicatorAdapter);
			break;
		case 2:
			view = new DashboardSupportView(DashboardActivity.this,
					mIndicatorAdapter);
			break;
		case 5:
			view = new DashboardFaqView(DashboardActivity.this,
					mIndicatorAdapter);
			break;
		}
		return view;
	}

	/**
	 * On the first load the page's loadContent runs only after a fetch that returns RESULT_OK with
	 * a non-null profile; otherwise the listener gets RESULT_ERROR_RESPONSE with the result code
	 * and status code joined by a hyphen as its message.
	 */
	private void loadContentView(int id,
			final DashboardContentView.OnLoadContentListener listener) {
		final DashboardContentView view = createContentView(id);
		if (mIsRequestUserProfile == false) {
			requestUserProfile(view, new NPConnection.OnUserProfileListener() {
				@Override
				public void onReceiveUserProfile(NPConnection.ConnectionResult result,
						UserProfile profile) {
					if (result.resultCode == NPConst.RESULT_OK && profile != null) {
						mIsRequestUserProfile = true;
						view.loadContent(listener);
					} else {
						listener.onLoadContentFinished(view,
								NPConst.RESULT_ERROR_RESPONSE, result.resultCode + "-"
										+ result.statusCode);
					}
				}
			});
		} else {
			view.loadContent(listener);
		}
	}

	/**
	 * Starts the indicator and stops it only after the header is redrawn and the caller's
	 * listener, if any, has run. On RESULT_OK the profile is also passed to the view when it
	 * implements the profile listener; on failure the header is cleared.
	 */
	private void requestUserProfile(final View view, final NPConnection.OnUserProfileListener listener) {
		mIndicatorAdapter.startIndicator();
		FenvimexPlatform.getConnection().requestUserProfile(
				new NPConnection.OnUserProfileListener() {
					@Override
					public void onReceiveUserProfile(NPConnection.ConnectionResult result,
							UserProfile profile) {
						if (result.resultCode == NPConst.RESULT_OK) {
							// instanceof is false for null, so a null view is skipped here.
							if (view instanceof NPConnection.OnUserProfileListener) {
								NPConnection.OnUserProfileListener profileListener = (NPConnection.OnUserProfileListener) view;
								profileListener.onReceiveUserProfile(result,
										profile);
							}
							setupHeader(profile);
						} else {
							setupHeader(null);
						}
						if( listener != null ) {
							listener.onReceiveUserProfile(result, profile);
						}
						mIndicatorAdapter.stopIndicator();
					}
				});
	}
	
	public void updateUserProfile() {
		// Refetches the profile for the current page and the header, with no further listener.
		requestUserProfile(m_content, null);
	}

	/**
	 * Each label is empty when the profile or its field is null, and each network icon is shown
	 * only when the matching id in the profile is non-null.
	 */
	private void setupHeader(UserProfile profile) {
		String text;
		if (profile != null && profile.displayName != null) {
			text = getString(R.string.nbpf_str_welcome, profile.displayName);
		} else {
			text = "";
		}
		TextView lblWelcome = (TextView) findViewById(R.id.nbpf_lbl_welcome);
		lblWelcome.setText(text);
		
		if (profile != null && profile.fenvimexId != null) {
			text = getString(R.string.nbpf_str_fenvimex_id, profile.fenvimexId);
		} else {
			text = "";
		}
		TextView lblId = (TextView) findViewById(R.id.nbpf_lbl_id);
		lblId.setText(text);
		
		class SnsInfo {
			public int iconId;
			public boolean isLinkage;
			public SnsInfo( int iconId, boolean isLinkage ) {
				this.iconId = iconId;
				this.isLinkage = isLinkage;
			}
		}
		
		List<SnsInfo> snsInfos = Arrays.asList( 
				new SnsInfo(R.id.nbpf_linkage_icon_facebook, (profile != null && profile.facebookId != null) ), 
				new SnsInfo(R.id.nbpf_linkage_icon_twitter, (profile != null && profile.twitterId != null) ),
				new SnsInfo(R.id.nbpf_linkage_icon_renren, (profile != null && profile.renrenId != null) ),
				new SnsInfo(R.id.nbpf_linkage_icon_weibo, (profile != null && profile.weiboId != null) )
		);
		for( SnsInfo snsInfo : snsInfos ) {
			ImageView image = (ImageView) findViewById(snsInfo.iconId);
			image.setVisibility(snsInfo.isLinkage ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Highlights the tab and loads the saved page without animation; on success the new view is
	 * added, the old one is made invisible and its removal is posted with a 1 ms delay instead of
	 * running inside this callback.
	 */
	private void showCachedContent() {
		// Id 0 means there is no saved page to show.
		if (m_contentId > 0) {
			changeTab(m_contentId);
			NPLog.d("Platform", "showCachedContent(): activity=" + this);
			mIndicatorAdapter.startIndicator();
			loadContentView(m_contentId, new DashboardContentView.OnLoadContentListener() {
				@Override
				public void onLoadContentFinished(DashboardContentView view,
						int resultCode, String error) {
					if (resultCode == NPConst.RESULT_OK) {
						m_contentBase.addView(view);
						if (m_content != null) {
							final View old = m_content;
							old.setVisibility(View.INVISIBLE);
							new Handler().postDelayed(new Runnable() {
								public void run() {
									m_contentBase.removeView(old);
								}
							}, 1);
						}
						m_content = view;
					} else {
						NPDialog.showAlertDialog(
								DashboardActivity.this,
								getString(R.string.nbpf_str_error_title),
								getString(R.string.nbpf_str_error_network,
										error), null);
					}
					mIndicatorAdapter.stopIndicator();
				}
			});
		}
	}

	public void nextContent(int id) {
		// Public callers always record the page in the history.
		nextContent(id, false);
	}

	/**
	 * Position and size are captured before the asynchronous load. The new page slides from
	 * viewWidth + startX to 0 and the old one from startX to -viewWidth, both over
	 * ANIMATION_DURATION. Example: width 720 and startX 0 move the new page from 720 to 0 and the
	 * old one from 0 to -720.
	 */
	private void nextContent(int id, final boolean historyForward) {
		if (id == m_contentId) {
			return;
		}

		mIndicatorAdapter.startIndicator();
		changeTab(id);
		final int startX;
		if (m_content != null) {
			startX = m_content.getLeft();
		} else {
			startX = 0;
		}
		final int viewWidth = m_contentBase.getWidth();
		final int viewHeight = m_contentBase.getHeight();
		loadContentView(id, new DashboardContentView.OnLoadContentListener() {
			@Override
			public void onLoadContentFinished(DashboardContentView view,
					int resultCode, String error) {
				if (resultCode == NPConst.RESULT_OK) {
					int id = view.getContentId();
					m_contentBase.addView(view);
					// Both views are laid out at the captured container size so they overlap
					// exactly during the slide.
					view.layout(0, 0, viewWidth, viewHeight);
					TranslateAnimation anim = new TranslateAnimation(
							viewWidth + startX, 0, 0, 0);
					// On success the indicator is stopped by mContentOpenAnimationListener when
					// this slide ends.
					anim.setDuration(ANIMATION_DURATION);
					anim.setAnimationListener(mContentOpenAnimationListener);
					view.startAnimation(anim);
					if (m_content != null) {
						m_animContent = m_content;
						m_content.layout(0, 0, viewWidth, viewHeight);
						anim = new TranslateAnimation(startX, -viewWidth, 0, 0);
						anim.setDuration(ANIMATION_DURATION);
						anim.setAnimationListener(mContentCloseAnimationListener);
						m_content.startAnimation(anim);
					}
					m_content = view;
					// History is updated only when historyForward is false, the id is positive, it
					// differs from the page being left, and enableHistory allows it; forward
					// entries after the index are dropped before appending.
					if (!historyForward && id > 0 && m_contentId != id) {
						if (enableHistory.get(id).booleanValue()) {
							if (m_historyIndex < m_histories.size() - 1) {
								m_histories.subList(m_historyIndex + 1,
										m_histories.size()).clear();
							}
							m_histories.add(id);
							m_historyIndex = m_histories.size() - 1;
						}
					}
					// Assigned only after the history check, which compares against the id of the
					// page being left.
					m_contentId = id;
				} else {
					NPDialog.showAlertDialog(
							DashboardActivity.this,
							DashboardActivity.this.getString(R.string.nbpf_str_error_title),
							DashboardActivity.this.getString(R.string.nbpf_str_error_network,
									error), null);
					// The previous page stays, so its tab is highlighted again.
					changeTab(m_contentId);
					mIndicatorAdapter.stopIndicator();
				}
				printHistories();
			}
		});
	}
	
	/**
	 * Logs the history and index only when the config is in debug mode.
	 */
	private void printHistories() {
		NPConfig config = FenvimexPlatform.getConfig();
		if (config.isDebug()) { // for debug
			for (int i = 0; i < m_histories.size(); i++) {
				NPLog.d("Platform", "h[" + i + "]=" + m_histories.get(i));
			}
			NPLog.d("Platform", "index=" + m_historyIndex);
		}
	}

	/**
	 * Mirrors nextContent in the other direction and leaves the history list alone. The new page
	 * slides from -viewWidth + startX to 0 and the old one from startX to viewWidth. Example:
	 * width 720 and startX 0 move the new page from -720 to 0 and the old one from 0 to 720.
	 */
	private void prevContent(int id) {
		NPLog.d("Platform", "prevContent(" + id + ")");
		changeTab(id);
		mIndicatorAdapter.startIndicator();
		final int startX;
		if (m_content != null) {
			startX = m_content.getLeft();
		} else {
			startX = 0;
		}
		final int viewWidth = m_contentBase.getWidth();
		final int viewHeight = m_contentBase.getHeight();
		loadContentView(id, new DashboardContentView.OnLoadContentListener() {
			@Override
			public void onLoadContentFinished(DashboardContentView view,
					int resultCode, String error) {
				if (resultCode == NPConst.RESULT_OK) {
					int id = view.getContentId();
					m_contentBase.addView(view);
					view.layout(0, 0, viewWidth, viewHeight);
					TranslateAnimation anim = new TranslateAnimation(
							-viewWidth + startX, 0, 0, 0);
					anim.setDuration(ANIMATION_DURATION);
					anim.setAnimationListener(mContentOpenAnimationListener);
					view.startAnimation(anim);
					if (m_content != null) {
						m_animContent = m_content;
						m_content.layout(0, 0, viewWidth, viewHeight);
						anim = new TranslateAnimation(startX, viewWidth, 0, 0);
						anim.setDuration(ANIMATION_DURATION);
						anim.setAnimationListener(mContentCloseAnimationListener);
						m_content.startAnimation(anim);
					}
					m_content = view;
					m_contentId = id;
				} else {
					NPDialog.showAlertDialog(
							DashboardActivity.this,
							getString(R.string.nbpf_str_error_title),
							getString(R.string.nbpf_str_error_network, error),
							null);
					// The previous page stays: its tab, and the history index doBack moved, come back.
					changeTab(m_contentId);
					m_historyIndex++;
					mIndicatorAdapter.stopIndicator();
				}
			}
		});
	}
	
	/**
	 * Exactly one tab is shown as on for ids 2 to 5: 3 lights linkage, 4 migration, 2 or 5
	 * support; any other id turns all three off.
	 */
	private void changeTab(int id) {
		class ButtonInfo {
			public int buttonId;
			public int offBgId;
			public int onBgId;
			public ButtonInfo(int buttonId, int offBgId, int onBgId) {
				this.buttonId = buttonId;
				this.offBgId = offBgId;
				this.onBgId = onBgId;
			}
		}
		
		ButtonInfo[] buttonInfo = new ButtonInfo[] {
			new ButtonInfo(R.id.nbpf_btn_linkage, R.drawable.nbpf_tab_left_off_selector, R.drawable.nbpf_tab_left_on_selector),
			new ButtonInfo(R.id.nbpf_btn_migration, R.drawable.nbpf_tab_center_off_selector, R.drawable.nbpf_tab_center_on_selector),
			new ButtonInfo(R.id.nbpf_btn_support, R.drawable.nbpf_tab_right_off_selector, R.drawable.nbpf_tab_right_on_selector)
		};
		
		for( int i=0; i < buttonInfo.length; i++ ) {
			Button button = (Button) findViewById(buttonInfo[i].buttonId);
			if( ( id == 3 && buttonInfo[i].buttonId == R.id.nbpf_btn_linkage ) ||
					( id == 4 && buttonInfo[i].buttonId == R.id.nbpf_btn_migration ) ||
					( ( id == 2 || id == 5 ) && buttonInfo[i].buttonId == R.id.nbpf_btn_support ) ) {
				button.setBackgroundResource(buttonInfo[i].onBgId);
				button.setTextColor(getResources().getColor(R.color.nbpf_color_button_font));
			} else {
				button.setBackgroundResource(buttonInfo[i].offBgId);
				button.setTextColor(getResources().getColor(R.color.nbpf_color_button_off_font));
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.nbpf_dashboard_activity_none,
				R.anim.nbpf_dashboard_activity_close_down);
		FaqDocument.getInstance().clear();
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// While the indicator is active tab clicks start no new load.
			if(mIndicatorAdapter.isActive()) {
				return;
			}
			int id = v.getId();
			if (id == R.id.nbpf_btn_close) {
				doClose();
			}
			else if (id == R.id.nbpf_btn_linkage) {
				nextContent(3);
			}
			else if (id == R.id.nbpf_btn_migration) {
				nextContent(4);
			}
			else if (id == R.id.nbpf_btn_support) {
				// The support tab opens page 5; changeTab lights the same tab for pages 2 and 5.
				nextContent(5);
			}
		}
	};
	
	DashboardRootMenuView.Listener mOnMenuListener = new DashboardRootMenuView.Listener() {
		public void onMenuSelected(DashboardRootMenuView v, int contentId) {
			// A content id of 0 means no page was chosen.
			if (contentId != 0) {
				nextContent(contentId);
			}
		}
	};

	Animation.AnimationListener mContentOpenAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Stops the indicator started by nextContent or prevContent once the incoming page is
            // in place.
            mIndicatorAdapter.stopIndicator();
        }
	};
	
	Animation.AnimationListener mContentCloseAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // m_animContent is read again when the posted runnable runs, 1 ms later.
            m_animContent.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    m_contentBase.removeView(m_animContent);
                }
            }, 1);
        }
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every activity result to SocialManager.
		if( SocialManager.onActivityResult(requestCode, resultCode, data) ) {
			
		}
	}

}
