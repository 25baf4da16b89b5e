/*
 * Inflates the support form and, when its send button is pressed, copies the three fields into a
 * Ticket for the platform connection. The busy indicator is raised before the request and lowered
 * first in the callback. On success only the description is cleared, so the e-mail and category
 * stay filled in for the next ticket. A failure keeps every field and shows the network error
 * dialog.
 */
package com.fenvimex.platform.core.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.api.Ticket;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.IndicatorAdapter;
import com.fenvimex.platform.core.dialog.NPDialog;

/**
 * Page 2: sends a support ticket (e-mail, category, description) to the platform server.
 */
public class DashboardSupportView extends DashboardContentView {
	private final EditText mEditEmail;
	private final Spinner mSpinnerCategory;
	private final EditText mEditDescription;

	public DashboardSupportView(DashboardActivity dashboard, IndicatorAdapter indicatorAdapter) {
		// 2 is this page's id; DashboardFaqView's contact button opens this page with
		// nextContent(2).
		super(dashboard, 2, indicatorAdapter);
		View view = LayoutInflater.from(dashboard).inflate(R.layout.nbpf_dashboard_support, null);
		mEditEmail = (EditText) view.findViewById(R.id.nbpf_edit_support_email);
		mSpinnerCategory = (Spinner) view.findViewById(R.id.nbpf_spinner_support_category);
		mEditDescription = (EditText) view.findViewById(R.id.nbpf_edit_support_description);
		view.findViewById(R.id.nbpf_btn_support_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		addContentView(view, R.string.nbpf_str_support_title, true, true);
	}

	@Override
	protected String getHelpTitle() {
		return getContext().getString(R.string.nbpf_str_support_title);
	}

	@Override
	protected String getHelpMessage() {
		return getContext().getString(R.string.nbpf_str_support_help);
	}

	private void send() {
		Ticket ticket = new Ticket();
		// Fields are sent as typed, untrimmed and unchecked, and empty text goes as an empty
		// string.
		ticket.email = mEditEmail.getText().toString();
		// getSelectedItem returns null when the spinner has no selection, so this line needs the
		// category list to be non-empty.
		ticket.category = mSpinnerCategory.getSelectedItem().toString();
		ticket.description = mEditDescription.getText().toString();
		mIndicatorAdapter.startIndicator();
		FenvimexPlatform.getConnection().sendTicket(ticket, new NPConnection.OnSendRequestListener() {
			@Override
			public void onRequestCompleted(NPConnection.ConnectionResult result) {
				mIndicatorAdapter.stopIndicator();
				if (result.resultCode == NPConst.RESULT_OK) {
					mEditDescription.setText("");
					NPDialog.showMessageDialog(getContext(), getContext().getString(R.string.nbpf_str_support_title),
							getContext().getString(R.string.nbpf_str_support_sent), null);
				} else {
					NPDialog.showNetworkErrorDialog(getContext(), result);
				}
			}
		});
	}
}
