package com.telmerex.core.callback;

public interface ActivationListener {

    /**
     * Called when enabling or disabling failed.
     *
     * @param e the error
     */
    void onActivationFailed(Exception e, boolean isInstanceInitiated);

    /**
     * Called when enabling or disabling succeeded.
     */
    void onActivationChanged(boolean isActivated, boolean isInstanceInitiated);
}
