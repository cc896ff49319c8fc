package com.ixdato.client.ui.store

import com.ixdato.client.panel.XboardApi

/** Loads the detail of a just-submitted order. */
internal suspend fun submitOrderDetail(tn: String) = XboardApi.orderDetail(tn)
