/*
 * Measures one profile's latency by running the same config the tunnel service builds in a
 * separate core instance, testing the link and closing the instance on success or failure.
 */
package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.database.ProxyEntity
import libcore.BoxInstance

/** A URL test of one profile: runs it in its own core instance and returns the latency in ms. */
class TestInstance(private val profile: ProxyEntity, private val link: String, private val timeout: Int) {

    /** Throws when the test fails. */
    fun doTest(): Int {
        val instance = BoxInstance(ProxyService.buildConfig(profile))
        try {
            instance.start()
            return instance.urlTest(link, timeout)
        } finally {
            instance.close()
        }
    }
}
