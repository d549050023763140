package com.caltezo.utils

import android.os.SystemClock
import android.view.View

/**
 * Click listener that ignores clicks arriving within time ms of the last accepted one.
 */
fun <T : View> T.clickWithTrigger(time: Long = 600, block: (T) -> Unit) {
    var lastClick = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (lastClick == 0L || now - lastClick >= time) {
            lastClick = now
            block(this)
        }
    }
}
