package com.payu.ui.model.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.payu.ui.model.utils.ConnectivityDialogHelper

/**
 * Keeps the receiver registered while the network is down.
 */
object NetworkManager {
    /**
     * Set while a receiver is registered; the receiver clears it itself once the network is back.
     */
    var connectivityReceiver: ConnectivityReceiver? = null

    /**
     * Once the network is back, takes the no-connection snackbar away and unregisters itself.
     */
    class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A broadcast that arrives while still offline is ignored, and the receiver stays
            // registered for the next one.
            if (!ConnectivityDialogHelper.isNetworkAvailable(context)) return
            ConnectivityDialogHelper.dismissSnackbar()
            // It must have been registered on the application context too; unregistering an
            // unknown receiver throws.
            context.applicationContext.unregisterReceiver(this)
            connectivityReceiver = null
        }
    }
}
