/*
 * main serves a fake subscription provider, a domain list and an update from a local server. It
 * passes their URLs and the step string to the test through system properties, then runs Start
 * under JUnitCore and exits with 0 on success or 1 on failure. Start.run reads those properties
 * and drives Host one step at a time. After each step it prints the screen's texts and any toast
 * that step produced. It also saves PNG screenshots when native graphics are on, and at the end
 * prints the intents handed out and the clipboard.
 */
package com.belvetec.ang

import android.graphics.Bitmap
import android.graphics.Canvas
import com.belvetec.stub.LocalServer
import java.io.File
import java.util.Base64
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs the app under Robolectric as a phone would and acts the steps given as one
 * argument, separated by ';': `tap:TEXT`, `hold:TEXT`, `type:FIELD=TEXT`, `send:TEXT`, `back`,
 * `wait:MS`, `shot`. A local server stands in for the subscription provider (with usage headers),
 * the list sources and the update host (a build of 0.5.11).
 */
object Launcher {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = LocalServer(18931)
        // "Local alive" points at the local server's own port and "Local dead" at port 1.
        val links = listOf(
            "trojan://secret@127.0.0.1:${server.port}#Local%20alive",
            "trojan://secret@127.0.0.1:1#Local%20dead",
        )
        val usage = mapOf(
            "Subscription-Userinfo" to "upload=1048576; download=2097152; total=10737418240; expire=1893456000",
            "Profile-Web-Page-Url" to server.url("/account"),
        )
        // The subscription body is the two links joined by newlines and Base64-encoded, served
        // with the usage headers.
        server.serve("/sub", Base64.getEncoder().encodeToString(links.joinToString("\n").toByteArray()), usage)
        server.serve("/account", "Local provider")
        server.serveUpdate("0.5.11", 4001061)
        // A list of 600 lines: site1.example through site600.example.
        server.serve("/list", (1..600).joinToString("\n") { "site$it.example" })
        System.setProperty("zood.routing.sources", server.url("/list"))
        // The update host is the server's base URL, with no path.
        System.setProperty("zood.update.hosts", server.url(""))
        // With no argument the steps are "", which yields no steps at all.
        System.setProperty("zood.steps", args.firstOrNull().orEmpty())
        System.setProperty("zood.sub", server.url("/sub"))
        // Robolectric's native graphics library exists for x86_64 Linux only.
        if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE")
        // The properties are set before this call because Start reads them while it runs.
        val result = JUnitCore.runClasses(Start::class.java)
        result.failures.forEach { println(it.trace) }
        server.stop()
        // The exit code carries the test result to the caller.
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * 360×640 dp at xhdpi, which is 2 px per dp, gives a 720×1280 px window for screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun run() {
        val host = Host().start()
        println("Subscription URL of the local provider: ${System.getProperty("zood.sub")}")
        var shots = 0
        fun show(title: String) {
            println("=== $title\n" + host.texts().joinToString("\n") { "  $it" })
        }
        fun shot() {
            // Screenshots are skipped unless native graphics mode was turned on above.
            if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
            val view = host.top.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Files are numbered from screen-0 in the order they are taken.
            val file = File("target/start/screen-${shots++}.png").apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
        host.settle(1500)
        show("start")
        shot()
        // For example "tap:Серверы; wait:500; back" gives three steps. Blank pieces from extra ';'
        // are dropped.
        for (step in System.getProperty("zood.steps").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            // A step with no ':' such as "back" gets "". For "type:Адрес=h.io" the field is
            // "Адрес" and the text "h.io", split at the first '='.
            val arg = step.substringAfter(':', "")
            // The toast count is taken before the step, so only a toast that the step itself shows
            // is printed.
            val toasts = ShadowToast.shownToastCount()
            when (step.substringBefore(':')) {
                "tap" -> host.tap(arg)
                "hold" -> host.hold(arg)
                "type" -> host.type(arg.substringBefore('='), arg.substringAfter('='))
                "send" -> ShadowVpnBuilder.send(arg.toByteArray())
                "back" -> host.back()
                "wait" -> host.settle(arg.toLong())
                "shot" -> shot()
                else -> error("unknown step: $step")
            }
            // Each step gets a further 800 ms of settling before the screen is read.
            host.settle(800)
            show(step)
            if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        shot()
        println("=== intents handed to other apps")
        // Extras are printed as a key-to-value map, and an intent without extras prints nothing
        // there.
        host.handedOut.forEach { println("  $it ${it.dataString ?: ""} ${it.extras?.keySet()?.associateWith { k -> it.extras?.get(k) } ?: ""}") }
        println("=== clipboard\n  ${host.clipboard()}")
    }
}
