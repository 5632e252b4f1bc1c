package com.galravex.pay.utils

import android.os.SystemClock
import android.view.View

private const val FAST_CLICK_INTERVAL = 500L

/**
 * Like setOnClickListener, but a click within FAST_CLICK_INTERVAL ms of the last handled one is dropped.
 */
fun View.setOnFastClickListener(onClick: (View) -> Unit) {
    var lastClick = -FAST_CLICK_INTERVAL
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClick >= FAST_CLICK_INTERVAL) {
            lastClick = now
            onClick(it)
        }
    }
}
