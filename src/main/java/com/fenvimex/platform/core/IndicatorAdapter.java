package com.fenvimex.platform.core;

/**
 * A busy indicator shared by nested jobs: each startIndicator is matched by one stopIndicator.
 */
public interface IndicatorAdapter {
    void startIndicator();
    void stopIndicator();
    /**
     * A disabled indicator is not shown, but keeps counting.
     */
    void setEnable(boolean enable);
    /**
     * True while a start has not had its stop.
     */
    boolean isActive();
}
