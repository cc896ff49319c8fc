/*
 * Finds, creates, refreshes and empties the SUBSCRIPTION group named GROUP_NAME in SagerDatabase,
 * and answers small queries about it. Every method looks the group up again by type and name, so
 * the object keeps no state of its own. ensureGroup and ensureGroupAwait share the same
 * create-or-rewrite-link step. ensureGroup then hands off to GroupUpdater.startUpdate, while
 * ensureGroupAwait runs executeUpdate inside a beginSilent/endSilent pair and returns its result.
 * clearAccountScopedData stops the service first, then empties the database group and drops the
 * in-memory caches.
 */
package com.ixdato.client.panel

import com.ixdato.client.ui.IpcUiStore
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.group.GroupInterfaceAdapter
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * 订阅组（"BestSSR"）的统一创建/更新/查询入口。
 *
 * 方法分两派：
 *  - 面向用户/生命周期层：[ensureGroup]、[ensureGroupAwait]、[clearAccountScopedData]。
 *  - 面向查询：[currentGroupId]、[currentNodeCount]、[hasActivePlan]。
 */
object IpcSubscription {

  /** 订阅组名称，须为 "BestSSR" */
  const val GROUP_NAME = "BestSSR"

  /** logout 停服轮询间隔（毫秒）。 */
  private const val STOP_WAIT_STEP_MS = 100L

  /** logout 停服最长等待（毫秒）。 */
  private const val STOP_WAIT_TIMEOUT_MS = 2000L

  /**
   * 登出时清理账号相关数据：
   * 先停服并轮询等待 `DataStore.serviceState`（最长 2s），
   * 再清空 BestSSR 订阅组的节点、链接与 subscriptionUserinfo，
   * 最后清理 [IpcPluginState]/[IpcNodeTags]/[IpcPanelCache] 等缓存。
   */
  suspend fun clearAccountScopedData() {
    // 先停服。停服是异步的，故轮询等待，封顶 2s。
    if (DataStore.serviceState.canStop) {
      SagerNet.stopService()
      // waited adds up only the requested delays, so the loop runs at most 2000 / 100 = 20 times,
      // however long each delay really takes.
      var waited = 0L
      while (DataStore.serviceState.canStop && waited < STOP_WAIT_TIMEOUT_MS) {
        delay(STOP_WAIT_STEP_MS)
        waited += STOP_WAIT_STEP_MS
      }
      if (DataStore.serviceState.canStop) {
        // 超时仍未停：只记日志后继续。
        Logs.w("IPC_LOGOUT service still running after wait")
      }
    }

    // 对订阅组清空节点；若有订阅信息，则清空 link 与 subscriptionUserinfo 并持久化。
    val groups = SagerDatabase.groupDao.allGroups().filter {
      // Uses filter rather than firstOrNull, so every subscription group with this name is
      // cleared, not just the first.
      it.type == GroupType.SUBSCRIPTION && it.name == GROUP_NAME
    }
    for (group in groups) {
      // Only the nodes and subscription fields are wiped. The group row stays, so a later
      // ensureGroup finds it by name and rewrites its link when the new link differs.
      GroupManager.clearGroup(group.id)
      val subscription = group.subscription
      if (subscription != null) {
        subscription.link = ""
        subscription.subscriptionUserinfo = ""
        GroupManager.updateGroup(group)
      }
    }
    // These caches are cleared only after the database work, and they are cleared even when the
    // service did not stop in time.
    IpcPluginState.INSTANCE.clearAll()
    IpcNodeTags.INSTANCE.clearAll()
    IpcPanelCache.clearAll()
    // 节点数据已清，丢弃内存中的自动优选状态。
    IpcUiStore.INSTANCE.clearAutoBest()
    // 登出后重登须清"今日已处理"旗。
    DailySubSync.resetProcessFlag()
  }

  /**
   * BestSSR 分组 id；尚无则 null。
   */
  fun currentGroupId(): Long? =
    SagerDatabase.groupDao.allGroups()
      .firstOrNull { it.type == GroupType.SUBSCRIPTION && it.name == GROUP_NAME }
      ?.id

