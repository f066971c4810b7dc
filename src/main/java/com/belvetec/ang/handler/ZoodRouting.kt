package com.belvetec.ang.handler

import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.LogUtil
import java.io.File
import java.net.IDN
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Routing rules for this client: local networks go direct, the user's own list
 * and the periodically fetched blocked-in-Russia list go through the proxy.
 */
object ZoodRouting {

    data class Parsed(val domains: List<String>, val ips: List<String>)

    /** Targets always routed through the proxy, in addition to the downloaded list. */
    private val PINNED = listOf(
        "claude.ai", "claude.com", "anthropic.com", "claudeusercontent.com",
        "claudemcpcontent.com", "claude.site", "clau.de",
        "lostfilm.today",
        "google.com", "google.ru", "googleapis.com", "gstatic.com", "googleusercontent.com",
        "", "", "", "", "android.com", "gmail.com", "googlemail.com",
        "withgoogle.com", "", ""
    )

    // --- blocked-in-Russia list, periodically updated from several sources ---

    private const val RAW = "https://raw.githubusercontent.com/itdoginfo/allow-domains/main/"

    /** List sources, tried in order; the first that yields a large enough list wins.
     *  The URLs of one source are downloaded and concatenated. */
    internal val SOURCES: List<List<String>> = System.getProperty("zood.routing.sources")
        ?.split(';')?.map { it.split(',') } ?: listOf(
        // Primary list.
        listOf("https://vpn-one.example/rules/zood-blocked.txt"),
        // Mirror of the same file.
        listOf("https://vpn-two.example/rules/zood-blocked.txt"),
        // Fallback: union of the per service itdoginfo lists.
        listOf(
            "${RAW}Russia/inside-raw.lst",       // blocked-in-Russia domains
            "${RAW}Services/telegram.lst",       // Telegram
            "${RAW}Services/google_ai.lst",      // Google AI services
            "${RAW}Services/google_play.lst",    // Google Play
            "${RAW}Subnets/IPv4/telegram.lst",
            "${RAW}Subnets/IPv6/telegram.lst"
        )
    )

    private const val FILE = "zood-blocked.txt"

    private const val KEY_LIST_TIME = "zood_blocked_time"
    private const val KEY_MIGRATED = "zood_migrated_v3"

    private const val DAY_MS = 24 * 3600_000L
    private const val MIN_ENTRIES = 500
    private const val MAX_CHARS = 2_000_000

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val updating = AtomicBoolean(false)

    // --- entry parsing ---

