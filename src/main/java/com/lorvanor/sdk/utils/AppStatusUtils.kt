/*
 * Forwards every activity lifecycle event of the whole application to one swappable listener.
 * initActivityLifeCycle registers the forwarding callbacks with the Application, and listener can
 * be set before or after that. Events that arrive while listener is null are dropped, not queued.
 */
package com.lorvanor.sdk.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.lorvanor.sdk.GCActivityLifeCycleListener

object AppStatusUtils {
    var listener: GCActivityLifeCycleListener? = null

    /**
     * Each call registers one more callback object, so calling it twice delivers every event to
     * the listener twice.
     */
    fun initActivityLifeCycle(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                listener?.onCreate(activity, savedInstanceState)
            }

            override fun onActivityStarted(activity: Activity) {
                listener?.onStart(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                listener?.onResume(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                listener?.onPause(activity)
            }
            override fun onActivityStopped(activity: Activity) {
                listener?.onStop(activity)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                listener?.onSaveInstanceState(activity, outState)
            }

            override fun onActivityDestroyed(activity: Activity) {
                listener?.onDestroy(activity)
            }
        })
    }
}
