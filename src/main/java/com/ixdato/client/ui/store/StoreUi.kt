/*
 * Shared display helpers for the store screens: plan JSON prices are read as cent amounts through
 * a fixed period table and shown as yuan strings, order status codes map to string and color
 * resource ids, and plan or rule text becomes styled text and views. activePeriods builds the
 * purchasable list by calling priceOf for each PERIODS key in table order, and periodLabel maps
 * those same keys back to localized names. openExternal and copyToClipboard are standalone Android
 * helpers that report through IpcTip. An ApiException extension picks the text for error display.
 */
package com.ixdato.client.ui.store

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.text.HtmlCompat

import com.bestssr.client.R
import com.ixdato.client.panel.XboardApi
import com.ixdato.client.ui.util.IpcTip

import io.nekohasekai.sagernet.ktx.launchCustomTab

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * 商店屏幕间共享的展示工具：价格周期字典、订单状态展示、剪贴板/外链小助手。
 *
 * 金额约定：xboard 金额字段均为【分】整数，本层只做展示换算。
 */
internal object StoreUi {

    /**
     * 价格周期展示字典：套餐 JSON 以独立的 `*_price` 字段表达各周期价。
     * key → 周期名字符串资源 id，文案随设备语言走。
     */
    val PERIODS: List<Pair<String, Int>> = listOf(
        "month_price" to R.string.ipc_period_month,
        "quarter_price" to R.string.ipc_period_quarter,
        "half_year_price" to R.string.ipc_period_half_year,
        "year_price" to R.string.ipc_period_year,
        "two_year_price" to R.string.ipc_period_two_year,
        "three_year_price" to R.string.ipc_period_three_year,
        "onetime_price" to R.string.ipc_period_onetime,
        "reset_price" to R.string.ipc_period_reset,
    )

    /** 流量重置包：UI 不作购买入口。 */
    private const val PERIOD_RESET = "reset_price"

    /** 详情页 updated_at 等时间戳的统一展示格式（无秒位）。 */
    fun formatTime(epochSeconds: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(epochSeconds * 1000))

    /** 价格展示（分 → 元），两位小数、恒用点分隔（不随 locale 出逗号）。 */
    fun yuan(cents: Long): String = String.format(Locale.US, "%.2f", cents / 100.0)

    /**
     * 规则正文是否含 HTML 标签的粗判：`<` 或 `</` 后须紧跟字母，
     * 因此 "<100GB" 这类比较符不算标签。
     */
    private val HTML_TAG_HINT = Regex("</?[a-zA-Z][^>]*>")

    /**
     * containsMatchIn searches anywhere in the text, so a single tag-like fragment such as "a <b>
     * c" marks the whole body as HTML.
     */
    fun looksLikeHtml(text: String): Boolean = HTML_TAG_HINT.containsMatchIn(text)

