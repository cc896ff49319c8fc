package com.ixdato.client.ui.store

import com.ixdato.client.panel.XboardApi

/** Loads the detail of an order to refresh the shown amount. */
internal suspend fun refreshOrderDetail(tn: String) = XboardApi.orderDetail(tn)