    private val ipv4Regex = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})(/(\d{1,2}))?$""")
    private val ipv6Regex = Regex("""^[0-9a-f]{0,4}(:[0-9a-f]{0,4}){2,7}(/\d{1,3})?$""")
    private val hostRegex =
        Regex("""^([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\.)+([a-z]{2,63}|xn--[a-z0-9-]{1,59})$""")

    /** Normalizes a raw list line / user input into an IP, CIDR or ASCII host name,
     *  or null if it isn't a valid entry. */
    fun normalize(raw: String): String? {
        val s = raw.trim().lowercase()
        if (s.isEmpty() || s.startsWith("#")) return null
        ipv4Regex.matchEntire(s)?.let { m ->
            val octetsOk = (1..4).all { m.groupValues[it].toInt() <= 255 }
            val prefixOk = m.groupValues[6].isEmpty() || m.groupValues[6].toInt() <= 32
            return if (octetsOk && prefixOk) s else null
        }
        if (ipv6Regex.matches(s)) {
            val prefix = s.substringAfter('/', "")
            if (prefix.isNotEmpty() && prefix.toInt() > 128) return null
            return s
        }
        // probably a domain; strip URL/port/wildcard decoration, then convert it
        // to ASCII with IDNA
        var host = if (s.contains("://")) s.substringAfter("://") else s
        host = host.substringBefore('/').substringBefore('?').substringBefore('#')
            .substringAfterLast('@').substringBefore(':').removePrefix("*.").trim(*charArrayOf())
        if (host.startsWith("") && host.count { c -> c == '.' } >= 2) host = host.removePrefix("")
        host = try {
            IDN.toASCII(host, IDN.ALLOW_UNASSIGNED).lowercase()
        } catch (e: Exception) {
            return null
        }
        if (host.length !in 2..253 || !hostRegex.matches(host)) return null
        return host
    }

    /** Splits lines into domains and ips (CIDRs), dropping invalid ones. */
    fun parse(lines: Iterable<String>): Parsed {
        val domains = LinkedHashSet<String>()
        val ips = LinkedHashSet<String>()
        for (line in lines) {
            val entry = normalize(line) ?: continue
            if (entry.contains(':') || ipv4Regex.matches(entry)) ips += entry else domains += "domain:$entry"
        }
        return Parsed(domains.toList(), ips.toList())
    }

    // --- user list ("Свой список") ---

    private const val KEY_USER = "zood_user_sites"

    fun userEntries(): List<String> =
        MmkvManager.decodeSettingsString(KEY_USER).orEmpty()
            .split('\n').filter { it.isNotBlank() }

    /** Adds an entry, returning the normalized form, or null on invalid input. */
    fun addUserEntry(raw: String): String? {
        val entry = normalize(raw) ?: return null
        val list = userEntries()
        if (entry !in list) MmkvManager.encodeSettings(KEY_USER, (list + entry).joinToString("\n"))
        return entry
    }

    fun removeUserEntry(entry: String) {
        MmkvManager.encodeSettings(KEY_USER, userEntries().filter { it != entry }.joinToString("\n"))
    }

    // --- blocked list data ---

    internal fun listFile(): File = File(AngApplication.application.filesDir, FILE)

    // The cache key embeds the downloaded file's mtime and size, so replacing the
    // file invalidates the cache.
    @Volatile private var cache: Triple<String, Parsed, Boolean>? = null

    private fun blocked(): Pair<Parsed, Boolean> {
        val file = listFile()
        val key = if (file.exists()) "${file.lastModified()}:${file.length()}" else "bundled"
        cache?.let { if (it.first == key) return it.second to it.third }
        var fromUser = false
        val parsed = if (file.exists()) {
            try {
                parse(file.readLines()).takeIf { it.domains.size + it.ips.size >= MIN_ENTRIES }
                    ?.also { fromUser = true }
            } catch (e: Exception) {
                LogUtil.e("", "ZoodRouting: cannot read the downloaded list", e)
                null
            }
        } else null
        val result = parsed ?: try {
            parse(
                AngApplication.application.assets.open(FILE)
                    .bufferedReader().use { it.readLines() }
            )
        } catch (e: Exception) {
            LogUtil.e("", "ZoodRouting: cannot read the bundled list", e)
            Parsed(emptyList(), emptyList())
        }
        cache = Triple(key, result, fromUser)
        return result to fromUser
    }

    data class ListInfo(val entries: Int, val updatedAt: Long, val bundled: Boolean)

    fun listInfo(): ListInfo {
        val (parsed, fromUser) = blocked()
        return ListInfo(
            entries = parsed.domains.size + parsed.ips.size,
            updatedAt = MmkvManager.decodeSettingsLong(KEY_LIST_TIME, 0L),
            bundled = !fromUser
        )
    }

    /** Downloads fresh lists if stale (or forced), trying the sources in order, and
     *  replaces the list file. Calls onDone(true) when the list is fresh or an
     *  update was applied. */
    fun updateListsIfStale(force: Boolean = false, onDone: ((Boolean) -> Unit)? = null) {
        val age = System.currentTimeMillis() - MmkvManager.decodeSettingsLong(KEY_LIST_TIME, 0L)
        if (!force && listFile().exists() && age in 0..<DAY_MS) {
            onDone?.invoke(true)
            return
        }
        if (!updating.compareAndSet(false, true)) {
            onDone?.invoke(false)
            return
        }
        scope.launch {
            var applied = false
            try {
                for (urls in SOURCES) {
                    val text = try {
                        urls.joinToString("\n") { url ->
                            val body = HttpUtil.getUrlContentWithUserAgent(
                                UrlContentRequest(
                                    url = url,
                                    timeout = 10_000,
                                    userAgent = "SampleVPN-Android"
                                )
                            )
                            require(body.isNotBlank()) { "empty answer from $url" }
                            body
                        }
                    } catch (e: Exception) {
                        LogUtil.w("", "ZoodRouting: list source failed: ${urls.first()}: ${e.message}")
                        continue
                    }
                    if (text.length > MAX_CHARS) continue
                    val parsed = parse(text.lines())
                    if (parsed.domains.size + parsed.ips.size < MIN_ENTRIES) continue
                    val target = listFile()
                    val tmp = File(target.path + ".tmp")
                    tmp.writeText(text)
                    if (!tmp.renameTo(target)) {
                        target.writeText(text)
                        tmp.delete()
                    }
                    MmkvManager.encodeSettings(KEY_LIST_TIME, System.currentTimeMillis())
                    LogUtil.i("",
                        "ZoodRouting: list updated from ${urls.first()}, " +
                                "${parsed.domains.size} domains, ${parsed.ips.size} networks")
                    applied = true
                    break
                }
            } finally {
                updating.set(false)
                onDone?.invoke(applied)
            }
        }
    }

    // --- routing rules generation ---

    fun rulesets(): List<RulesetItem> {
        val out = mutableListOf<RulesetItem>()

        // local networks go direct
        out += RulesetItem(
            id = "zood-private",
            remarks = "Локальные сети",
            ip = listOf("geoip:private"),
            outboundTag = "direct",
            locked = true
        )

        val user = parse(userEntries())
        if (user.domains.isNotEmpty()) {
            out += RulesetItem(
                id = "zood-user-d",
                remarks = "Свой список",
                domain = user.domains,
                outboundTag = "proxy",
                locked = true
            )
        }
        if (user.ips.isNotEmpty()) {
            out += RulesetItem(
                id = "zood-user-ip",
                remarks = "Свой список (сети)",
                ip = user.ips,
                outboundTag = "proxy",
                locked = true
            )
        }

        // pinned entries plus the blocked list: one domain rule and one network rule
        val pinned = parse(PINNED)
        val blocked = blocked().first
        val allDomains = (pinned.domains + blocked.domains).distinct()
        val allIps = (pinned.ips + blocked.ips).distinct()
        out += RulesetItem(
            id = "zood-blocked-d",
            remarks = "Заблокированное в РФ",
            domain = allDomains,
            outboundTag = "proxy",
            locked = true
        )
        out += RulesetItem(
            id = "zood-blocked-ip",
            remarks = "Заблокированное в РФ (сети)",
            ip = allIps,
            outboundTag = "proxy",
            locked = true
        )
        return out
    }

    /** Writes a setting only when it differs from the wanted value. */
    private fun force(key: String, want: Boolean) {
        if (MmkvManager.decodeSettingsBool(key, !want) != want) {
            MmkvManager.encodeSettings(key, want)
        }
    }

    private fun force(key: String, want: String) {
        if (MmkvManager.decodeSettingsString(key) != want) {
            MmkvManager.encodeSettings(key, want)
        }
    }

    /** Restores the routing settings this client relies on. */
    fun enforcePolicy() {
        force("pref_mode", "")
        force("pref_sniffing_enabled", true)
        force("pref_route_only_enabled", true)
        force("pref_local_dns_enabled", true)
        force("pref_fake_dns_enabled", false)
        force("pref_per_app_proxy", false)
        force("pref_routing_domain_strategy", "")
    }

    // --- subscription naming / migration ---

    /** Canonical remarks for own subscriptions, matched against the host of the
     *  subscription url. */
    private val SUB_NAMES = listOf(
        "^(pol\\.vpn-one\\.example|.+\\.pol\\.vpn-one\\.example|203\\.0\\.113\\.10)$".toRegex() to "",
        "".toRegex() to "",
        "^(vpn-one\\.example|.+\\.vpn-one\\.example|vpn-one-dyn\\.example|203\\.0\\.113\\.20)$".toRegex() to "",
    )

    fun ownSubName(url: String?): String? {
        val host = try {
            url?.let { URI(it).host?.lowercase() }
        } catch (e: Exception) {
            null
        } ?: return null
        return SUB_NAMES.firstOrNull { (rx, _) -> rx.matches(host) }?.second
    }

    /** Gives every own subscription its canonical name, but only while the current
     *  remarks are still blank, "import sub", or the bare host of its url. */
    fun nameOwnSubscriptions() {
        try {
            MmkvManager.decodeSubscriptions().forEach { item ->
                val wanted = ownSubName(item.subscription.url) ?: return@forEach
                val cur = item.subscription.remarks
                // any other name is the user's
                if (cur.isNotBlank() && cur != "import sub" && cur != "") {
                    val host = try {
                        URI(item.subscription.url).host
                    } catch (e: Exception) {
                        null
                    }
                    if (cur != host) return@forEach
                }
                if (cur != wanted) {
                    item.subscription.remarks = wanted
                    MmkvManager.encodeSubscription(item.guid, item.subscription)
                }
            }
        } catch (e: Exception) {
            LogUtil.e("", "ZoodRouting: naming subscriptions failed", e)
        }
    }

    /** One-time pass renaming subscriptions still called "import sub" to the host
     *  of their url. */
    fun migrateOnce() {
        nameOwnSubscriptions() // runs on every start
        if (MmkvManager.decodeSettingsBool(KEY_MIGRATED, false)) return
        try {
            MmkvManager.decodeSubscriptions().forEach { item ->
                if (item.subscription.remarks != "import sub") return@forEach
                val host = try {
                    URI(item.subscription.url).host
                } catch (e: Exception) {
                    null
                } ?: return@forEach
                if (host.isNotBlank()) {
                    item.subscription.remarks = host
                    MmkvManager.encodeSubscription(item.guid, item.subscription)
                }
            }
        } catch (e: Exception) {
            LogUtil.e("", "ZoodRouting: migration failed", e)
        }
        MmkvManager.encodeSettings(KEY_MIGRATED, true)
    }
}
