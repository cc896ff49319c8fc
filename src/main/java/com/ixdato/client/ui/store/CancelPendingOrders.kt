/*
 * Cancels each trade number in turn; one failed cancel never stops the rest.
 */
package com.ixdato.client.ui.store

import com.ixdato.client.panel.XboardApi

internal suspend fun cancelPendingOrders(tradeNos: List<String>) {
    tradeNos.forEach { tn ->
        runCatching { XboardApi.orderCancel(tn) }
    }
}
