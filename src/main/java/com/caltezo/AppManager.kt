package com.caltezo

import android.app.Activity
import android.content.Context
import android.os.Process
import java.util.Stack

/**
 * Stack of the open activities: BaseActivity pushes itself in onCreate and removes itself in
 * onDestroy, so the top is the activity in front.
 */
class AppManager private constructor() {
    private val activityStack = Stack<Activity>()

    fun addActivity(activity: Activity) {
        activityStack.add(activity)
    }

    /** Only forgets the activity; it is not finished. */
    fun removeActivity(activity: Activity) {
        activityStack.remove(activity)
    }

    /** The activity on top, or null when none is open. */
    fun currentActivity(): Activity? = if (activityStack.isEmpty()) null else activityStack.lastElement()

    fun finishActivity() {
        currentActivity()?.let { finishActivity(it) }
    }

    fun finishActivity(activity: Activity) {
        activityStack.remove(activity)
        if (!activity.isFinishing) activity.finish()
    }

    fun finishAllActivity() {
        for (activity in ArrayList(activityStack)) {
            if (!activity.isFinishing) activity.finish()
        }
        activityStack.clear()
    }

    /** Closes every activity; unless isBackground, the process is ended too. */
    fun AppExit(context: Context, isBackground: Boolean) {
        finishAllActivity()
        if (!isBackground) Process.killProcess(Process.myPid())
    }

    companion object {
        private var instance: AppManager? = null

        @JvmStatic
        fun getAppManager(): AppManager {
            if (instance == null) instance = AppManager()
            return instance!!
        }
    }
}
