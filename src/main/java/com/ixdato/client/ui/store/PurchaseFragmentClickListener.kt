/*
 * Routes clicks from several purchase-screen views to PurchaseFragment handlers, using one
 * listener instance per action chosen by classId.
 */
package com.ixdato.client.ui.store

import android.view.View

class PurchaseFragmentClickListener(
    private val fragment: PurchaseFragment,
    private val classId: Int,
) : View.OnClickListener {

    /**
     * The clicked view is passed on as received, so a handler may get null.
     */
    override fun onClick(v: View?) {
        when (classId) {
            0 -> fragment.reloadMethodsClick(v)
            1 -> fragment.applyCouponClick(v)
            2 -> fragment.submitClick(v)
            3 -> fragment.paidManualClick(v)
            4 -> fragment.payAgainClick(v)
            // Any classId outside 0..5, negatives included, falls through to doneClick.
            5 -> fragment.cancelOrderClick(v)
            else -> fragment.doneClick(v)
        }
    }
}
