/*
 * Narrows DialogInterface.OnClickListener to its own named interface type.
 */
package com.dalnedor.merchant.ui

import android.content.DialogInterface

interface ListenerDialogConfirmSignOut: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int)
}
