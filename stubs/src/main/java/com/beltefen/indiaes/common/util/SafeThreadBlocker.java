/*
 * Stand-in for the host application's thread blocker: blocks the caller until unblocked. On the
 * work thread it keeps running queued work while it waits, so work posted by others still runs.
 */
package com.beltefen.indiaes.common.util;

import com.teradyne.ds.gradex.base.WorkUtilities;

public class SafeThreadBlocker {

    private boolean unblocked;

    public void blockCallingThread() {
        if (WorkUtilities.isWorkThread()) {
            while (!isUnblocked()) {
                WorkUtilities.getInstance().runPending(50);
            }
            return;
        }
        synchronized (this) {
            while (!unblocked) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void unblockCallingThread() {
        synchronized (this) {
            unblocked = true;
            notifyAll();
        }
        WorkUtilities.getInstance().wake();
    }

    private synchronized boolean isUnblocked() {
        return unblocked;
    }
}
