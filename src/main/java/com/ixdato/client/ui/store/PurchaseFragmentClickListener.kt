package com.ixdato.client.ui.store

import android.view.View

/**
 * Routes one click handler to one of seven fragment actions, chosen by classId when the listener
 * is built.
 */
class PurchaseFragmentClickListener(
    private val fragment: PurchaseFragment,
    private val classId: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (classId) {
            0 -> fragment.clickAction0(v)
            1 -> fragment.clickAction1(v)
            2 -> fragment.clickAction2(v)
            3 -> fragment.clickAction3(v)
            4 -> fragment.clickAction4(v)
            // Any classId outside 0..5, negatives included, falls through to clickAction6.
            5 -> fragment.clickAction5(v)
            else -> fragment.clickAction6(v)
        }
    }
}
