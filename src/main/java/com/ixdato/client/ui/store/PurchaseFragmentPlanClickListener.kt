/*
 * Dispatches clicks for period and plan choices, casting target and argument according to classId.
 */
package com.ixdato.client.ui.store

import android.view.View

class PurchaseFragmentPlanClickListener(
    private val classId: Int,
    private val target: Any,
    private val argument: Any,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Target and argument must match the types for classId, or the cast throws on click.
        when (classId) {
            0 -> (target as PurchaseFragment).periodClick(argument as String, v)
            else -> (target as PlanAdapter.Holder).planClick(argument as PlanAdapter, v)
        }
    }
}
