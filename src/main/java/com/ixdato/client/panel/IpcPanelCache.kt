package com.ixdato.client.panel

import org.json.JSONArray
import org.json.JSONObject

/**
 * Panel response cache. Each user entry remembers the AuthData token it was stored under,
 * so a session change never returns the previous user's data; guest plans are not keyed.
 */
object IpcPanelCache {

    /** Account info plus its subscribe snapshot. */
    class Account(val info: JSONObject, val subscribe: JSONObject)

    /**
     * Records and failures are cached and invalidated together.
     */
    class AutoRenewEvents(val records: JSONObject, val failures: JSONObject?)

    /**
     * token is the IpcStore.authData value at the moment the entry was written.
     */
    class Keyed<T>(val token: String, val value: T)

    private var account: Keyed<Account>? = null
    private var autoRenew: Keyed<AutoRenewEvents>? = null
    private var plansGuest: JSONArray? = null
    private var plansUser: Keyed<JSONArray>? = null

    // ---------- accessors ----------

    /** Account + subscribe snapshot, or null (cold cache, no token, or a different token). */
    @Synchronized
    fun account(): Account? = valid(account)

    @Synchronized
    fun putAccount(info: JSONObject, subscribe: JSONObject) {
        // keyed returns null without a token, so a put while logged out clears the entry.
        account = keyed(Account(info, subscribe))
    }

    /**
     * Replaces the subscribe part of an ALREADY-cached account and returns the new Account;
     * null when no account is cached for the current token.
     */
    @Synchronized
    fun updateSubscribe(subscribe: JSONObject): Account? {
        // An entry stored under another token counts as absent, so a subscribe is never paired
        // with another user's info.
        val cur = valid(account) ?: return null
        val next = Account(cur.info, subscribe)
        account = keyed(next)
        return next
    }

    /** Auto-renew records and failures, or null when not cached for the current token. */
    @Synchronized
    fun autoRenewEvents(): AutoRenewEvents? = valid(autoRenew)

    @Synchronized
    fun putAutoRenewEvents(records: JSONObject, failures: JSONObject?) {
        autoRenew = keyed(AutoRenewEvents(records, failures))
    }

    /** Plan list for the given mode, or null; user plans are token-checked, guest plans are shared. */
    @Synchronized
    fun plans(user: Boolean): JSONArray? = if (user) valid(plansUser) else plansGuest

    @Synchronized
    fun putPlans(user: Boolean, plans: JSONArray) {
        // Guest plans are stored without any token, even when one is present.
        if (user) plansUser = keyed(plans) else plansGuest = plans
    }

    // ---------- Invalidation ----------

    /** Manual full wipe of every cached entry. */
    @Synchronized
    fun clearAll() {
        // A token change only makes old entries unreadable. They stay in memory until overwritten
        // or cleared here.
        plansGuest = null; plansUser = null; account = null; autoRenew = null
    }

    // ---------- Plumbing ----------

    private fun <T> keyed(v: T): Keyed<T>? =
        IpcStore.INSTANCE.authData?.let { Keyed(it, v) }

    /** Token-validate a read: null without a token or when the entry belongs to another token. */
    private fun <T> valid(e: Keyed<T>?): T? {
        // Tokens are compared by string equality.
        val token = IpcStore.INSTANCE.authData ?: return null
        if (e == null || e.token != token) return null
        return e.value
    }
}
