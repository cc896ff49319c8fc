/*
 * Checks a coupon code against the fragment's plan id for the given period.
 */
package com.ixdato.client.ui.store

import com.ixdato.client.panel.XboardApi

internal suspend fun periodCouponCheck(fragment: PurchaseFragment, code: String, period: String) = XboardApi.couponCheck(code, fragment.plan.optLong("id"), period)