  /**
   * BestSSR 分组当前节点数；分组未建返回 0。
   */
  fun currentNodeCount(): Long {
    // Like currentGroupId, this uses the first matching group.
    val group = SagerDatabase.groupDao.allGroups()
      .firstOrNull { it.type == GroupType.SUBSCRIPTION && it.name == GROUP_NAME }
      ?: return 0L
    return SagerDatabase.proxyDao.countByGroup(group.id)
  }

  /**
   * 创建或更新 BestSSR 订阅组并异步拉取节点。
   *
   * 分组已存在 → 链接变更即重写链接 + 清 userinfo，再发起更新；不存在 → 创建分组
   * 并发起更新。
   */
  suspend fun ensureGroup(link: String) {
    // Only the first match is used here, while clearAccountScopedData clears every match.
    var group = SagerDatabase.groupDao.allGroups().firstOrNull {
      it.type == GroupType.SUBSCRIPTION && it.name == GROUP_NAME
    }
    if (group == null) {
      group = GroupManager.createGroup(ProxyGroup(
        name = GROUP_NAME, type = GroupType.SUBSCRIPTION,
      ).apply {
        subscription = SubscriptionBean().apply { this.link = link }
      })
      GroupUpdater.startUpdate(group!!, true)
    } else {
      // A group without a subscription gets a default bean attached in memory; it is persisted
      // only if the link then differs.
      val sub = group.subscription ?: SubscriptionBean().applyDefaultValues().apply { group!!.subscription = this }
      // link 变更即重写链接，清 userinfo 后 updateGroup 持久化。
      val linkChanged = sub.link != link
      // Example: the stored link is A. Calling with B sets the link to B, blanks the userinfo and
      // saves the group. Calling with A again writes nothing, but an update is still started.
      if (linkChanged) {
        sub.link = link
        sub.subscriptionUserinfo = ""
        GroupManager.updateGroup(group)
      }
      // The update is started whether or not the link changed, so each call triggers a fetch.
      GroupUpdater.startUpdate(group, true)
    }
  }

  /**
   * 创建或更新 BestSSR 分组并挂起等待拉取节点完成，返回更新结果。
   *
   * 拉取期间以 [GroupInterfaceAdapter.beginSilent]/[GroupInterfaceAdapter.endSilent]
   * 成对包裹，保持静默。
   */
  suspend fun ensureGroupAwait(link: String): Boolean {
    var group = SagerDatabase.groupDao.allGroups().firstOrNull {
      it.type == GroupType.SUBSCRIPTION && it.name == GROUP_NAME
    }
    if (group == null) {
      group = GroupManager.createGroup(ProxyGroup(
        name = GROUP_NAME, type = GroupType.SUBSCRIPTION,
      ).apply {
        subscription = SubscriptionBean().apply { this.link = link }
      })
    } else {
      val sub = group!!.subscription ?: SubscriptionBean().applyDefaultValues().apply { group!!.subscription = this }
      // 与 ensureGroup 相同：链接变更即重写 link + 清 userinfo。
      if (sub.link != link) {
        sub.link = link
        sub.subscriptionUserinfo = ""
        GroupManager.updateGroup(group)
      }
    }
    // The finally block ends the silent mode even if executeUpdate throws; the exception still
    // propagates to the caller.
    GroupInterfaceAdapter.beginSilent(group!!.id)
    val ok = try {
      // Unlike startUpdate, this call suspends until the fetch finishes, and its Boolean becomes
      // the return value.
      GroupUpdater.executeUpdate(group!!, false)
    } finally {
      GroupInterfaceAdapter.endSilent(group!!.id)
    }
    return ok
  }

  /**
   * 订阅是否含有效套餐：`plan` 字段存在且不为 null 即视为有效。
   */
  fun hasActivePlan(obj: JSONObject): Boolean = !obj.isNull("plan")
}
