/*
 * Receives state changes, the selection result or a first-advertisement timeout.
 */
package com.almero.humiditrak.ui.autoselect;

public abstract class SelectorListener {
    abstract public void onStateChanged();
    abstract public void onSelected(SelectionResult result);
    abstract public void onTimeout();
}
