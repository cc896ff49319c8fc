/*
 * Shows the sellable store plans in a RecyclerView. submit keeps only plans for which
 * StoreUi.activePeriods returns something, and each Holder.bind fills one row from the plan's
 * JSON: name, tags, traffic and device limit, period labels, content and the lowest price. Taps on
 * the row or its buy view go through a PurchaseFragmentPlanClickListener created at bind time, and
 * planClick hands the plan at the holder's current position to onAction.
 */
package com.ixdato.client.ui.store

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.bestssr.client.R
import org.json.JSONArray
import org.json.JSONObject

class PlanAdapter(private val onAction: (JSONObject) -> Unit) :
    RecyclerView.Adapter<PlanAdapter.Holder>() {

    /**
     * Holds only the plans that passed the filter, in the order of the submitted array;
     * getItemCount, onBindViewHolder and planClick all index this list.
     */
    private val items = mutableListOf<JSONObject>()

    @SuppressLint("NotifyDataSetChanged")
    fun submit(array: JSONArray) {
        // Each submit replaces the previous list instead of appending to it.
        items.clear()
        for (i in 0 until array.length()) {
            // optJSONObject yields null for entries that are not objects, so those entries are
            // skipped rather than failing.
            val plan = array.optJSONObject(i) ?: continue
            if (StoreUi.activePeriods(plan).isNotEmpty()) items.add(plan)   // 可售卖的
        }   // 不可售的隐藏
        // Redraws every row without diffing, since the whole list may have changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(
        LayoutInflater.from(parent.context).inflate(R.layout.ipc_row_plan, parent, false),
    )

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.ipc_plan_name)
        private val tags: TextView = view.findViewById(R.id.ipc_plan_tags)
        private val meta: TextView = view.findViewById(R.id.ipc_plan_meta)
        private val periods: TextView = view.findViewById(R.id.ipc_plan_periods)
        private val content: TextView = view.findViewById(R.id.ipc_plan_content)
        private val contentRows: LinearLayout = view.findViewById(R.id.ipc_plan_content_rows)
        private val price: TextView = view.findViewById(R.id.ipc_plan_price)
        private val buy: View = view.findViewById(R.id.ipc_plan_buy)

        fun bind(plan: JSONObject) {
            val ctx = itemView.context
            name.text = plan.optString("name")

            // —— 标签 ——
            val tagList = plan.optJSONArray("tags")?.let { a ->
                (0 until a.length()).mapNotNull { a.optString(it).ifBlank { null } }
            } ?: emptyList()
            tags.text = tagList.joinToString(" · ")
            // Blank tags are dropped before joining, so a tags array of "" and "VIP" shows just
            // "VIP", and an empty result hides the view.
            tags.isVisible = tagList.isNotEmpty()

            // —— 流量 · 设备数 ——
            val dev = if (plan.opt("device_limit") == null || plan.opt("device_limit") == JSONObject.NULL)
                // A missing key and an explicit JSON null both count as unlimited; optInt alone
                // would turn them into 0 devices.
                ctx.getString(R.string.ipc_unlimited)
            else ctx.getString(R.string.ipc_device_count, plan.optInt("device_limit"))
            // transfer_enable is shown as its raw number, and a missing value shows as 0.
            meta.text = ctx.getString(
                R.string.ipc_plan_meta,
                plan.optLong("transfer_enable").toString(),
                dev,
            )

            // —— 可售周期 ——
            val actives = StoreUi.activePeriods(plan)
            periods.text = actives.joinToString(" / ") { (key, _) -> StoreUi.periodLabel(ctx, key) }
            periods.isVisible = actives.isNotEmpty()

            // —— 套餐内容：有 HTML 直接渲染，否则交给 renderPlanRows ——
            val planContent = plan.optString("content")
            // Blank content hides both views; HTML goes to the single text view; anything else is
            // built as rows, and only one of the two views stays visible.
            when {
                planContent.isBlank() -> {
                    content.isVisible = false
                    contentRows.isVisible = false
                }
                StoreUi.looksLikeHtml(planContent) -> {
                    content.text = StoreUi.htmlOrPlain(planContent)
                    content.isVisible = true
                    contentRows.isVisible = false
                }
                else -> {
                    StoreUi.renderPlanRows(contentRows, planContent)
                    contentRows.isVisible = true
                    content.isVisible = false
                }
            }

            // —— 显示价（最低一档），按钮永远可点 ——
            val minPeriod = actives.minByOrNull { it.second }
            price.text = when {
                minPeriod == null -> ctx.getString(R.string.ipc_price_none)
                actives.size == 1 && minPeriod.first == "onetime_price" ->
                    ctx.getString(R.string.ipc_price_onetime, StoreUi.yuan(minPeriod.second))
                else -> ctx.getString(R.string.ipc_price_from, StoreUi.yuan(minPeriod.second))
            }

            // A new listener is attached on every bind, so a recycled row never keeps the previous
            // plan's handler.
            val click = PurchaseFragmentPlanClickListener(1, this, this@PlanAdapter)
            buy.setOnClickListener(click)
            itemView.setOnClickListener(click)
        }

        internal fun planClick(adapter: PlanAdapter, v: View?) {
            val pos = bindingAdapterPosition
            // The position is read at click time, and it is NO_POSITION while the row is detached
            // or an update is pending, in which case the click is ignored.
            if (pos != RecyclerView.NO_POSITION) adapter.onAction(adapter.items[pos])
        }
    }
}
