package com.ixdato.client.panel

import io.nekohasekai.sagernet.ktx.Logs
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live sales capabilities from the panel's guest comm/config:
 * recharge on/off + amount limits, recharge-gift tiers/ratio/cap, gift period window,
 * the quick-amount presets, the panel's payment-method labels,
 * plus the email-change switches, the auto-renew switch and the email whitelist.
 *
 * A successful fetch is cached for the whole process; a FAILED fetch returns degraded=true for
 * immediate use but is NOT cached, so every navigation re-probes. Every consumer must treat
 * degraded=true as hide. All yuan panel fields are converted to Long fen at parse time.
 */
object IpcCapabilities {

    /**
     * Bounds are inclusive at both ends. Tiers keep panel order, so where they overlap the first
     * matching tier wins.
     */
    class Tier(val minFen: Long, val maxFen: Long, val bonusFen: Long)
    class Config(
        /** No usable config fetched — callers must fail closed (hide all gated UI). */
        val degraded: Boolean,
        val rechargeEnabled: Boolean,
        val rechargeMinFen: Long,
        val rechargeMaxFen: Long,
        val giftEnabled: Boolean,
        val giftMode: String,                      // "fixed" | "ratio"
        val giftTiers: List<Tier>,
        val giftRatio: Double,
        val giftCapFen: Long,
        val giftPeriodEnabled: Boolean,
        val giftStartAt: String,
        val giftEndAt: String,
        val quickAmountsFen: List<Long>,
        /** Panel-defined order; blank entries dropped. */
        val rechargePaymentMethods: List<String>,
        val emailChangeEnabled: Boolean,
        val emailChangeRequireVerify: Boolean,
        val emailChangeRequirePassword: Boolean,
        val emailChangeFeeFen: Long,
        val autoRenewEnabled: Boolean,
        /** Lowercased, trimmed, leading "@" stripped, duplicates dropped. */
        val emailWhitelistSuffix: List<String>,
    )

    // Last successfully fetched config; a failed fetch is never stored here.
    @Volatile
    private var cached: Config? = null

    /**
     * Served whenever no good config exists. The min and max also stand in for missing panel
     * limits: 100 fen is 1.00 yuan and 10_000_000 fen is 100000.00 yuan.
     */
    private val DEFAULTS = Config(
        degraded = true,
        rechargeEnabled = false,
        rechargeMinFen = 100,
        rechargeMaxFen = 10_000_000,
        giftEnabled = false,
        giftMode = "fixed",
        giftTiers = emptyList(),
        giftRatio = 0.0,
        giftCapFen = 0,
        giftPeriodEnabled = false,
        giftStartAt = "",
        giftEndAt = "",
        quickAmountsFen = emptyList(),
        rechargePaymentMethods = emptyList(),
        emailChangeEnabled = false,
        emailChangeRequireVerify = false,
        emailChangeRequirePassword = false,
        emailChangeFeeFen = 0,
        autoRenewEnabled = false,
        emailWhitelistSuffix = emptyList(),
    )

    /** Current capabilities. Before the first successful fetch this is the degraded
     *  default (all sales gates fail closed); consumers must treat degraded=true as "hide". */
    fun current(): Config = cached ?: DEFAULTS

    /** Panel loose bool: true, 1, "1" or "true" → true. */
    fun looseBool(v: Any?): Boolean = when (v) {
        is Boolean -> v
        is Number -> v.toInt() == 1
        is String -> v == "1" || v == "true"
        else -> false
    }

    /** Parse the panel's "yyyy-MM-dd HH:mm:ss" into epoch millis, else null. */
    fun parseServerTime(s: String): Long? {
        // A blank window edge gives null, so an enabled period with an empty start or end grants
        // no bonus.
        if (s.isBlank()) return null
        return try {
            // SimpleDateFormat is not thread-safe, so each call builds its own. No zone is set, so
            // the device's default time zone is used.
            val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // Strict parsing rejects values such as month 13 instead of rolling them into the next
            // year.
            f.isLenient = false
            f.parse(s)?.time
        } catch (_: Exception) { null }
    }

    /** Gift bonus in fen for a recharge of [amountFen]; 0 when the gift is off, the period window
     *  is unparseable or not current, or no tier matches. */
    fun previewBonusFen(amountFen: Long, config: Config = current(), nowMillis: Long = System.currentTimeMillis()): Long {
        // Zero and negative amounts never earn a bonus.
        if (!config.giftEnabled || amountFen <= 0) return 0
        if (config.giftPeriodEnabled) {
            val start = parseServerTime(config.giftStartAt) ?: return 0
            val end = parseServerTime(config.giftEndAt) ?: return 0
            // The window includes both its start and its end instant.
            if (nowMillis < start || nowMillis > end) return 0
        }
        // Any mode other than "ratio" is read as fixed tiers. normalize already maps unknown modes
        // to "fixed".
        return if (config.giftMode != "ratio") {
            config.giftTiers.firstOrNull { amountFen in it.minFen..it.maxFen }?.bonusFen ?: 0
        } else {
            // giftRatio is a percentage, rounded down. For example, 5 on 9999 fen gives
            // floor(499.95) = 499 fen. A negative ratio gives 0.
            val bonus = floor(config.giftRatio * amountFen / 100.0).toLong().coerceAtLeast(0)
            // A cap of 0 or less means uncapped. For example, ratio 10 on 50000 fen gives 5000,
            // and a 3000 cap cuts it to 3000.
            if (config.giftCapFen > 0 && bonus > config.giftCapFen) config.giftCapFen else bonus
        }
    }

