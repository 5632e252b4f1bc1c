package com.galravex.lib.util.timer;

import android.os.Handler;

/**
 * Sends the handler an empty message every 60 s, the first 60 s after startTimer.
 */
public class TimerManager {

    private static final long PERIOD_MILLIS = 60 * 1000;

    private final Handler mHandler;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(0);
            mHandler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public TimerManager(Handler handler) {
        mHandler = handler;
    }

    /** A second start restarts the period rather than adding a second timer. */
    public void startTimer() {
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, PERIOD_MILLIS);
    }

    public void stopTimer() {
        mHandler.removeCallbacks(mTick);
    }
}
