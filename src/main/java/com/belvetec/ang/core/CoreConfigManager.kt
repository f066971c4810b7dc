package com.belvetec.ang.core

import android.content.Context
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ZoodRouting
import org.json.JSONArray
import org.json.JSONObject

/** Builds the core's JSON config for a server. */
object CoreConfigManager {
    data class ConfigResult(val status: Boolean, val content: String = "", val guid: String? = null)

    fun getV2rayConfig4Speedtest(context: Context, guid: String): ConfigResult {
        val outbounds = outbounds(guid) ?: return ConfigResult(false, guid = guid)
        return ConfigResult(true, JSONObject().put("outbounds", outbounds).toString(), guid)
    }

    fun getV2rayConfig(context: Context, guid: String): ConfigResult {
        val outbounds = outbounds(guid) ?: return ConfigResult(false, guid = guid)
        val rules = JSONArray()
        for (r in ZoodRouting.rulesets()) {
            val rule = JSONObject().put("type", "field").put("outboundTag", r.outboundTag)
            when {
                !r.domain.isNullOrEmpty() -> rule.put("domain", JSONArray(r.domain))
                !r.ip.isNullOrEmpty() -> rule.put("ip", JSONArray(r.ip))
                else -> continue
            }
            rules.put(rule)
        }
        // Everything not listed goes direct.
        rules.put(JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "direct"))
        val sniffing = JSONObject().put("enabled", true).put("destOverride", JSONArray(listOf("http", "tls")))
            .put("routeOnly", true)
        val inbounds = JSONArray()
            .put(
                JSONObject().put("tag", "socks").put("protocol", "socks").put("listen", "127.0.0.1")
                    .put("port", 10808).put("settings", JSONObject().put("udp", true)).put("sniffing", sniffing),
            )
            .put(
                JSONObject().put("tag", "tun").put("protocol", "tun")
                    .put("settings", JSONObject().put("MTU", 1500)).put("sniffing", sniffing),
            )
        val config = JSONObject()
            .put("stats", JSONObject())
            .put("policy", JSONObject().put("system", JSONObject().put("statsOutboundUplink", true)
                .put("statsOutboundDownlink", true)))
            .put("inbounds", inbounds)
            .put("outbounds", outbounds)
            .put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", rules))
        return ConfigResult(true, config.toString(), guid)
    }

    /** "proxy" from the saved server, "direct", "block"; null when missing or complex. */
    private fun outbounds(guid: String): JSONArray? {
        val p = MmkvManager.decodeServerConfig(guid) ?: return null
        if (p.configType.isComplexType()) return null
        return JSONArray()
            .put(
                JSONObject().put("tag", "proxy").put("protocol", p.configType.name.lowercase())
                    .put("settings", settings(p)).put("streamSettings", stream(p)),
            )
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
            .put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
    }

    private fun settings(p: ProfileItem): JSONObject {
        val server = JSONObject().put("address", p.server).put("port", p.serverPort)
        val user = JSONObject().put("id", p.password)
        fun vnext(user: JSONObject) = JSONObject().put("vnext", JSONArray().put(server.put("users", JSONArray().put(user))))
        fun servers(s: JSONObject) = JSONObject().put("servers", JSONArray().put(s))
        return when (p.configType) {
            EConfigType.VLESS -> vnext(user.put("encryption", p.method.ifEmpty { "none" }).put("flow", p.flow))
            EConfigType.VMESS -> vnext(user.put("security", p.method.ifEmpty { "auto" }).put("alterId", 0))
            EConfigType.TROJAN -> servers(server.put("password", p.password))
            else -> servers(server.put("password", p.password).put("method", p.method))
        }
    }

    private fun stream(p: ProfileItem): JSONObject {
        val s = JSONObject().put("network", p.network.ifEmpty { "tcp" }).put("security", p.security.ifEmpty { "none" })
        when (p.network) {
            "ws" -> s.put(
                "wsSettings",
                JSONObject().put("path", p.path.ifEmpty { "/" })
                    .putOpt("headers", p.host.takeIf { it.isNotEmpty() }?.let { JSONObject().put("Host", it) }),
            )
            "grpc" -> s.put("grpcSettings", JSONObject().put("serviceName", p.path))
        }
        val sni = p.sni.ifEmpty { p.host.ifEmpty { p.server } }
        when (p.security) {
            "tls" -> s.put("tlsSettings", JSONObject().put("serverName", sni).put("fingerprint", p.fingerprint))
            "reality" -> s.put(
                "realitySettings",
                JSONObject().put("serverName", sni).put("fingerprint", p.fingerprint.ifEmpty { "chrome" })
                    .put("publicKey", p.publicKey).put("shortId", p.shortId),
            )
        }
        return s
    }
}
