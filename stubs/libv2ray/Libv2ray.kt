// Stands in for the native proxy core library; it does not proxy traffic.
package libv2ray

import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

fun interface CoreCallbackHandler {
    fun onEmitStatus(code: Long, msg: String)
}

object Libv2ray {
    fun initCoreEnv(envPath: String) = Unit

    /** Time in ms of a TCP connect (3 s timeout) to the config's proxy server; -1 when it fails. */
    fun measureOutboundDelay(config: String, url: String): Long = try {
        val (host, port) = proxyServer(JSONObject(config)) ?: return -1
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
        ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
    } catch (e: Exception) {
        -1
    }

    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)

    /** Address and port of the first proxy outbound. */
    internal fun proxyServer(config: JSONObject): Pair<String, Int>? {
        val outs = config.optJSONArray("outbounds") ?: return null
        for (i in 0 until outs.length()) {
            val o = outs.getJSONObject(i)
            if (o.optString("protocol") in setOf("freedom", "blackhole", "dns")) continue
            val s = o.optJSONObject("settings") ?: return null
            val server = (s.optJSONArray("vnext") ?: s.optJSONArray("servers"))?.optJSONObject(0)
            return server?.let { it.getString("address") to it.getInt("port") }
        }
        return null
    }
}

class CoreController(private val handler: CoreCallbackHandler) {
    @Volatile
    var isRunning = false
        private set
    private var config = ""

    /** Throws on invalid JSON or a config without a proxy outbound. */
    fun startLoop(config: String) {
        requireNotNull(Libv2ray.proxyServer(JSONObject(config))) { "no proxy outbound" }
        this.config = config
        isRunning = true
        handler.onEmitStatus(0, "core started")
    }

    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        handler.onEmitStatus(0, "core stopped")
    }

    /** Bytes counted since the last read: none, as nothing is proxied. */
    fun queryStats(tag: String, direction: String): Long = 0

    fun measureDelay(url: String): Long = if (isRunning) Libv2ray.measureOutboundDelay(config, url) else -1
}
