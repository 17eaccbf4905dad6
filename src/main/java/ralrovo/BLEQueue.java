/*
 * Runs Bluetooth commands one at a time, in the order they were queued. queueCommand stores a
 * command and hands an ExecuteCommandRunnable to a single worker thread. That runnable waits for
 * the one permit of a fair semaphore, calls execute(), then arms a 10-second timeout on the
 * Handler. A command ends only through dequeueCommand, which removes it, cancels pending timeouts,
 * returns the permit and reports the result. A device-disconnected broadcast fails the queued
 * commands whose device serial number matches, and clearCommandQueue fails them all.
 */
package ralrovo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import ralrovo.exception.BLEQueueException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

class BLEQueue {
    private final LinkedList<BLECommand> mCommandQueue = new LinkedList<BLECommand>();
    Executor mCommandExecutor = Executors.newSingleThreadExecutor();
    /**
     * One permit lets only one command run; fairness hands it to waiters in arrival order.
     */
    Semaphore mCommandLock = new Semaphore(1,true);
    /**
     * With no arguments, the Handler binds to the Looper of the thread building the queue, so
     * timeouts fire on that thread.
     */
    private Handler mHandler = new Handler();

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra holds the disconnected device's serial number, which is compared with each
            // queued command's device.
            String action = intent.getStringExtra("com.ralrovo.device");

            android.util.Log.d("receiver", "Got message: " + action);

            // Matches are collected first, because dequeueCommand removes from mCommandQueue, and
            // removing during the loop over it would break the iteration.
            List<BLECommand> clearableCommands = new ArrayList<>();
            for (final BLECommand mCommand : mCommandQueue) {
                if (mCommand.device.getSerialNumber().equals(action)) {
                    clearableCommands.add(mCommand);
                }
            }

            for (final BLECommand mCommand : clearableCommands) {
                dequeueCommand(mCommand, new BLEQueueException.Disconnected(null));
            }
        }
    };

    BLEQueue() {
        LocalBroadcastManager.getInstance(SystemManager.shared().getConfig().getContext())
                .registerReceiver(mMessageReceiver, new IntentFilter(BroadcastActions.DEVICE_DISCONNECTED_ACTION));
    }

    /**
     * Each removed command releases a permit and is failed as Disconnected, since it never
     * completed.
     */
    public void clearCommandQueue() {
        synchronized (mCommandQueue) {
            Iterator<BLECommand> iterator = mCommandQueue.iterator();
            while(iterator.hasNext()) {
                BLECommand mCommand = iterator.next();

                iterator.remove();
                // A null token removes every callback and message pending on this handler,
                // including all armed timeouts.
                mHandler.removeCallbacksAndMessages(null);

                mCommandLock.release(); //Might release more than once

                mCommand.onFailure(new BLEQueueException.Disconnected(null));
            }
        }
    }

    public void queueCommand(BLECommand mCommand) {
        synchronized (mCommandQueue) {
            mCommandQueue.add(mCommand);

            ExecuteCommandRunnable executeCommandRunnable = new ExecuteCommandRunnable(mCommand);
            mCommandExecutor.execute(executeCommandRunnable);

            return;
        }
    }

    protected void dequeueCommand(Throwable exception) {
        synchronized (mCommandQueue) {
            // The head is the oldest unfinished command, which is the one running. On an empty
            // queue, peek gives null, the permit is still released, and no callback runs.
            BLECommand mCommand = mCommandQueue.peek();
            dequeueCommand(mCommand, exception);
        }
    }

    private void dequeueCommand(BLECommand mCommand, Throwable exception) {
        mCommandQueue.remove(mCommand);
        mHandler.removeCallbacksAndMessages(null);

        mCommandLock.release(); //Might release more than once

        // A null exception means the command succeeded.
        if (exception == null) {
            if (mCommand != null)
                mCommand.onSuccess();
        } else {
            if (mCommand != null) {
                mCommand.onFailure(exception);
            }
        }
    }

    private class TimeoutRunnable implements Runnable {
        BLECommand command = null;
        TimeoutRunnable(BLECommand command) {
            this.command = command;
        }

        public void run() {
            Log.BSLog("Command timed out");
            // Fails the command it was armed for, which may no longer be the head.
            dequeueCommand(command, new BLEQueueException.TimedOut(null));
        }
    }

    class ExecuteCommandRunnable implements Runnable {
        BLECommand mCommand;

        public ExecuteCommandRunnable(BLECommand mCommand) {
            this.mCommand = mCommand;
        }

        public void run() {
            // Only dequeueCommand returns the permit, so the worker waits here until the previous
            // command completes, fails or times out.
            mCommandLock.acquireUninterruptibly(); //May block on lock thread

            try {
                mCommand.execute();
            }
            catch(Exception e){
                Log.BSLog("Error executing command in BLE Queue, removing command", e);
                dequeueCommand(mCommand, e);
            }
            // The delay is 10000 ms and is counted from the moment execute() returns.
            mHandler.postDelayed(new TimeoutRunnable(mCommand), 10000);
        }
    }
}
