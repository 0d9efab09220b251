/*
 * One-shot countdown that runs each schedule on a new daemon java.util.Timer thread. start stores
 * the listener and the timeout, reset cancels and reschedules with that listener, and cancel stops
 * a pending countdown. Every change to the state happens under this object's lock.
 */
package com.ixnotec.demo.http.util;

import java.util.TimerTask;

/**
 * One-shot timer that tells its listener when it starts, is cancelled or expires. reset starts
 * the countdown again with the same listener.
 */
public class Timer {

    public interface Listener {
        void onStarted(long timeoutInMs);
        void onCancelled(long timeElapsedInMs);
        void onExpired(long timeElapsedInMs);
    }

    private java.util.Timer mTimer = null;
    private Listener mListener = null;
    private long mTimeout = 0;
    private long mStartTime = 0;

    public synchronized void start(long timeoutInMs, Listener listener) {
        mListener = listener;
        mTimeout = timeoutInMs;
        schedule();
        listener.onStarted(timeoutInMs);
    }

    private void schedule() {
        final java.util.Timer timer = new java.util.Timer("recording-timer", true);
        mTimer = timer;
        mStartTime = System.currentTimeMillis();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (Timer.this) {
                    // A task whose timer was cancelled or replaced by reset can still run.
                    // Comparing it with the current mTimer makes such a stale task do nothing, so
                    // only the latest schedule can expire.
                    if (mTimer != timer) {
                        return;
                    }
                    mTimer = null;
                }
                // The listener is called without the lock held, so it can call reset or cancel on
                // this timer.
                mListener.onExpired(System.currentTimeMillis() - mStartTime);
            }
        }, mTimeout);
    }

    public synchronized void cancel() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            // onCancelled fires only while a countdown is pending; a second cancel, or a cancel
            // after expiry, reports nothing.
            mListener.onCancelled(System.currentTimeMillis() - mStartTime);
        }
    }

    public void reset() {
        reset(mTimeout);
    }

    public synchronized void reset(long timeoutInMs) {
        cancel();
        mTimeout = timeoutInMs;
        // Before the first start there is no listener, so reset only stores the timeout.
        if (mListener != null) {
            schedule();
        }
    }
}
