/*
 * Builds the migration page from an inflated layout and wires its two buttons to server calls. One
 * asks the platform connection for this device's code and shows it in the label. The other sends
 * the code typed in the field to take over that account. Each call raises the shared busy
 * indicator before its request and lowers it first in the callback, so the indicator stays
 * balanced on success and failure alike. Any result other than RESULT_OK goes to the network error
 * dialog.
 */
package com.fenvimex.platform.core.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.IndicatorAdapter;
import com.fenvimex.platform.core.dialog.NPDialog;

/**
 * Page 4: moves the account to another device, which enters this device's code, or takes over
 * the account of another device's code. The platform checks for the switch when the dashboard
 * closes.
 */
public class DashboardAccountMigrate extends DashboardContentView {
	private final TextView mLblCode;
	private final EditText mEditCode;

	public DashboardAccountMigrate(DashboardActivity dashboard, IndicatorAdapter indicatorAdapter) {
		// 4 is this page's id. DashboardFaqView's nextContent(2) shows that pages are reached by
		// the id each one passes here.
		super(dashboard, 4, indicatorAdapter);
		// The layout is inflated with a null parent, so its root's layout attributes are not
		// applied until addContentView places it.
		View view = LayoutInflater.from(dashboard).inflate(R.layout.nbpf_dashboard_migrate, null);
		mLblCode = (TextView) view.findViewById(R.id.nbpf_lbl_migration_code);
		mEditCode = (EditText) view.findViewById(R.id.nbpf_edit_migration_code);
		view.findViewById(R.id.nbpf_btn_migration_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCode();
			}
		});
		view.findViewById(R.id.nbpf_btn_migration_take).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takeOver();
			}
		});
		addContentView(view, R.string.nbpf_str_migration_title, true, true);
	}

	@Override
	protected String getHelpTitle() {
		return getContext().getString(R.string.nbpf_str_migration_title);
	}

	@Override
	protected String getHelpMessage() {
		return getContext().getString(R.string.nbpf_str_migration_help);
	}

	private void requestCode() {
		mIndicatorAdapter.startIndicator();
		FenvimexPlatform.getConnection().requestMigrationCode(new NPConnection.OnMigrationCodeListener() {
			@Override
			public void onReceiveMigrationCode(NPConnection.ConnectionResult result, String code) {
				mIndicatorAdapter.stopIndicator();
				// Only RESULT_OK shows the code, formatted through nbpf_str_migration_code with
				// the code as its one argument; the label keeps its old text on failure.
				if (result.resultCode == NPConst.RESULT_OK) {
					mLblCode.setText(getContext().getString(R.string.nbpf_str_migration_code, code));
				} else {
					NPDialog.showNetworkErrorDialog(getContext(), result);
				}
			}
		});
	}

	private void takeOver() {
		mIndicatorAdapter.startIndicator();
		// The typed code is trimmed so stray spaces around a pasted code are dropped. An empty
		// field is still sent as an empty string, with no check here.
		FenvimexPlatform.getConnection().migrateAccount(mEditCode.getText().toString().trim(), new NPConnection.OnSendRequestListener() {
			@Override
			public void onRequestCompleted(NPConnection.ConnectionResult result) {
				mIndicatorAdapter.stopIndicator();
				if (result.resultCode == NPConst.RESULT_OK) {
					NPDialog.showMessageDialog(getContext(), getContext().getString(R.string.nbpf_str_migration_title),
							getContext().getString(R.string.nbpf_str_migration_done), null);
					// This runs right after the dialog is shown, not when it is closed, because
					// the dialog gets a null listener.
					mRefDashboard.get().updateUserProfile();
				} else {
					NPDialog.showNetworkErrorDialog(getContext(), result);
				}
			}
		});
	}
}
