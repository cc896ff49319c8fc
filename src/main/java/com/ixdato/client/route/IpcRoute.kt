/*
 * Keeps two stored bypass rules for geosite:cn and geoip:cn in step with the UI's route mode.
 * ensureRouteMode picks a target state from the mode and from GeoAssets readiness. It then calls
 * setCnBypassEnabled, which reads all stored rules, creates missing ones only when enabling, and
 * saves only rules whose flag must change.
 */
package com.ixdato.client.route

import com.ixdato.client.ui.IpcUiStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.CancellationException

/**
 * 路由模式落地：绕过规则永远按 UI 的 `IpcUiStore.routeMode` 同步。
 *   - smart：绕过 geosite/geoip:cn 的两条规则 enabled；
 *   - 其他模式（global / direct）：绕过规则全 disabled。
 */
object IpcRoute {

    /**
     * These names are only set on newly created rules; the lookup matches by outbound and content,
     * so renamed rules are still found.
     */
    private const val NAME_DOMAIN = "智能模式·国内域名直连"
    private const val NAME_IP = "智能模式·国内IP直连"

    /** 按目标状态设置两条绕过规则的 enabled（启用时若不存在则创建）。 */
    private suspend fun setCnBypassEnabled(enabled: Boolean) {
        val all = SagerDatabase.rulesDao.allRules()
        var byDomain = all.firstOrNull {
            // A rule matches only if it holds exactly geosite:cn and no IP entries. A rule mixing
            // both is not matched, so enabling would add a separate one.
            it.outbound == -1L && it.domains.trim() == "geosite:cn" && it.ip.isBlank()
        }
        var byIp = all.firstOrNull {
            it.outbound == -1L && it.ip.trim() == "geoip:cn" && it.domains.isBlank()
        }
        if (enabled) {
            if (byDomain == null) {
                byDomain = ProfileManager.createRule(RuleEntity(name = NAME_DOMAIN, domains = "geosite:cn", outbound = -1L))
            }
            if (byIp == null) {
                byIp = ProfileManager.createRule(RuleEntity(name = NAME_IP, ip = "geoip:cn", outbound = -1L))
            }
        }
        // When disabling, absent rules stay null and are skipped. Skipping unchanged rules means a
        // repeated call writes nothing.
        for (rule in listOfNotNull(byDomain, byIp)) {
            if (rule.enabled != enabled) {
                rule.enabled = enabled
                ProfileManager.updateRule(rule)
            }
        }
    }

    /**
     * 确保绕过规则按当前模式指向。非 smart → 全 disabled；smart → 两条 cn 规则 enabled。
     * smart 时若 geo 资源未就绪则降级为 disabled 并记录警告。
     * 返回 false 表示 smart 因资源不足降级；其余情况（包括出错）返回 true。
     * A cancelled caller gets its CancellationException back instead of true.
     */
    suspend fun ensureRouteMode(): Boolean = try {
        if (IpcUiStore.INSTANCE.routeMode != IpcUiStore.ROUTE_SMART) {
            setCnBypassEnabled(false)
            true
        } else if (GeoAssets.INSTANCE.smartReady()) {
            setCnBypassEnabled(true)
            true
        } else {
            setCnBypassEnabled(false)
            // Bypass is turned off before returning false, so smart mode never leaves stale cn
            // rules enabled.
            Logs.w("ipc smart degraded: geo assets not ready (cn code unresolvable)")
            false
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Logs.w("ensureRouteMode failed", e)
        true
    }
}
