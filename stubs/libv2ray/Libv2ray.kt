// Stands in for the native proxy core library: it does not proxy traffic. It reads what the
// phone's apps send into the tun and counts those bytes as the proxy outbound's uplink; nothing
// comes back, so the downlink stays 0.
package libv2ray

import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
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
    private var tunFd = -1
    private var tun: FileChannel? = null
    private val uplink = AtomicLong()

    /**
     * Throws on invalid JSON or a config without a proxy outbound. Reads the tun [tunFd] until
     * [stopLoop]; a restart of the loop without one keeps the last.
     */
    fun startLoop(config: String, tunFd: Int = this.tunFd) {
        requireNotNull(Libv2ray.proxyServer(JSONObject(config))) { "no proxy outbound" }
        this.config = config
        this.tunFd = tunFd
        // Linux opens a descriptor of this process by number under /proc/self/fd.
        val ch = FileInputStream("/proc/self/fd/$tunFd").channel.also { tun = it }
        thread(isDaemon = true, name = "core-tun") {
            val buf = ByteBuffer.allocate(65536)
            // A tun blocks until a packet comes; at the end of a file (the host's tun) it waits.
            runCatching { while (true) ch.read(buf.clear()).let { if (it > 0) uplink.addAndGet(it.toLong()) else Thread.sleep(50) } }
        }
        isRunning = true
        handler.onEmitStatus(0, "core started")
    }

    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        runCatching { tun?.close() }
        tun = null
        handler.onEmitStatus(0, "core stopped")
    }

    /** Bytes counted since the last read: the tun's bytes as "proxy" uplink; nothing else. */
    fun queryStats(tag: String, direction: String): Long =
        if (tag == "proxy" && direction == "uplink") uplink.getAndSet(0) else 0

    fun measureDelay(url: String): Long = if (isRunning) Libv2ray.measureOutboundDelay(config, url) else -1
}
