/*
 * Helper creates the four tables on first open, at schema version 1. The helper is AppScoped, so
 * each Application gets its own connection to the file. Every DAO reads through query and all,
 * mapping columns by name into entities, and writes ContentValues keyed by the same column names,
 * so a schema change must update the table, the row mapper and values together.
 */
package io.nekohasekai.sagernet.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.nekohasekai.sagernet.aidl.TrafficData

/** The profiles, groups, rules and traffic counts, in one SQLite file. */
object SagerDatabase {

    /**
     * File name and schema version 1; onCreate runs only when the file does not exist yet.
     */
    internal class Helper(context: Context) : SQLiteOpenHelper(context, "sager_net.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // order is quoted with backticks because ORDER is an SQL keyword.
            db.execSQL(
                "CREATE TABLE proxy_groups (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, " +
                    "type INTEGER NOT NULL, `order` INTEGER NOT NULL, ungrouped INTEGER NOT NULL, subscription TEXT)"
            )
            db.execSQL(
                "CREATE TABLE proxy_entities (id INTEGER PRIMARY KEY AUTOINCREMENT, groupId INTEGER NOT NULL, " +
                    "userOrder INTEGER NOT NULL, type TEXT NOT NULL, name TEXT NOT NULL, serverAddress TEXT NOT NULL, " +
                    "serverPort INTEGER NOT NULL, config TEXT NOT NULL, status INTEGER NOT NULL, " +
                    "ping INTEGER NOT NULL, error TEXT)"
            )
            db.execSQL(
                "CREATE TABLE rules (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, " +
                    "domains TEXT NOT NULL, ip TEXT NOT NULL, outbound INTEGER NOT NULL, enabled INTEGER NOT NULL)"
            )
            // Keyed by profileId with no AUTOINCREMENT, so there is at most one row per profile.
            db.execSQL("CREATE TABLE stats (profileId INTEGER PRIMARY KEY, tx INTEGER NOT NULL, rx INTEGER NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    /**
     * A new Application gets a new Helper.
     */
    private val helper = AppScoped { Helper(it) }

    /**
     * SQLiteOpenHelper returns the same open database on each access until close is called.
     */
    internal val db: SQLiteDatabase get() = helper.get().writableDatabase

    /** Closes the file; the next call opens it again. */
    internal fun close() = helper.get().close()

    /**
     * Reads every row in cursor order, and use closes the cursor even if read throws.
     */
    private fun <T> Cursor.all(read: Cursor.() -> T) = use {
        val list = ArrayList<T>()
        while (it.moveToNext()) list.add(it.read())
        list
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is missing.
     */
    private fun Cursor.long(column: String) = getLong(getColumnIndexOrThrow(column))
    private fun Cursor.int(column: String) = getInt(getColumnIndexOrThrow(column))
    /**
     * Returns null for a SQL NULL.
     */
    private fun Cursor.text(column: String): String? = getString(getColumnIndexOrThrow(column))

    /**
     * Every argument is bound as a string. For example, id 5 becomes "5", and SQLite's integer
     * column affinity still matches it against the INTEGER column.
     */
    private fun query(sql: String, vararg args: Any) =
        db.rawQuery(sql, args.map { it.toString() }.toTypedArray())

    object groupDao {

        // Arguments follow the ProxyGroup constructor order.
        private fun Cursor.group() = ProxyGroup(
            long("id"), text("name"), int("type"), int("order"), int("ungrouped") == 1,
            text("subscription")?.let { SubscriptionBean.fromJson(it) },
        )

        private fun values(group: ProxyGroup) = ContentValues().apply {
            put("name", group.name)
            put("type", group.type)
            // The key goes into the generated statement as the column name, so it carries the same
            // backticks as the schema.
            put("`order`", group.order)
            put("ungrouped", if (group.ungrouped) 1 else 0)
            put("subscription", group.subscription?.toJson())
        }

        // Ordered by id, so DataStore.currentGroup's fallback picks the oldest group.
        fun allGroups(): List<ProxyGroup> = query("SELECT * FROM proxy_groups ORDER BY id").all { group() }

        fun getById(id: Long): ProxyGroup? =
            query("SELECT * FROM proxy_groups WHERE id = ?", id).all { group() }.firstOrNull()

        /** Returns the new group's id. */
        fun createGroup(group: ProxyGroup): Long = db.insertOrThrow("proxy_groups", null, values(group))

        // Matches by id, so a group that was never stored (id 0) updates no row.
        fun updateGroup(group: ProxyGroup) {
            db.update("proxy_groups", values(group), "id = ?", arrayOf(group.id.toString()))
        }

    }

    object proxyDao {

        /**
         * The !! reads are safe only for columns declared NOT NULL; error is nullable and is read
         * as is.
         */
        private fun Cursor.proxy() = ProxyEntity(
            long("id"), long("groupId"), long("userOrder"), text("type")!!, text("name")!!,
            text("serverAddress")!!, int("serverPort"), text("config")!!, int("status"), int("ping"), text("error"),
        )

        private fun values(proxy: ProxyEntity) = ContentValues().apply {
            put("groupId", proxy.groupId)
            put("userOrder", proxy.userOrder)
            put("type", proxy.type)
            put("name", proxy.name)
            put("serverAddress", proxy.serverAddress)
            put("serverPort", proxy.serverPort)
            put("config", proxy.config)
            put("status", proxy.status)
            put("ping", proxy.ping)
            put("error", proxy.error)
        }

        fun getById(id: Long): ProxyEntity? =
            query("SELECT * FROM proxy_entities WHERE id = ?", id).all { proxy() }.firstOrNull()

        /**
         * Rows with equal userOrder keep their insertion order through the id tie-break.
         */
        fun getByGroup(groupId: Long): List<ProxyEntity> =
            query("SELECT * FROM proxy_entities WHERE groupId = ? ORDER BY userOrder, id", groupId).all { proxy() }

        /**
         * COUNT(*) always yields exactly one row, so first() holds; an empty group gives 0.
         */
        fun countByGroup(groupId: Long): Long =
            query("SELECT COUNT(*) FROM proxy_entities WHERE groupId = ?", groupId).all { getLong(0) }.first()

        /** Returns the new profile's id. */
        fun addProxy(proxy: ProxyEntity): Long = db.insertOrThrow("proxy_entities", null, values(proxy))

        fun updateProxy(proxy: ProxyEntity) {
            db.update("proxy_entities", values(proxy), "id = ?", arrayOf(proxy.id.toString()))
        }

        fun deleteByGroup(groupId: Long) {
            db.delete("proxy_entities", "groupId = ?", arrayOf(groupId.toString()))
        }

        fun deleteById(id: Long) {
            db.delete("proxy_entities", "id = ?", arrayOf(id.toString()))
        }
    }

    object rulesDao {

        /**
         * enabled is stored as 1 or 0, and only 1 reads as true.
         */
        private fun Cursor.rule() = RuleEntity(
            long("id"), text("name")!!, text("domains")!!, text("ip")!!, long("outbound"), int("enabled") == 1,
        )

        private fun values(rule: RuleEntity) = ContentValues().apply {
            put("name", rule.name)
            put("domains", rule.domains)
            put("ip", rule.ip)
            put("outbound", rule.outbound)
            put("enabled", if (rule.enabled) 1 else 0)
        }

        /**
         * Ordered by id, which is creation order.
         */
        fun allRules(): List<RuleEntity> = query("SELECT * FROM rules ORDER BY id").all { rule() }

        /** Returns the new rule's id. */
        fun createRule(rule: RuleEntity): Long = db.insertOrThrow("rules", null, values(rule))

        /**
         * Matches by id; an id that is not stored updates nothing.
         */
        fun updateRule(rule: RuleEntity) {
            db.update("rules", values(rule), "id = ?", arrayOf(rule.id.toString()))
        }
    }

    object statsDao {

        /**
         * Null when the profile has no stats row.
         */
        fun getTrafficByProfile(profileId: Long): TrafficData? =
            query("SELECT * FROM stats WHERE profileId = ?", profileId)
                .all { TrafficData(long("profileId"), long("tx"), long("rx")) }.firstOrNull()
    }
}
