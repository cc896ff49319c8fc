/*
 * Logs under one tag to logcat and also keeps the newest 500 entries in a memory queue guarded by
 * its own lock. Each method records the entry first and then passes the message to
 * android.util.Log.
 */
package io.nekohasekai.sagernet.ktx

import android.util.Log

object Logs {
    private const val TAG = "BestSSR"
    private const val KEPT_LINES = 500

    private val lines = ArrayDeque<String>()

    /** The app's latest log lines, oldest first, kept in memory for the log page. */
    val recent: List<String> get() = synchronized(lines) { lines.toList() }

    private fun keep(level: String, message: String, t: Throwable? = null): String {
        synchronized(lines) {
            // Drops the oldest entry before adding, so the queue never grows past KEPT_LINES.
            if (lines.size >= KEPT_LINES) lines.removeFirst()
            lines.addLast("$level $message" + (t?.let { "\n" + Log.getStackTraceString(it) } ?: ""))
        }
        // Only the bare message goes back to Log; the level prefix and stack trace live only in
        // the kept entry, and Log prints the trace itself from t.
        return message
    }

    fun d(message: String) = Log.d(TAG, keep("D", message))
    fun i(message: String) = Log.i(TAG, keep("I", message))
    fun w(message: String) = Log.w(TAG, keep("W", message))
    fun w(t: Throwable) = Log.w(TAG, keep("W", t.toString(), t), t)
    fun w(message: String, t: Throwable) = Log.w(TAG, keep("W", message, t), t)
    fun e(message: String) = Log.e(TAG, keep("E", message))
    fun e(t: Throwable) = Log.e(TAG, keep("E", t.toString(), t), t)
    fun e(message: String, t: Throwable) = Log.e(TAG, keep("E", message, t), t)
}
