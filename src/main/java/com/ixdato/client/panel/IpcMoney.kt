package com.ixdato.client.panel

import java.util.Locale

/**
 * Money helpers for the native panel service: business logic passes integer fen only.
 * Panel yuan numbers are converted to fen at the API boundary. Pure functions, no Android deps.
 */
object IpcMoney {

    /**
     * Yuan amount text -> fen: accepts 0/1.5/1.50/10 yuan (up to 10 integer digits, up to
     * 2 decimals); negatives, more decimals or malformed input give null.
     */
    fun parseYuanToFen(input: String): Long? {
        val s = input.trim()
        // At most 10 integer digits keeps the fen result inside Long. "5." also passes, because
        // the decimals may be empty.
        if (!s.matches(Regex("""^\d{1,10}(\.\d{0,2})?$"""))) return null
        val dot = s.indexOf('.')
        val yuanPart = if (dot < 0) s else s.substring(0, dot)
        val frac = if (dot < 0) "" else s.substring(dot + 1)
        // The fraction is padded to two digits: "1.5" gives 50 + 100 = 150, "5." gives 500 and
        // "0.05" gives 5.
        return (frac.padEnd(2, '0')).toLong() + yuanPart.toLong() * 100
    }

    /** The ONE yuan formatter: "9.90" / "10.00" / "-2.50". */
    fun yuan(amountFen: Long): String {
        val sign = if (amountFen < 0) "-" else ""
        // The sign is printed apart from the magnitude, so -250 formats as "-2.50".
        val abs = if (amountFen < 0) -amountFen else amountFen
        return "%s%d.%02d".format(Locale.US, sign, abs / 100, abs % 100)
    }

    /**
     * Panel yuan numeric -> fen, rounded (JSON numbers double-parse: 0.29*100 = 28.999...).
     * Non-finite → null so callers fall back instead of crashing on NaN/-inf.
     */
    fun yuanDoubleToFen(value: Double): Long? {
        if (!value.isFinite()) return null
        // Math.round rounds half up, so 0.29 * 100 = 28.999... becomes 29. Out-of-range doubles
        // saturate at Long.MIN_VALUE or Long.MAX_VALUE.
        return Math.round(value * 100)
    }

    /** fen→yuan JSON number: whole yuan as Long, otherwise Double. */
    fun yuanNumber(fen: Long): Any = if (fen % 100 == 0L) fen / 100 else fen / 100.0

    /** fen→yuan text without decimals for whole yuan ("100" not "100.00"). */
    fun yuanTrim(fen: Long): String = if (fen % 100 == 0L) (fen / 100).toString() else yuan(fen)
}
