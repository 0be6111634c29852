/*
 * Declares one callback per activity lifecycle stage, each given the activity; onCreate's saved
 * state is nullable, while onSaveInstanceState receives a non-null Bundle to write into.
 */
package com.lorvanor.sdk

import android.app.Activity
import android.os.Bundle

/**
 * Receives the application's activity lifecycle events through AppStatusUtils.
 */
interface GCActivityLifeCycleListener {
    fun onCreate(activity: Activity, savedInstanceState: Bundle?)
    fun onStart(activity: Activity)
    fun onResume(activity: Activity)
    fun onPause(activity: Activity)
    fun onStop(activity: Activity)
    fun onSaveInstanceState(activity: Activity, outState: Bundle)
    fun onDestroy(activity: Activity)
}
