/*
 * Keeps one progress dialog, one alert dialog and one snackbar in process-wide fields, so one
 * screen can clear what another showed. Each show method creates the view and stores it. Each
 * dismiss method closes it, nulls the field and sets its counter back to 0, and dismissAll does
 * all three. NetworkManager's receiver uses the network check to decide when to take the snackbar
 * away.
 */
package com.payu.ui.model.utils

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.R
import com.google.android.material.snackbar.Snackbar

/**
 * The network check and the progress dialog, alert dialog and snackbar shared by the screens. The
 * counters keep a second progress dialog or snackbar from stacking on one already shown.
 */
object ConnectivityDialogHelper {
    var progressDialog: Dialog? = null
    var progressCount = 0
    var alertDialog: Dialog? = null
    var snackbar: Snackbar? = null
    var snackbarMessage: String? = null
    var snackbarAction: View.OnClickListener? = null
    var snackbarCount = 0

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the info is null, which counts as offline.
        return manager.activeNetworkInfo?.isConnected == true
    }

    @Suppress("DEPRECATION")
    fun showProgressDialog(context: Context, message: String?) {
        // The increment happens after the check, so only a call that finds 0 shows a dialog; three
        // calls give one dialog and a count of 3, and one dismissProgress still clears it.
        if (progressCount++ == 0) progressDialog = ProgressDialog.show(context, null, message)
    }

    fun dismissProgress() {
        progressDialog?.dismiss()
        progressDialog = null
        progressCount = 0
    }

    fun showDialog(
        context: Context, title: String, message: String, okText: String,
        listener: DialogInterface.OnClickListener
    ) {
        alertDialog = AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setPositiveButton(okText, listener).show()
    }

    fun showSnackbar(message: String, icon: Int, activity: Activity?) {
        // Without an activity or content view it returns before counting, so a later call can
        // still show the snackbar.
        val root = activity?.findViewById<View>(android.R.id.content) ?: return
        if (snackbarCount++ > 0) return
        snackbarMessage = message
        snackbar = Snackbar.make(root, message, Snackbar.LENGTH_INDEFINITE).apply {
            // R here is the Material library's R; the icon goes left of the message, and 0 on the
            // other sides means no drawable there.
            view.findViewById<TextView>(R.id.snackbar_text)
                .setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
            show()
        }
    }

    fun dismissSnackbar() {
        snackbar?.dismiss()
        snackbar = null
        snackbarMessage = null
        snackbarCount = 0
    }

    fun dismissAll() {
        dismissProgress()
        alertDialog?.dismiss()
        alertDialog = null
        dismissSnackbar()
    }
}
