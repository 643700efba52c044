/*
 * Writes each event to Logcat at info level under the tag "AnalyticsTracker", as "<event>
 * flag=<flag>" or "<event>: <action>", for example "Add Card flag=false".
 */
package com.payu.ui.model.utils

import android.content.Context
import android.util.Log

/**
 * Logs each analytics event with android.util.Log.
 */
object AnalyticsTracker {
    private const val TAG = "AnalyticsTracker"

    fun trackEvent(context: Context, event: String, flag: Boolean) {
        Log.i(TAG, "$event flag=$flag")
    }

    fun trackActionEvent(context: Context, action: String, event: String) {
        Log.i(TAG, "$event: $action")
    }
}
