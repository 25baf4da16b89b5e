package com.fenvimex.platform.core.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenvimex.platform.R;
import com.fenvimex.platform.api.NPConnection;

/**
 * The platform's dialogs, each with one OK button; a null listener just closes the dialog.
 */
public final class NPDialog {
    private NPDialog() {
    }

    /**
     * An error.
     */
    public static void showAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * A notice, such as a page's help.
     */
    public static void showMessageDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * The network error, with the result's "resultCode-statusCode" (e.g. "2-500").
     */
    public static void showNetworkErrorDialog(Context context, NPConnection.ConnectionResult result) {
        showAlertDialog(context, context.getString(R.string.nbpf_str_error_title),
                context.getString(R.string.nbpf_str_error_network, result.resultCode + "-" + result.statusCode), null);
    }
}
