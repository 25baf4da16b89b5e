/*
 * Builds the FAQ page lazily. loadContent either reuses the FaqDocument singleton when it is
 * already loaded or has the platform connection fetch it; either way the page's listener learns
 * the outcome. showFaq turns the document into views: a button per category above one column of
 * headers, questions and answers. A category button scrolls the page's scroll view to that header,
 * measured by summing view tops up the parent chain, and the contact button at the bottom switches
 * the dashboard to page 2.
 */
package com.fenvimex.platform.core.dashboard;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.FaqDocument;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.IndicatorAdapter;

/**
 * Page 5: the FAQ from the platform server, by category: a button per category scrolls to its
 * questions and answers, and a last button goes on to the support page.
 */
public class DashboardFaqView extends DashboardContentView {
	private static final long SCROLL_DURATION = 300;

	public DashboardFaqView(DashboardActivity dashboard, IndicatorAdapter indicatorAdapter) {
		super(dashboard, 5, indicatorAdapter);
	}

	@Override
	protected String getHelpTitle() {
		return getContext().getString(R.string.nbpf_str_faq_title);
	}

	@Override
	protected String getHelpMessage() {
		return getContext().getString(R.string.nbpf_str_faq_help);
	}

	/**
	 * The FAQ is fetched once per dashboard; the dashboard clears it when it closes.
	 */
	@Override
	public void loadContent(final OnLoadContentListener listener) {
		// A loaded document is shown and reported OK synchronously, with no request, so the
		// listener may be called before loadContent returns.
		if (FaqDocument.getInstance().isLoaded()) {
			showFaq();
			listener.onLoadContentFinished(this, NPConst.RESULT_OK, null);
			return;
		}
		FenvimexPlatform.getConnection().requestFaq(new NPConnection.OnSendRequestListener() {
			@Override
			public void onRequestCompleted(NPConnection.ConnectionResult result) {
				if (result.resultCode == NPConst.RESULT_OK) {
					showFaq();
					listener.onLoadContentFinished(DashboardFaqView.this, NPConst.RESULT_OK, null);
				} else {
					// Failures report RESULT_ERROR_RESPONSE with a "resultCode-statusCode" text,
					// for example resultCode 2 and status 500 give "2-500". showFaq is not called,
					// so no FAQ views are added.
					listener.onLoadContentFinished(DashboardFaqView.this, NPConst.RESULT_ERROR_RESPONSE,
							result.resultCode + "-" + result.statusCode);
				}
			}
		});
	}

	private void showFaq() {
		LinearLayout list = new LinearLayout(getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		LinearLayout qaList = new LinearLayout(getContext());
		qaList.setOrientation(LinearLayout.VERTICAL);
		for (FaqDocument.Category category : FaqDocument.getInstance().getCategories()) {
			// The header is final so the click listener can capture it. Its offset is read at
			// click time, after layout, because getTop only holds real positions once the views
			// have been laid out.
			final TextView header = addText(qaList, category.getName(), Typeface.BOLD);
			Button button = new Button(getContext());
			button.setText(category.getName());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startScrollAnimation(SCROLL_DURATION, offsetInScrollView(header));
				}
			});
			list.addView(button);
			for (FaqDocument.Category.Qa qa : category.getQas()) {
				addText(qaList, qa.getQuestion(), Typeface.BOLD_ITALIC);
				addText(qaList, qa.getAnswer(), Typeface.NORMAL);
			}
		}
		// qaList is added after every category button, so the buttons form an index at the top
		// with the answers below them.
		list.addView(qaList);
		Button contact = new Button(getContext());
		contact.setText(R.string.nbpf_str_faq_contact);
		contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 2 is the id DashboardSupportView passes to its superclass, so this opens the
				// support page.
				mRefDashboard.get().nextContent(2);
			}
		});
		list.addView(contact);
		addContentView(list, R.string.nbpf_str_faq_title, true, true);
	}

	private TextView addText(LinearLayout parent, String text, int style) {
		TextView textView = new TextView(getContext());
		textView.setText(text);
		textView.setTypeface(null, style);
		parent.addView(textView);
		return textView;
	}

	private int offsetInScrollView(View view) {
		int y = 0;
		// Adds each view's top up to mScrollView, giving the header's y inside the scroll content.
		// For example, a header with top 40 inside qaList, whose top is 300 in list, yields 340
		// plus list's own top. The view must lie inside mScrollView for the loop to stop there.
		for (View v = view; v != mScrollView; v = (View) v.getParent()) {
			y += v.getTop();
		}
		return y;
	}
}
