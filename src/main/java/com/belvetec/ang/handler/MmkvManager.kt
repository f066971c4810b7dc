package com.belvetec.ang.handler

import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.util.UUID

/** Settings, servers, subscriptions; "MAIN" keeps the orders, the selection and test results. */
object MmkvManager {
    const val DEFAULT_SUB = "__default_subscription__"

    private val gson = Gson()
    private val settings get() = MMKV.mmkvWithID("SETTING")
    private val main get() = MMKV.mmkvWithID("MAIN")
    private val servers get() = MMKV.mmkvWithID("SERVER_CONFIG")
    private val subs get() = MMKV.mmkvWithID("SUB")

    private fun newGuid() = UUID.randomUUID().toString().replace("-", "")

    private fun ids(key: String): List<String> =
        main.decodeString(key).orEmpty().split(',').filter { it.isNotEmpty() }

    fun encodeSettings(key: String, value: String?): Boolean = settings.encode(key, value)

    fun encodeSettings(key: String, value: Boolean): Boolean = settings.encode(key, value)

    fun encodeSettings(key: String, value: Long): Boolean = settings.encode(key, value)

    fun decodeSettingsString(key: String): String? = settings.decodeString(key)

    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean =
        settings.decodeBool(key, defaultValue)

    fun decodeSettingsLong(key: String, defaultValue: Long = 0L): Long =
        settings.decodeLong(key, defaultValue)

    fun decodeAllServerList(): List<String> = decodeSubscriptions().flatMap { decodeServerList(it.guid) }

    fun decodeServerList(subId: String): List<String> = ids("list_$subId")

    fun encodeServerList(subId: String, guids: List<String>) {
        main.encode("list_$subId", guids.joinToString(","))
    }

    fun decodeServerConfig(guid: String): ProfileItem? = servers.decodeString(guid)?.let {
        gson.fromJson(it, ProfileItem::class.java)
    }

    /** Saves [config] ("" [guid] = new, blank subscriptionId = [DEFAULT_SUB]); returns its guid. */
    @Synchronized
    fun encodeServerConfig(guid: String, config: ProfileItem): String {
        val id = guid.ifEmpty { newGuid() }
        if (config.subscriptionId.isEmpty()) config.subscriptionId = DEFAULT_SUB
        val old = decodeServerConfig(id)?.subscriptionId
        if (old != null && old != config.subscriptionId) encodeServerList(old, decodeServerList(old) - id)
        servers.encode(id, gson.toJson(config))
        val list = decodeServerList(config.subscriptionId)
        if (id !in list) encodeServerList(config.subscriptionId, list + id)
        return id
    }

    @Synchronized
    fun removeServer(guid: String) {
        val sub = decodeServerConfig(guid)?.subscriptionId
        if (sub != null) encodeServerList(sub, decodeServerList(sub) - guid)
        servers.removeValueForKey(guid)
        main.removeValueForKey("delay_$guid")
        if (getSelectServer() == guid) setSelectServer(null)
    }

    fun getSelectServer(): String? = main.decodeString("selected")

    fun setSelectServer(guid: String?) {
        if (guid == null) main.removeValueForKey("selected") else main.encode("selected", guid)
    }

    /** [DEFAULT_SUB] first (created when absent), then the others in creation order. */
    fun decodeSubscriptions(): List<SubscriptionCache> {
        if (decodeSubscription(DEFAULT_SUB) == null) {
            encodeSubscription(DEFAULT_SUB, SubscriptionItem("Мои серверы"))
        }
        return (listOf(DEFAULT_SUB) + ids("subs").filter { it != DEFAULT_SUB })
            .mapNotNull { id -> decodeSubscription(id)?.let { SubscriptionCache(id, it) } }
    }

    fun decodeSubscription(subId: String): SubscriptionItem? = subs.decodeString(subId)?.let {
        gson.fromJson(it, SubscriptionItem::class.java)
    }

    /** Saves [item] ("" [guid] = new); returns its guid. */
    @Synchronized
    fun encodeSubscription(guid: String, item: SubscriptionItem): String {
        val id = guid.ifEmpty { newGuid() }
        subs.encode(id, gson.toJson(item))
        val list = ids("subs")
        if (id !in list) main.encode("subs", (list + id).joinToString(","))
        return id
    }

    @Synchronized
    fun removeSubscription(subId: String) {
        decodeServerList(subId).forEach { removeServer(it) }
        main.removeValueForKey("list_$subId")
        subs.removeValueForKey(subId)
        main.encode("subs", (ids("subs") - subId).joinToString(","))
    }

    /** -1 = failed. */
    fun encodeServerDelay(guid: String, delayMs: Long) {
        main.encode("delay_$guid", delayMs)
    }

    fun decodeServerDelay(guid: String): Long? =
        main.decodeLong("delay_$guid", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }
}
