package com.ixdato.client.panel

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Verification of the `ipc-bootstrap.v1` signed list: a list is trusted only when
 * ECDSA / SHA-256 verifies over its canonical bytes.
 */
object IpcSignedList {

    private const val CANONICAL_HEADER = "ipc-bootstrap.v1"
    private const val PANELS_SEPARATOR = "|"

    class Parsed(val v: Int, val notAfter: Long, val panels: List<String>, val sig: ByteArray)

    fun canonicalBytes(v: Int, notAfter: Long, panels: List<String>): ByteArray =
        "$CANONICAL_HEADER\nv=$v\nnot_after=$notAfter\npanels=${panels.joinToString(PANELS_SEPARATOR)}\n"
            .toByteArray(Charsets.UTF_8)

    /** Strict parse of the wire payload; null on any shape or range violation (fail closed). */
    fun parse(json: String): Parsed? = try {
        val o = JSONObject(json)
        // Only Int or Long count. Doubles and numeric strings yield null. The v range check runs
        // on the Long, so values above Int.MAX_VALUE are rejected, not truncated.
        val v = o.opt("v").asIntegral()
        val notAfter = o.opt("not_after").asIntegral()
        val panels = o.optJSONArray("panels")?.asStringList()
        val sig = o.opt("sig") as? String
        if (v == null || notAfter == null || panels == null || sig == null ||
            v !in 1..Int.MAX_VALUE || notAfter <= 0L
        ) null else Parsed(v.toInt(), notAfter, panels, Base64.decode(sig, Base64.NO_WRAP))
    } catch (_: Exception) {
        null
    }

    /** True when any of [publicKeys] ({SPKI DER}) verifies [sig] over [canonical]. */
    fun verify(canonical: ByteArray, sig: ByteArray, publicKeys: List<ByteArray>): Boolean =
        publicKeys.any { der ->
            try {
                // A bad key counts as a non-match, so the remaining keys are still tried. An empty
                // key list gives false.
                val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(pub)
                    update(canonical)
                    verify(sig)
                }
            } catch (_: Exception) {
                false
            }
        }

    /**
     * The full gate: shape gate, not-after, rollback guard (no version below [lastAcceptedV]),
     * then signature verification.
     */
    fun accept(parsed: Parsed, publicKeys: List<ByteArray>, now: Long, lastAcceptedV: Int?): Boolean {
        if (parsed.panels.isEmpty() || parsed.panels.any { !IpcPanelResolver.isValid(it) }) return false
        if (now > parsed.notAfter) return false
        // An equal version passes here, which lets a re-fetch of the same list refresh its fetch
        // time.
        if (lastAcceptedV != null && parsed.v < lastAcceptedV) return false
        return verify(canonicalBytes(parsed.v, parsed.notAfter, parsed.panels), parsed.sig, publicKeys)
    }

    private fun Any?.asIntegral(): Long? = when (this) {
        is Int -> toLong()
        is Long -> this
        else -> null
    }

    private fun JSONArray.asStringList(): List<String>? {
        val out = ArrayList<String>(length())
        // One non-string element rejects the whole array.
        for (i in 0 until length()) out += (opt(i) as? String) ?: return null
        return out
    }
}
