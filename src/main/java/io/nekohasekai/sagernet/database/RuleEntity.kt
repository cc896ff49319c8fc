package io.nekohasekai.sagernet.database

/**
 * A routing rule: traffic to [domains] or [ip] (one entry a line, e.g. "geosite:cn") goes to
 * [outbound]: 0 the proxy, -1 direct, -2 blocked.
 */
class RuleEntity(
    var id: Long = 0L,
    var name: String = "",
    var domains: String = "",
    var ip: String = "",
    var outbound: Long = 0L,
    var enabled: Boolean = false,
)
