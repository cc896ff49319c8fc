/*
 * Loads payment methods through the panel API and returns its result unchanged.
 */
package com.ixdato.client.ui.store

import com.ixdato.client.panel.XboardApi

internal suspend fun loadPaymentMethods() = XboardApi.paymentMethods()
