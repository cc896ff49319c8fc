/*
 * Checks AutoRenewEvents' pure rules on panel JSON rows: merging, failure resolution, per-kind
 * cursors and the banner candidate.
 */
package com.ixdato.client.ui.autorenew

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules behind the My page's auto-renew banners. */
@RunWith(RobolectricTestRunner::class)
class AutoRenewEventsTest {

    private fun row(kind: String, at: Long, status: Int = 3) =
        JSONObject().put("kind", kind).put("created_at", at).put("status", status)

    @Test
    fun unfinishedAndUndatedRowsAreDroppedAndLaterSuccessesSupersedeFailures() {
        val billing = JSONArray().put(row("auto_renew", 200)).put(row("auto_renew", 300, status = 1))
            .put(row("", 250)).put(row("auto_reset", 0))
        val failures = JSONArray().put(row("auto_renew", 100)).put(row("auto_renew", 200))
            .put(row("auto_reset", 150))
        // Merging drops the status-1, kindless and created_at-0 billing rows. Billing rows become
        // successes and failure rows become failures.
        val events = AutoRenewEvents.merge(billing, failures)
        assertEquals(listOf(true to 200L, false to 100L, false to 200L, false to 150L),
            events.map { it.success to it.createdAt })

        val kept = AutoRenewEvents.resolveFailures(events)
        // The auto_renew failure at 100 goes because a success at 200 follows it. The failure at
        // 200 is not earlier than that success, so it stays.
        assertEquals(listOf(200L, 200L, 150L), kept.map { it.createdAt })
        assertEquals(200L, AutoRenewEvents.baselineCursor(kept, "auto_renew"))
        assertEquals(0L, AutoRenewEvents.baselineCursor(kept, "auto_reset"))
        // auto_reset has no success, so its cursor is 0 and the failure at 150 becomes its
        // candidate. No auto_renew event is newer than 200.
        assertNull(AutoRenewEvents.candidate(kept, "auto_renew", 200L))
        assertEquals(false, AutoRenewEvents.candidate(kept, "auto_reset", 0L)!!.success)
    }
}
