/*
 * Robolectric tests for self-update through `ZoodUpdate`, checked against `ZoodUpdate.status()`,
 * notifications and install sessions. A `LocalServer` on fixed port 18931 serves the manifest at
 * "/" and the APK. `serveApk` first waits for the check the app starts at launch, then serves a
 * real version 0.5.11 build. `end` stops the server and withdraws install permission after each
 * test, because the shadow package manager keeps the permission across tests.
 */
package com.belvetec.ang

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller.*
import android.os.Looper
import android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES as ALLOW
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ZoodUpdate as U
import com.belvetec.ang.receiver.ZoodInstallReceiver
import com.belvetec.ang.service.ZoodVpnService
import com.belvetec.stub.LocalServer
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Self-update: the card, the background update, the manifest and download rules, the callback. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The update manifest is served on this fixed port.
     */
    private val s = LocalServer(18931)

    // The shadow keeps the permission across tests.
    @After fun end() {
        s.stop()
        allow(false)
    }

    /** Waits for the start's own check, then serves a real APK of version 0.5.11. */
    private fun serveApk() {
        // `status` is empty until the launch check finishes. Waiting keeps that check from racing
        // with the served build.
        repeat(200) { if (U.status().isEmpty()) Thread.sleep(50) }
        s.serveUpdate("0.5.11", 4001061)
    }

    private fun allow(on: Boolean = true) = shadowOf(app.packageManager).setCanRequestPackageInstalls(on)

    @Test fun atStart() {
        MmkvManager.setSelectServer(srv("A", 1))
        // A restart flag plus a "from" version, as stored before an update, make `onCreate`
        // restart the VPN.
        MmkvManager.encodeSettings("zood_upd_restart", true)
        MmkvManager.encodeSettings("zood_upd_from", "0.5.9")
        app.onCreate()
        assertEquals(ZoodVpnService.ACTION_START, shadowOf(app).nextStartedService?.action)
        assertFalse(U.consumeRestart())
        assertEquals("", MmkvManager.decodeSettingsString("zood_upd_from"))
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test fun card() {
        serveApk()
        val h = Host().start().tap("Диагностика")
        assertTrue(h.until { "Доступна версия 0.5.11" in h.texts() })
        h.tap("Обновление приложения")
        // Without install permission, the first tap hands out the settings intent for allowing
        // installs.
        assertTrue(h.until { h.texts().any { it.startsWith("Разрешите ZoodVPN") } })
        assertEquals(ALLOW, h.handedOut.last().action)
        h.tap("Обновление приложения")
        assertTrue(h.until { "Подтвердите установку в окне системы" in h.texts() })
        // The second tap opens exactly one install session.
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test fun check() {
        serveApk()
        // Each argument corrupts one field of an otherwise valid manifest. sha is the digest's
        // length in hex digits, 64 being valid.
        fun c(app: String = "ZoodVPN-Android", file: String = "/u.apk", sha: Int = 64, code: Int = 4001061, force: Boolean = true): U.Info? {
            s.serve("/", """{"app":"$app","version":"0.5.11","code":$code,"file":"$file","sha256":"${"a".repeat(sha)}","size":9}""")
            return U.check(force)
        }
        assertNull(c(app = "X"))
        // The status names the host and the reason.
        assertEquals("Не удалось проверить обновления (127.0.0.1: not our manifest)", U.status())
        // A file path without a leading slash, a non-.apk file and a 63-digit digest each count as
        // a bad manifest.
        for (i in listOf({ c(file = "u.apk") }, { c(file = "/u.zip") }, { c(sha = 63) })) {
            assertNull(i())
            assertTrue(U.status().endsWith("bad manifest)"))
        }
        // Code 4001060 is not newer than the installed build, and the status names the installed
        // version 0.5.10.
        assertNull(c(code = 4001060))
        assertEquals("Установлена последняя версия 0.5.10", U.status())
        val i = c()!!
        // base is the origin the manifest came from.
        assertEquals("http://127.0.0.1:18931", i.base)
        // Without force, the earlier result is returned and the bad manifest now served is
        // ignored.
        assertEquals(i, c(app = "X", force = false))
        assertEquals("Доступна версия 0.5.11", U.status())
    }

    @Test fun download() {
        // "apk" repeated 100 times is 300 bytes, the default size in `d`.
        val b = "apk".repeat(100).toByteArray()
        s.serve("/u.apk", String(b))
        val sha = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
        fun d(size: Long = 300, h: String = sha, v: String = "0.5.11") =
            runCatching { U.download(app, U.Info(v, 4001061, "/u.apk", h, size, "http://127.0.0.1:1")) {} }
        // The declared 301 differs from the 300 bytes received, and the error names the host.
        assertEquals("127.0.0.1: size 300 != 301", d(301).exceptionOrNull()?.message)
        assertEquals("127.0.0.1: sha256 mismatch", d(h = "0".repeat(64)).exceptionOrNull()?.message)
        // A version name with path characters is refused, and this message carries no host.
        assertEquals("bad version name", d(v = "../x").exceptionOrNull()?.message)
        assertArrayEquals(b, d().getOrThrow().readBytes())
        s.serve("/u.apk", "other")
        // After the server's body changes, the result still holds the first download's bytes.
        assertArrayEquals(b, d().getOrThrow().readBytes())
    }

    @Test fun autoAndCallback() {
        serveApk()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Without permission, notification 7105 leads to the allow-installs screen.
        U.auto(app)
        assertEquals(ALLOW, shadowOf(nm.getNotification(7105).contentIntent).savedIntent.action)
        // The setting is emptied before the second call so that call acts again.
        MmkvManager.encodeSettings("zood_upd_auto", "")
        allow()
        U.auto(app)
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        // Robolectric's session reports no status: the receiver takes it for a failure.
        shadowOf(Looper.getMainLooper()).idle()
        // The empty message leaves the status ending in ": ".
        assertEquals("Обновление 0.5.11 не установилось: ", U.status())
        // Delivers an installer callback for 0.5.11, with a "confirm" intent and the message
        // "boom".
        fun r(st: Int, i: Boolean = false) = ZoodInstallReceiver().onReceive(
            app, Intent().putExtra(EXTRA_STATUS, st).putExtra("version", "0.5.11").putExtra("interactive", i)
                .putExtra(Intent.EXTRA_INTENT, Intent("confirm")).putExtra(EXTRA_STATUS_MESSAGE, "boom"),
        )
        // In interactive mode, the confirmation activity is started at once.
        r(STATUS_PENDING_USER_ACTION, true)
        assertEquals("confirm", shadowOf(app).nextStartedActivity.action)
        // In background mode, the confirmation goes into notification 7105 instead.
        r(STATUS_PENDING_USER_ACTION)
        assertEquals("confirm", shadowOf(nm.getNotification(7105).contentIntent).savedIntent.action)
        r(STATUS_FAILURE)
        assertEquals("Обновление 0.5.11 не установилось: boom", U.status())
    }
}
