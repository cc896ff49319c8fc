/*
 * Downloads each banner image once into a cache subdirectory, names it by the URL's MD5 hex, and
 * decodes it at reduced resolution. load checks the cache, downloads into a .tmp file through
 * XboardApi.downloadTo, moves it into place, prunes old entries, then calls decodeSampled. A
 * zero-length cache file counts as missing and is fetched again. Failures are logged and return
 * null.
 */
package com.ixdato.client.ui.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.ixdato.client.panel.XboardApi

import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app

import java.io.File
import java.security.MessageDigest

/**
 * 公告卡图片加载：缓存落 app cacheDir、按 URL 的 MD5 命名，跨冷启动复用，
 * 只保留最近 KEEP 个缓存文件。
 */
object BannerImageLoader {

    /**
     * The directory is created on first access, and mkdirs does nothing if it already exists.
     */
    private val dir: File by lazy {
        File(app.cacheDir, "ipc_banner").apply { mkdirs() }
    }

    /**
     * 取同步缓存命中（无缓存则阻塞下载一次，务必在后台线程调用）。
     * @param maxSidePx 降采样目标宽度：在宽度不低于该值的前提下按 2 的幂缩小；≤0 不降采样。
     */
    fun load(url: String, maxSidePx: Int): Bitmap? {
        if (url.isBlank()) return null
        val cached = File(dir, md5(url))
        try {
            if (!cached.exists() || cached.length() == 0L) {
                val tmp = File(dir, md5(url) + ".tmp")
                XboardApi.downloadTo(url, tmp.absolutePath)
                if (!tmp.exists() || tmp.length() == 0L) {
                    tmp.delete()
                    return null
                }
                // When renameTo returns false, the fallback copies the file and deletes the temp
                // file.
                if (!tmp.renameTo(cached)) {
                    tmp.copyTo(cached)
                    tmp.delete()
                }
                trim()
            }
            return decodeSampled(cached, maxSidePx)
        } catch (e: Exception) {
            Logs.w("banner image load failed: $url", e)
            return null
        }
    }

    private fun decodeSampled(file: File, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0) return null
        var sample = 1
        if (maxSide > 0) {
            // Halves until a further halving would drop below maxSide: width 2000 with maxSide 600
            // gives sample 2, because 2000/4 = 500 is under 600.
            while (bounds.outWidth / (sample * 2) >= maxSide) sample *= 2
        }
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeFile(file.absolutePath, opts)
    }

    private fun md5(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** 只保留最近 KEEP 个缓存文件。 */
    private const val KEEP = 3

    private fun trim() {
        // Temp files are excluded so a download in progress is not pruned; sorting by lastModified
        // keeps the newest three.
        val files = dir.listFiles { file -> file.isFile && !file.name.endsWith(".tmp") } ?: return
        if (files.size <= KEEP) return
        files.sortedByDescending { it.lastModified() }.drop(KEEP).forEach { it.delete() }
    }
}
