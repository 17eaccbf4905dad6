/*
 * Base screen contract for messages, errors, loading state and connection checks.
 */
package com.almero.humiditrak.ui.view;

public interface BaseView {

    public void showMessage(String message);

    public boolean isConnected();

    public void showLoading();

    public void showError(int resId);

    public void hideLoading();
}
