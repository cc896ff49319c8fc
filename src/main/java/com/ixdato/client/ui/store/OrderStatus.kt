/*
 * Asks the panel API for one order's status code by trade number.
 */
package com.ixdato.client.ui.store

import com.ixdato.client.panel.XboardApi

internal suspend fun orderStatus(tn: String): Int = XboardApi.orderCheck(tn)
