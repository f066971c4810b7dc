// Stands in for the maker's update host, the blocked-list sources and a subscription provider:
// a small HTTP server on 127.0.0.1 for the tests and the start.
package com.belvetec.stub

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONObject

/** Listens on [port] of 127.0.0.1 (0: any free port). */
class LocalServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        .apply { start() }
    val port: Int get() = server.address.port

    fun url(path: String): String = "http://127.0.0.1:$port$path"

    /**
     * Serves a build of version [name]/[code] made with Debian's aapt: GET "/" = its update
     * manifest, GET /u.apk = the APK.
     */
    fun serveUpdate(name: String, code: Int) {
        val d = Files.createTempDirectory("apk").toFile()
        val m = File(d, "AndroidManifest.xml")
        m.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.belvetec.ang" android:versionCode="$code" android:versionName="$name"/>""")
        val apk = File(d, "u.apk")
        ProcessBuilder("aapt", "package", "-M", "$m", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$apk")
            .inheritIO().start().waitFor()
        val bytes = apk.readBytes()
        d.deleteRecursively()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val manifest = JSONObject().put("app", "ZoodVPN-Android").put("version", name).put("code", code)
            .put("file", "/u.apk").put("sha256", sha).put("size", bytes.size)
        serve("/", manifest.toString(), mapOf("Content-Type" to "application/json"))
        serveBytes("/u.apk", bytes, mapOf("Content-Type" to "application/vnd.android.package-archive"))
    }

    fun serve(path: String, body: String, headers: Map<String, String> = emptyMap()) =
        serveBytes(path, body.toByteArray(), headers)

    private fun serveBytes(path: String, bytes: ByteArray, headers: Map<String, String>) {
        runCatching { server.removeContext(path) }
        server.createContext(path) { ex ->
            if (ex.requestURI.path != path) {
                ex.sendResponseHeaders(404, -1)
            } else {
                headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
                ex.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
            ex.close()
        }
    }

    fun stop() = server.stop(0)
}
