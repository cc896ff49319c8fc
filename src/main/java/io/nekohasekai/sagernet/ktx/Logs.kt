package io.nekohasekai.sagernet.ktx

import android.util.Log

object Logs {
    private const val TAG = "BestSSR"

    fun d(message: String) = Log.d(TAG, message)
    fun i(message: String) = Log.i(TAG, message)
    fun w(message: String) = Log.w(TAG, message)
    fun w(t: Throwable) = Log.w(TAG, t)
    fun w(message: String, t: Throwable) = Log.w(TAG, message, t)
    fun e(message: String) = Log.e(TAG, message)
    fun e(t: Throwable) = Log.e(TAG, t.toString(), t)
    fun e(message: String, t: Throwable) = Log.e(TAG, message, t)
}
