package com.belvetec.ang.handler

import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.ui.main.ZoodEvents
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.LogUtil
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64

/** The one share-link codec (vless, vmess, trojan, ss), clipboard import and subscription update. */
object AngConfigManager {
    fun parseShareLink(link: String, subId: String): ProfileItem? = try {
        val s = link.trim()
        when {
            s.startsWith("vmess://", true) -> parseVmess(s.substring(8))
            s.startsWith("ss://", true) -> parseSs(s.substring(5))
            s.startsWith("vless://", true) -> parseUri(EConfigType.VLESS, s.substring(8))
            s.startsWith("trojan://", true) -> parseUri(EConfigType.TROJAN, s.substring(9))
            else -> null
        }?.takeIf { it.server.isNotEmpty() && it.serverPort in 1..65535 && it.password.isNotEmpty() }
            ?.apply { subscriptionId = subId }
    } catch (e: Exception) {
        null
    }

    fun toShareLink(profile: ProfileItem): String = with(profile) {
        val hostPort = (if (server.contains(':')) "[$server]" else server) + ":" + serverPort
        val name = if (remarks.isEmpty()) "" else "#" + enc(remarks)
        when (configType) {
            EConfigType.VMESS -> {
                val json = linkedMapOf(
                    "v" to "2", "ps" to remarks, "add" to server, "port" to "$serverPort", "id" to password,
                    "aid" to "0", "scy" to method.ifEmpty { "auto" }, "net" to network, "type" to "none",
                    "host" to host, "path" to path, "tls" to security, "sni" to sni, "fp" to fingerprint,
                )
                "vmess://" + Base64.getEncoder().encodeToString(Gson().toJson(json).toByteArray())
            }
            EConfigType.SHADOWSOCKS -> "ss://" +
                Base64.getUrlEncoder().withoutPadding().encodeToString("$method:$password".toByteArray()) +
                "@$hostPort$name"
            EConfigType.VLESS, EConfigType.TROJAN -> {
                val query = listOf(
                    "encryption" to if (configType == EConfigType.VLESS) method.ifEmpty { "none" } else "",
                    "flow" to flow, "security" to security.ifEmpty { "none" }, "sni" to sni,
                    "fp" to fingerprint,
                    "pbk" to publicKey, "sid" to shortId, "type" to network, "host" to host,
                    (if (network == "grpc") "serviceName" else "path") to path,
                ).filter { it.second.isNotEmpty() }.joinToString("&") { "${it.first}=${enc(it.second)}" }
                configType.protocolScheme + enc(password) + "@$hostPort?$query$name"
            }
            EConfigType.CUSTOM -> ""
        }
    }

    fun parseBatch(text: String, subId: String): List<ProfileItem> {
        val body = text.trim()
        val plain = if (body.contains("://")) body else runCatching { b64(body) }.getOrDefault(body)
        return plain.lines().mapNotNull { parseShareLink(it, subId) }
    }

    fun importClipboard(text: String): Int {
        val items = parseBatch(text, MmkvManager.DEFAULT_SUB)
        if (items.isEmpty()) return 0
        items.forEach { MmkvManager.encodeServerConfig("", it) }
        ZoodEvents.notifyImported()
        return items.size
    }

