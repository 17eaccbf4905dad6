package com.almero.humiditrak.utils;

import android.content.DialogInterface;

//helper to kill process when buttons are clicked
class KillProcessOnClickListener implements DialogInterface.OnClickListener {
    /**
     * This ends the whole app process immediately, skipping normal activity shutdown.
     */
    @Override
    public void onClick(DialogInterface d, int which) {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
