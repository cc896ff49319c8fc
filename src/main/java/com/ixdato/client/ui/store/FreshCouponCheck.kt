package com.ixdato.client.ui.store

import com.ixdato.client.panel.XboardApi

/** `couponCheck(code, planId, period)` for the fragment's plan id and the given period. */
internal suspend fun freshCouponCheck(fragment: PurchaseFragment, code: String, period: String) =
    XboardApi.couponCheck(code, fragment.plan.optLong("id"), period)
