/*
 * Base page shown in the dashboard container, holding its content id, a weak reference to the
 * hosting DashboardActivity and the shared indicator. Subclasses build their UI through
 * addContentView, which wraps a view in the common title and help frame, optionally inside a
 * scroll view, and may override loadContent. The default loadContent reports RESULT_OK at once.
 * The help button shows getHelpTitle and getHelpMessage, empty by default, in a message dialog.
 */
package com.fenvimex.platform.core.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvimex.platform.R;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.IndicatorAdapter;
import com.fenvimex.platform.core.animation.ScrollAnimation;
import com.fenvimex.platform.core.dialog.NPDialog;

import java.lang.ref.WeakReference;

public class DashboardContentView extends FrameLayout {
	interface OnLoadContentListener {
		void onLoadContentFinished(DashboardContentView view, int resultCode, String message);
	}
	/**
	 * True scrolls the whole frame including the title; false scrolls only the inner view under a
	 * fixed title. This class never changes it.
	 */
	private static boolean TITLE_IS_SCROLL = true;
	protected ScrollView mScrollView = null;
	/**
	 * A WeakReference does not keep the activity reachable, so get() can return null.
	 */
	protected WeakReference<DashboardActivity> mRefDashboard = null;
	protected IndicatorAdapter mIndicatorAdapter = null;
	protected int mContentId = 0;

	protected String getHelpTitle() { return ""; }
	protected String getHelpMessage() { return ""; }

	public DashboardContentView(DashboardActivity dashboard, int contentId, IndicatorAdapter indicatorAdapter) {
		super(dashboard);
		mContentId = contentId;
		mRefDashboard = new WeakReference<DashboardActivity>(dashboard);
		mIndicatorAdapter = indicatorAdapter;
	}

	public int getContentId() {
		return mContentId;
	}
	/**
	 * A string id of 0 or less means no title, which hides both the title and its underbar.
	 */
	protected void addContentView(View view, int titleStringId, boolean scrollable, boolean useHelpButton) {
		addContentView(view, titleStringId > 0 ? getContext().getString(titleStringId) : null, scrollable, useHelpButton);
	}
	protected void addContentView(View view, String title, boolean scrollable, boolean useHelpButton) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View base = inflater.inflate(R.layout.nbpf_dashboard_content, null);
		if( TITLE_IS_SCROLL && scrollable ) {
			mScrollView =  new ScrollView(getContext());
			this.addView(mScrollView);
			mScrollView.addView(base);
		} else {
			this.addView(base);
		}
	    // These lookups search this view's children, so they find views only after base has been
	    // added above.
	    ViewGroup frameInner = (ViewGroup)findViewById(R.id.nbpf_frame_inner);
	    frameInner.removeAllViews();
	    TextView textView = (TextView) findViewById(R.id.nbpf_content_title);
	    if( title != null ) {
	    	textView.setText(title);
	    } else {
	    	textView.setVisibility(View.GONE);
	    	View underbar = (View) findViewById(R.id.nbpf_content_title_underbar);
	    	underbar.setVisibility(View.GONE);
	    }
	    if( ! TITLE_IS_SCROLL && scrollable ) {
			mScrollView =  new ScrollView(getContext());
		    frameInner.addView(mScrollView);
		    mScrollView.addView(view);
	    } else {
		    frameInner.addView(view);
	    }
	    Button help = (Button) findViewById(R.id.nbpf_btn_help);
	    if( useHelpButton ) {
	    	help.setOnClickListener(mOnHelpClickListener);
	    } else {
	    	help.setVisibility(View.GONE);
	    }
	}

	/**
	 * Overrides must call the listener; the activity adds the page only when the code is
	 * RESULT_OK.
	 */
	public void loadContent(OnLoadContentListener listener) {
		listener.onLoadContentFinished(this, NPConst.RESULT_OK, null);
	}
	
	public void startScrollAnimation(long duration, int toYDelta) {
		// Needs a scrollable page: mScrollView stays null unless addContentView was called with
		// scrollable true.
		ScrollAnimation anim = new ScrollAnimation(mScrollView, true, toYDelta);
		anim.setDuration(duration);
		mScrollView.startAnimation(anim);
	}
	
	private View.OnClickListener mOnHelpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String title = getHelpTitle();
			String message = getHelpMessage();
			NPDialog.showMessageDialog( getContext(), title, message, null );
		}
	};

}