    /** Servers imported (an unchanged link keeps its guid); 0 for a non-http(s) url; -1 on failure. */
    fun updateSubscription(subId: String): Int {
        val sub = MmkvManager.decodeSubscription(subId) ?: return -1
        val url = sub.url.trim()
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) return 0
        return try {
            val req = UrlContentRequest(url, userAgent = "ZoodVPN/0.5.10")
            val (body, headers) = HttpUtil.getWithHeaders(req)
            val items = parseBatch(body, subId)
            if (items.isEmpty()) throw IllegalStateException("no valid links")
            val old = MmkvManager.decodeServerList(subId)
                .associateBy { guid -> MmkvManager.decodeServerConfig(guid)?.let { toShareLink(it) } }
            val kept = items.map { MmkvManager.encodeServerConfig(old[toShareLink(it)] ?: "", it) }.distinct()
            (old.values - kept.toSet()).forEach { MmkvManager.removeServer(it) }
            MmkvManager.encodeServerList(subId, kept)
            sub.usageInfo = listOfNotNull(
                headers["subscription-userinfo"],
                headers["profile-web-page-url"]?.let { "webpage=$it" },
            ).joinToString("; ").ifEmpty { null }
            MmkvManager.encodeSubscription(subId, sub)
            kept.size
        } catch (e: Exception) {
            LogUtil.w("AngConfigManager", "update of ${sub.remarks} failed: ${e.message}")
            -1
        }
    }

    /** (servers imported, failed subscriptions). */
    fun updateAllSubscriptions(): Pair<Int, Int> {
        var imported = 0
        var failed = 0
        MmkvManager.decodeSubscriptions().forEach {
            val n = updateSubscription(it.guid)
            if (n < 0) failed++ else imported += n
        }
        ZoodRouting.nameOwnSubscriptions()
        ZoodEvents.notifyImported()
        return imported to failed
    }

    private fun parseVmess(body: String): ProfileItem {
        val o = JsonParser.parseString(b64(body.substringBefore('#'))).asJsonObject
        fun f(key: String) = o.get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        return ProfileItem(
            EConfigType.VMESS,
            remarks = f("ps"),
            server = f("add"),
            serverPort = f("port").toInt(),
            password = f("id"),
            method = f("scy").ifEmpty { "auto" },
            network = f("net").ifEmpty { "tcp" },
            host = f("host"),
            path = f("path"),
            security = f("tls").takeIf { it != "none" }.orEmpty(),
            sni = f("sni"),
            fingerprint = f("fp"),
        )
    }

    private fun parseSs(body: String): ProfileItem {
        val main = body.substringBefore('#').substringBefore('?').removeSuffix("/")
        val cred: String
        val hostPort: String
        if (main.contains('@')) {
            val user = dec(main.substringBeforeLast('@'))
            cred = if (user.contains(':')) user else b64(user)
            hostPort = main.substringAfterLast('@')
        } else {
            val full = b64(main)
            cred = full.substringBeforeLast('@')
            hostPort = full.substringAfterLast('@')
        }
        return ProfileItem(
            EConfigType.SHADOWSOCKS,
            remarks = dec(body.substringAfter('#', "")),
            method = cred.substringBefore(':'),
            password = cred.substringAfter(':', ""),
        ).withHostPort(hostPort)
    }

    private fun parseUri(type: EConfigType, body: String): ProfileItem {
        val main = body.substringBefore('#')
        val auth = main.substringBefore('?').removeSuffix("/")
        require(auth.contains('@'))
        val q = main.substringAfter('?', "").split('&').filter { it.contains('=') }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }
        return ProfileItem(
            type,
            remarks = dec(body.substringAfter('#', "")),
            password = dec(auth.substringBeforeLast('@')),
            method = if (type == EConfigType.VLESS) q["encryption"] ?: "none" else "",
            flow = q["flow"].orEmpty(),
            network = q["type"] ?: "tcp",
            host = q["host"].orEmpty(),
            path = q["path"] ?: q["serviceName"].orEmpty(),
            security = (q["security"] ?: if (type == EConfigType.TROJAN) "tls" else "")
                .takeIf { it != "none" }.orEmpty(),
            sni = q["sni"].orEmpty(),
            fingerprint = q["fp"].orEmpty(),
            publicKey = q["pbk"].orEmpty(),
            shortId = q["sid"].orEmpty(),
        ).withHostPort(auth.substringAfterLast('@'))
    }

    private fun ProfileItem.withHostPort(hostPort: String) = apply {
        server = hostPort.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
        serverPort = hostPort.substringAfterLast(':').toInt()
    }

    /** Standard or URL-safe base64, padding optional, whitespace ignored. */
    private fun b64(s: String): String {
        val t = s.filterNot { it.isWhitespace() }.trimEnd('=')
        val decoder = if (t.contains('-') || t.contains('_')) Base64.getUrlDecoder() else Base64.getDecoder()
        return String(decoder.decode(t), Charsets.UTF_8)
    }

    /** Percent-decoding that keeps '+'. */
    private fun dec(s: String): String = try {
        URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    } catch (e: Exception) {
        s
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
