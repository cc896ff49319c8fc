package com.ixdato.client.ui.store

import com.ixdato.client.panel.XboardApi

/** Saves an order for the fragment's plan and the given period; the coupon code is
 *  sent only when a coupon is applied. */
internal suspend fun saveOrder(fragment: PurchaseFragment, period: String) =
    XboardApi.orderSave(
        fragment.plan.optLong("id"),
        period,
        if (fragment.coupon != null) fragment.couponCode else null,
    )
