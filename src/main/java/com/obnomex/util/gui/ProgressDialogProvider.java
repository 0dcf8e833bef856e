package com.obnomex.util.gui;

/**
 * Lets background tasks show or hide a blocking "loading" dialog on their screen.
 */
public interface ProgressDialogProvider {

    /**
     * Shows the blocking dialog; hideProgressDialog removes it again.
     */
    void showProgressDialog();

    void hideProgressDialog();
}
