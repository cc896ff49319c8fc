/*
 * Merges billing and sub-event JSON arrays into one list of events that the other functions filter
 * by kind and timestamp. Billing entries become successes only with status 3, and sub-event
 * entries always become failures. Entries with a blank kind or a non-positive created_at are
 * skipped.
 */
package com.ixdato.client.ui.autorenew

import org.json.JSONArray

object AutoRenewEvents {

    const val KIND_RENEW = "auto_renew"
    const val KIND_RESET = "auto_reset"

    class Event(val success: Boolean, val kind: String, val createdAt: Long)

    fun merge(billing: JSONArray?, subEvents: JSONArray?): MutableList<Event> {
        val events = mutableListOf<Event>()
        if (billing != null) {
            for (i in 0 until billing.length()) {
                val o = billing.optJSONObject(i) ?: continue
                // Entries with any other status, or no status at all (read as -1), are dropped.
                if (o.optInt("status", -1) != 3) continue
                val kind = o.optString("kind")
                val at = o.optLong("created_at", 0L)
                if (kind.isNotBlank() && at > 0) {
                    events.add(Event(true, kind, at))
                }
            }
        }
        if (subEvents != null) {
            for (i in 0 until subEvents.length()) {
                val o = subEvents.optJSONObject(i) ?: continue
                val kind = o.optString("kind")
                val at = o.optLong("created_at", 0L)
                if (kind.isNotBlank() && at > 0) {
                    events.add(Event(false, kind, at))
                }
            }
        }
        return events
    }

    fun baselineCursor(events: List<Event>, kind: String): Long {
        val maxSuccessAt = events.filter { it.success && it.kind == kind }
            .maxOfOrNull { it.createdAt }
        return maxSuccessAt ?: 0L
    }

    // Drops failures that a later success of the same kind has superseded.
    fun resolveFailures(events: List<Event>): List<Event> {
        return events.filter { failure ->
            failure.success || events.none {
                it.success && it.kind == failure.kind && it.createdAt > failure.createdAt
            }
        }
    }

    fun candidate(events: List<Event>, kind: String, cursorAt: Long): Event? {
        // Only events strictly after cursorAt count, whether success or failure, and the latest of
        // them is returned.
        return events.filter { it.kind == kind && it.createdAt > cursorAt }
            .maxByOrNull { it.createdAt }
    }
}
