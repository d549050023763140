package com.caltezo.utils

import android.os.CountDownTimer
import android.widget.TextView

/**
 * Countdown on a "send code" button: disabled and showing the seconds left while it runs, then
 * enabled again as "重新获取".
 */
class CountDownUtil(private val view: TextView, totalSeconds: Int, intervalSeconds: Int) :
    CountDownTimer(totalSeconds * 1000L, intervalSeconds * 1000L) {

    override fun onTick(millisUntilFinished: Long) {
        view.isEnabled = false
        view.text = "${(millisUntilFinished + 999) / 1000}s"
    }

    override fun onFinish() {
        view.isEnabled = true
        view.text = "重新获取"
    }
}
