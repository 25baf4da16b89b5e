/*
 * Counts nested busy requests and shows a transparent, uncancelable progress dialog while the
 * count is above zero and the indicator is enabled. Every change to the count or the enable flag
 * goes through update, which shows or dismisses the dialog only when its state must change.
 */
package com.fenvimex.platform.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import com.fenvimex.platform.core.IndicatorAdapter;

/**
 * A modal spinner that stays up until every startIndicator has had its stopIndicator.
 */
public class IndicatorDialog extends Dialog implements IndicatorAdapter {
    private int mCount = 0;
    private boolean mIsEnable;

    public IndicatorDialog(Context context, boolean enable) {
        super(context);
        mIsEnable = enable;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }

    @Override
    public void startIndicator() {
        mCount++;
        update();
    }

    @Override
    public void stopIndicator() {
        // Clamped at zero, so extra stops cannot push the count negative and hide later starts.
        // For example, two starts then three stops leave 0, and the next start shows the dialog
        // again.
        if (mCount > 0) {
            mCount--;
        }
        update();
    }

    @Override
    public void setEnable(boolean enable) {
        // Disabling hides the dialog but keeps the count, so enabling again shows it if requests
        // are still pending.
        mIsEnable = enable;
        update();
    }

    @Override
    public boolean isActive() {
        return mCount > 0;
    }

    private void update() {
        if (mIsEnable && mCount > 0) {
            if (!isShowing()) {
                show();
            }
        } else if (isShowing()) {
            dismiss();
        }
    }
}
