/*
 * Replaces a SubscriptionBean's null fields with empty strings and returns the same object for
 * chaining.
 */
package io.nekohasekai.sagernet.ktx

import io.nekohasekai.sagernet.database.SubscriptionBean

/** Fills the fields still unset with their defaults. */
fun SubscriptionBean.applyDefaultValues(): SubscriptionBean {
    if (link == null) link = ""
    if (subscriptionUserinfo == null) subscriptionUserinfo = ""
    return this
}
