package com.ixdato.client.ui.util

import android.os.SystemClock

/**
 * 点击防抖闸门：冷却期内的重复点击被拒绝。
 *
 * 以 `SystemClock.elapsedRealtime()` 为时钟源计算冷却截止点，不依赖
 * `System.currentTimeMillis()`——系统时间可被校准/跳变，elapsedRealtime 是单调时钟。
 *
 * @param cooldownMs 冷却窗口，默认 3s。
 */
internal class IpcTapGuard(
    private val cooldownMs: Long = DEFAULT_COOLDOWN_MS,
) {

    /** 冷却截止点（elapsedRealtime），0 表示从未触发。 */
    private var untilMs: Long = 0L

    /**
     * 尝试一次点击：冷却未过返回 `false`，
     * 过了则放行并续上下一段冷却，返回 `true`。
     */
    fun tryAcquire(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Rejected taps do not extend the window. Each cooldown runs from the last accepted tap,
        // and the very first call always passes.
        if (now < untilMs) return false
        untilMs = now + cooldownMs
        return true
    }

    companion object {
        /** 默认冷却：3s。 */
        const val DEFAULT_COOLDOWN_MS: Long = 3_000L
    }
}
