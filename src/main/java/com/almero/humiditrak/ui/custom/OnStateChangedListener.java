/*
 * Callback receiving a button's new selected state after it toggles.
 */
package com.almero.humiditrak.ui.custom;

public interface OnStateChangedListener
{
    void onStateChanged(boolean enabled);
}
