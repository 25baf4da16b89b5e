/*
 * Keeps an open or closed status for a menu view and maps it to visibility. Every status change
 * goes through setStatus, which reapplies visibility through initialize: OPENED shows the view,
 * and CLOSED removes it from layout with GONE.
 */
package com.fenvimex.platform.core.dashboard;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The dashboard's menu of pages. DashboardActivity declares one, but sets none.
 */
public class DashboardRootMenuView extends FrameLayout {
    public enum MenuStatus {
        OPENED,
        CLOSED,
    }

    public interface Listener {
        void onMenuSelected(DashboardRootMenuView v, int contentId);
    }

    /**
     * Starts CLOSED, but the constructor does not apply it, so the view stays visible until
     * initialize or setStatus runs.
     */
    private MenuStatus mStatus = MenuStatus.CLOSED;

    public DashboardRootMenuView(Context context) {
        super(context);
    }

    /**
     * Shows the menu in its current status.
     */
    public void initialize() {
        setVisibility(mStatus == MenuStatus.OPENED ? VISIBLE : GONE);
    }

    public void setStatus(MenuStatus status) {
        mStatus = status;
        initialize();
    }

    public boolean isOpened() {
        return mStatus == MenuStatus.OPENED;
    }

    public boolean isClosed() {
        return mStatus == MenuStatus.CLOSED;
    }

    public void openMenu() {
        setStatus(MenuStatus.OPENED);
    }

    public void closeMenu() {
        setStatus(MenuStatus.CLOSED);
    }
}
