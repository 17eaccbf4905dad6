/*
 * Screen contract adding scan start and stop and opening pairing.
 */
package com.almero.humiditrak.ui.view;

public interface TriActionView extends BaseView {

    public void startScan();

    public void stopScan();

    public void openPairing();
}
