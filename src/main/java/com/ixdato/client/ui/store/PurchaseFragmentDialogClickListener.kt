/*
 * Sends dialog button clicks to PendingSelfHeal: classId 0 confirms and any other value cancels.
 */
package com.ixdato.client.ui.store

import android.content.DialogInterface

class PurchaseFragmentDialogClickListener(
    private val fragment: PurchaseFragment,
    private val classId: Int,
) : DialogInterface.OnClickListener {

    /**
     * The dialog and which are passed through exactly as received.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (classId) {
            0 -> PendingSelfHeal.confirm(fragment, dialog, which)
            else -> PendingSelfHeal.cancel(fragment, dialog, which)
        }
    }
}
