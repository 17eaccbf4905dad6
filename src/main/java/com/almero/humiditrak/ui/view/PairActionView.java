/*
 * Screen contract adding starting and cancelling of a setup flow.
 */
package com.almero.humiditrak.ui.view;

public interface PairActionView extends BaseView {

    public void startSetup();

    public void cancelSetup();
}