    /** Fetches the config unless one is already cached; a failed fetch degrades FOR THIS CALL only
     *  and is not cached, so the next navigation re-probes. */
    fun refreshOnNavigate(): Config {
        // @Volatile makes a stored config visible to other threads without a lock.
        cached?.let { return it } // already have a good config this session
        return try {
            normalize(XboardApi.guestCommConfig()).also { cached = it } // success: remember for the process lifetime
        } catch (e: Exception) {
            Logs.w("guest comm/config fetch failed (degraded): ${e.message}")
            // Not cached: the next navigation re-probes instead of sticking degraded.
            DEFAULTS
        }
    }

    /**
     * degraded is false even for an empty object. Then every switch is off and the limits take the
     * defaults.
     */
    private fun normalize(j: JSONObject): Config = Config(
        degraded = false,
        rechargeEnabled = looseBool(j.opt("recharge_enabled")),
        rechargeMinFen = yuanFen(j, "recharge_min_amount", DEFAULTS.rechargeMinFen),
        rechargeMaxFen = yuanFen(j, "recharge_max_amount", DEFAULTS.rechargeMaxFen),
        giftEnabled = looseBool(j.opt("recharge_gift_enabled")),
        giftMode = if (j.optString("recharge_gift_mode") == "ratio") "ratio" else "fixed",
        giftTiers = tiers(j.optJSONArray("recharge_gift_tiers")),
        giftRatio = j.optDouble("recharge_gift_ratio").let { if (it.isFinite()) it else 0.0 },
        giftCapFen = yuanFen(j, "recharge_gift_cap", 0),
        giftPeriodEnabled = looseBool(j.opt("recharge_gift_period_enabled")),
        giftStartAt = j.optString("recharge_gift_start_at", ""),
        giftEndAt = j.optString("recharge_gift_end_at", ""),
        quickAmountsFen = quickAmounts(j.optJSONArray("recharge_quick_amounts")),
        rechargePaymentMethods = stringList(j.optJSONArray("recharge_payment_methods")),
        emailChangeEnabled = looseBool(j.opt("email_change_enabled")),
        emailChangeRequireVerify = looseBool(j.opt("email_change_require_verify")),
        emailChangeRequirePassword = looseBool(j.opt("email_change_require_password")),
        emailChangeFeeFen = yuanFen(j, "email_change_fee", 0),
        autoRenewEnabled = looseBool(j.opt("auto_renew_enabled")),
        emailWhitelistSuffix = suffixList(j.opt("email_whitelist_suffix")),
    )

    /** Panel yuan number at [key] → fen, or [default] when missing, non-numeric or non-finite. */
    private fun yuanFen(j: JSONObject, key: String, default: Long): Long {
        // Only JSON numbers count. A quoted "10" is not a Number, so it falls back to [default].
        val n = j.opt(key) as? Number ?: return default
        return IpcMoney.yuanDoubleToFen(n.toDouble()) ?: default
    }

    private fun tiers(a: JSONArray?): List<Tier> {
        a ?: return emptyList()
        val out = ArrayList<Tier>(a.length())
        for (i in 0 until a.length()) {
            // Non-object entries are skipped.
            val o = a.optJSONObject(i) ?: continue
            // panel yuan numbers → fen; skip malformed tiers instead of crashing the gate
            val minFen = (o.opt("min") as? Number)?.let { IpcMoney.yuanDoubleToFen(it.toDouble()) } ?: continue
            val maxFen = (o.opt("max") as? Number)?.let { IpcMoney.yuanDoubleToFen(it.toDouble()) } ?: continue
            val bonusFen = (o.opt("bonus") as? Number)?.let { IpcMoney.yuanDoubleToFen(it.toDouble()) } ?: continue
            out.add(Tier(minFen, maxFen, bonusFen))
        }
        return out
    }

    /** Panel quick-amount presets (yuan numbers → fen), in panel order; non-numeric entries skipped. */
    private fun quickAmounts(a: JSONArray?): List<Long> {
        a ?: return emptyList()
        val out = ArrayList<Long>(a.length())
        for (i in 0 until a.length()) {
            // Quoted numbers are skipped, not parsed.
            val n = a.opt(i) as? Number ?: continue
            out.add(IpcMoney.yuanDoubleToFen(n.toDouble()) ?: continue)
        }
        return out
    }

    private fun stringList(a: JSONArray?): List<String> {
        a ?: return emptyList()
        val out = ArrayList<String>(a.length())
        for (i in 0 until a.length()) {
            // Blank entries are dropped and panel order is kept.
            val v = a.optString(i)
            if (v.isNotBlank()) out.add(v)
        }
        return out
    }

    /** Suffix normalization: trim, strip leading '@', lowercase; empties and duplicates dropped. */
    private fun suffixList(v: Any?): List<String> {
        // A non-array value, such as a single string, gives an empty list.
        val a = v as? JSONArray ?: return emptyList()
        val out = ArrayList<String>(a.length())
        for (i in 0 until a.length()) {
            (a.opt(i) as? String)
                ?.trim()
                ?.removePrefix("@")
                ?.lowercase()
                ?.let { if (it.isNotEmpty() && it !in out) out.add(it) }
        }
        return out
    }
}