    /** 含 HTML 标签则解析为带样式文本并去首尾空白；否则返回去首尾空白的原文。解析失败返回原文。 */
    fun htmlOrPlain(text: String): CharSequence {
        // Plain text skips HTML parsing, so entities and characters such as & stay exactly as
        // typed.
        if (!looksLikeHtml(text)) return text.trim()
        return try {
            // Compact mode separates block elements with single newlines; trim then strips the
            // leading and trailing whitespace those block tags leave behind.
            HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT).trim()
        } catch (_: Exception) {
            // On a parse failure the raw text comes back untrimmed, with its tags still visible.
            text
        }
    }

    /** period 展示：字典内给周期名，未知 period 回退原 key。 */
    fun periodLabel(context: Context, period: String): String {
        // Linear search over the table: "year_price" yields R.string.ipc_period_year, while an
        // unlisted key such as "week_price" is returned unchanged.
        val res = PERIODS.firstOrNull { it.first == period }?.second
        return if (res != null) context.getString(res) else period
    }

    /**
     * 套餐内容行的「键：值」分段着色：冒号前（如"套餐流量"）加粗 + 突出色，
     * 后段保持次级色。
     * 行内找不到全角冒号（纯描述行）则返回朴素文本。
     */
    private fun styledPlanLine(context: Context, line: String): CharSequence {
        // Only the full-width colon U+FF1A counts, so a line split by an ASCII ':' stays unstyled.
        val idx = line.indexOf('\uff1a')
        // idx -1 means no colon; idx 0 means the line starts with the colon, leaving no label to
        // emphasise.
        if (idx <= 0) return line
        // For "套餐流量：100GB" idx is 4, so both spans cover characters 0..3, and the colon and value
        // keep the TextView's secondary color.
        return SpannableStringBuilder(line).apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, idx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(
                ForegroundColorSpan(context.getColor(R.color.ipc_text_primary)),
                0, idx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }

    /**
     * 套餐内容逐行渲染：跳过空行，每行一个 ✓ 图标 + 着色文字，行间 8dp 间距。
     */
    fun renderPlanRows(container: LinearLayout, raw: String) {
        // Clearing first makes a repeated call replace the rows instead of appending to them.
        container.removeAllViews()
        val ctx = container.context
        // Sizes are given in dp and truncated to pixels; at density 3.0 the icon is 54px, the icon
        // gap 30px and the row gap 24px.
        val density = ctx.resources.displayMetrics.density
        val iconSize = (18 * density).toInt()
        val iconGap = (10 * density).toInt()
        val rowGap = (8 * density).toInt()
        // CRLF input works because trim removes the trailing CR; whitespace-only lines are
        // dropped, so an empty raw string leaves the container empty.
        val lines = raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        lines.forEachIndexed { index, line ->
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(
                ImageView(ctx).apply {
                    setImageResource(R.drawable.ipc_ic_plan_check)
                    // The check icon is decorative, so screen readers announce only the text.
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(iconSize, iconSize).apply { rightMargin = iconGap },
            )
            // Width 0 with weight 1 gives the text all row width left after the icon, so long
            // lines wrap beside it.
            row.addView(
                TextView(ctx).apply {
                    textSize = 13f
                    setTextColor(ctx.getColor(R.color.ipc_text_secondary))
                    // Adds 2dp of extra spacing between wrapped lines on top of the normal line
                    // height.
                    setLineSpacing(2f * density, 1f)
                    text = styledPlanLine(ctx, line)
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            // Only rows after the first get a top margin, so the list starts flush with the
            // container.
            container.addView(
                row,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { if (index > 0) topMargin = rowGap },
            )
        }
    }

    /**
     * http/https 地址用 Custom Tabs 打开（没有可处理的浏览器则返回 false）；
     * 其它 scheme 交给系统 ACTION_VIEW，打不开时提示并返回 false。
     */
    fun openExternal(context: Context, url: String): Boolean {
        // A parse failure gives a null uri, which skips the browser branch and reaches ACTION_VIEW
        // with no data.
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        if (uri?.scheme == "http" || uri?.scheme == "https") {
            // This probes whether any activity handles a Custom Tabs intent for this address. If
            // none does, it returns false without showing a tip.
            val viable = CustomTabsIntent.Builder().build().intent.setData(uri)
                .resolveActivity(context.packageManager) != null
            // The launch passes the original string, not the parsed uri.
            if (viable) context.launchCustomTab(url)
            return viable
        }
        // Any other scheme, such as an app link, goes to whatever activity the system resolves;
        // when startActivity throws, the tip is shown.
        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (_: Exception) {
            IpcTip.INSTANCE.show(context, R.string.ipc_cannot_open_app)
            false
        }
    }

    /** 订单状态 → 展示文案（0 待处理，1 开通中，2 已取消，3 已完成，4 已折抵）。 */
    fun statusText(status: Int): Int = when (status) {
        // Returns a string resource id, not text; callers resolve it with getString.
        0 -> R.string.ipc_order_status_pending
        1 -> R.string.ipc_order_status_processing
        2 -> R.string.ipc_order_status_cancelled
        3 -> R.string.ipc_order_status_completed
        4 -> R.string.ipc_order_status_discounted
        else -> R.string.ipc_order_status_unknown
    }

    /** 状态着色：pending 主色 / processing 蓝 / completed 绿 / 其余灰。 */
    fun statusColor(status: Int): Int = when (status) {
        // Cancelled (2), discounted (4) and unknown codes share the gray; the result is a color
        // resource id for getColor.
        0 -> R.color.ipc_primary
        1 -> R.color.ipc_globe_blue
        3 -> R.color.ipc_success
        else -> R.color.ipc_state_gray
    }

    /**
     * 套餐中「有效」周期（价格非 null）⇄ 分，保持 PERIODS 定义顺序。
     */
    fun activePeriods(plan: JSONObject): List<Pair<String, Long>> =
        PERIODS.mapNotNull { (key, _) ->
            if (key == PERIOD_RESET) return@mapNotNull null // reset 不作购买入口
            // A plan with month_price 1000 and year_price 10000 gives [(month_price, 1000),
            // (year_price, 10000)], in that order.
            priceOf(plan, key)?.let { key to it }
        }

    /** 字段不存在、为 null 或非数字均视为该周期不可售；数值四舍五入到整数。 */
    fun priceOf(plan: JSONObject, period: String): Long? {
        // opt returns null for a missing key and JSONObject.NULL for an explicit JSON null, so
        // both checks are needed.
        val v = plan.opt(period)
        // A quoted value such as "1000" is not a Number and counts as unsold; 1999.5 rounds to
        // 2000.
        return if (v == null || v == JSONObject.NULL) null else (v as? Number)?.let { Math.round(it.toDouble()) }
    }

    /** 复制到剪贴板 + 应用内提示。 */
    fun copyToClipboard(context: Context, text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "ipc" is only the clip's descriptive label; the pasted content is the text.
        cm.setPrimaryClip(ClipData.newPlainText("ipc", text))
        IpcTip.INSTANCE.show(context, R.string.ipc_copied)
    }
}

/** The panel's message, or the generic network error text when it gave none. */
fun XboardApi.ApiException.displayText(context: Context): String =
    serverMessage ?: context.getString(R.string.ipc_network_error)
