package com.ixdato.client.route

import com.ixdato.client.ui.IpcUiStore
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IpcRouteTest {

    private fun writeGeoFiles() {
        val dir = SagerNet.application.externalAssets
        File(dir, "geoip.db").writeBytes(ByteArray(4096))
        // 0, one entry: key length 2, "cn", then two uvarint fields.
        File(dir, "geosite.db").writeBytes(byteArrayOf(0, 1, 2, 'c'.code.toByte(), 'n'.code.toByte(), 0, 0))
    }

    private fun ensure(mode: String): Boolean {
        IpcUiStore.INSTANCE.routeMode = mode
        return runBlocking { IpcRoute.ensureRouteMode() }
    }

    private fun cnRules(): List<RuleEntity> = SagerDatabase.rulesDao.allRules()

    @Test
    fun smartWithGeoFilesEnablesBothBypassRulesAndGlobalTurnsThemOff() {
        writeGeoFiles()
        assertTrue(ensure(IpcUiStore.ROUTE_SMART))
        val rules = cnRules()
        assertEquals(listOf("geosite:cn" to "", "" to "geoip:cn"), rules.map { it.domains to it.ip })
        assertTrue(rules.all { it.enabled && it.outbound == -1L })

        assertTrue(ensure(IpcUiStore.ROUTE_GLOBAL))
        assertEquals(2, cnRules().size)
        assertTrue(cnRules().none { it.enabled })
    }

    @Test
    fun smartWithoutGeoFilesReportsDegradedAndCreatesNothing() {
        assertFalse(ensure(IpcUiStore.ROUTE_SMART))
        assertTrue(cnRules().isEmpty())
    }

    @Test
    fun rulesSurviveReopenAndAreReusedNotDuplicated() {
        writeGeoFiles()
        ensure(IpcUiStore.ROUTE_SMART)
        val ids = cnRules().map { it.id }
        SagerDatabase.close()

        assertTrue(ensure(IpcUiStore.ROUTE_SMART))
        assertEquals(ids, cnRules().map { it.id })
        assertTrue(cnRules().all { it.enabled })
    }
}
