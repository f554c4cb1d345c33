/*
 * Asks the user to confirm sign-out and sends both button taps to the host activity when it
 * implements ListenerDialogConfirmSignOut.
 */
package com.dalnedor.merchant.ui

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.dalnedor.merchant.R

class FragmentDialogConfirmSignOut : DialogFragment() {

    companion object {
        const val FRAGMENT_TAG = "dialog_confirm_sign_out"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // If the host does not implement the listener, the cast yields null and both buttons
        // simply dismiss the dialog.
        val listener = activity as? ListenerDialogConfirmSignOut

        return AlertDialog.Builder(activity)
            .setMessage(R.string.dlgConfirmSignOutText)
            .setPositiveButton(R.string.ok, listener)
            .setNegativeButton(R.string.cancel, listener)
            .create()

    }
}
