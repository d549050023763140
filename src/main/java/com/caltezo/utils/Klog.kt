package com.caltezo.utils

import android.util.Log

/**
 * Debug log. The parts are joined with spaces; Java calls it as Klog.Companion.d(...).
 */
class Klog {
    companion object {
        private const val TAG = "Klog"

        fun d(vararg msg: Any?) {
            Log.d(TAG, msg.joinToString(" "))
        }
    }
}
