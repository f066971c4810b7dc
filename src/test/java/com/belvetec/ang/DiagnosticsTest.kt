/*
 * Robolectric tests drive the app through Host to cover three areas: the diagnostics tab's support
 * report and sound toggle, the drawer's screens with their setting switches and log copy, and the
 * root shell runner. Each UI test first seeds MMKV settings or LogUtil lines. It then checks that
 * they come back in the shared report, the clipboard or the stored settings.
 */
package com.belvetec.ang

import android.content.Intent
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ZoodGuard
import com.belvetec.ang.root.RootProcessRunner
import com.belvetec.ang.root.RootShell
import com.belvetec.ang.ui.AboutActivity
import com.belvetec.ang.ui.LogcatActivity
import com.belvetec.ang.ui.SettingsActivity
import com.belvetec.ang.ui.SubscriptionActivity
import com.belvetec.ang.ui.main.MainActivity
import com.belvetec.ang.util.LogUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Diagnostics tab, drawer screens, root shell. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private fun on(k: String, d: Boolean) = MmkvManager.decodeSettingsBool(k, d)

    @Test fun diagnosticsTab() {
        MmkvManager.encodeSettings(ZoodGuard.KEY_STATE, "nointernet")
        LogUtil.i("T", "line one"); LogUtil.w("T", "line two")
        val h = Host().start().tap("Диагностика")
        assertTrue(h.until { "Отчёт ещё не создавался" in h.texts() })
        h.tap("Звуки")
        // The report opens as a chooser. single() requires exactly one handed-out intent, and the
        // shared text sits in the intent wrapped under EXTRA_INTENT.
        assertFalse(ZoodGuard.soundsOn())
        h.tap("Отчёт для поддержки")
        val t = h.handedOut.single().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The trailing "\n" checks that each log line ends on its own line in the report.
        for (s in listOf("ZoodVPN 0.5.10", "Состояние: nointernet", "T: line one\n", "T: line two\n")) assertTrue(t, s in t)
        assertTrue(h.until { h.texts().any { it.startsWith("Последний отчёт: ") } })
    }

    @Test fun drawerScreens() {
        LogUtil.i("T", "first"); LogUtil.i("T", "last")
        val h = Host().start()
        // Taps the drawer button, then the item, and checks that the screen now on top is the
        // expected activity class.
        fun open(item: String, cls: Class<*>) = h.tap("Открыть меню").tap(item).also { assertEquals(cls, h.top.javaClass) }
        open("Подписки", SubscriptionActivity::class.java).back()
        assertEquals(MainActivity::class.java, h.top.javaClass)
        open("Настройки", SettingsActivity::class.java).tap("Звуки").tap("Подтверждать удаление").tap("Список в две колонки").back()
        assertFalse(on(ZoodGuard.KEY_SOUNDS, true) || on("pref_confirm_remove", true) || !on("pref_double_column", false))
        open("Журнал", LogcatActivity::class.java).tap("Копировать")
        val c = h.clipboard()!!
        // The index of "T: first" must be at least 0 and below that of "T: last". That means both
        // lines are present, with the older one first.
        assertTrue(c, c.indexOf("T: first") in 0 until c.indexOf("T: last"))
        h.back()
        open("О программе", AboutActivity::class.java)
        assertTrue(h.texts().containsAll(listOf("ZoodVPN", "Версия 0.5.10")))
        assertEquals(MainActivity::class.java, h.back().top.javaClass)
    }

    @Test fun rootShell() {
        val ctx = RuntimeEnvironment.getApplication()
        val ok = RootShell.runScript(ctx, "a.sh", "id -u; echo out")
        // "id -u" prints 0, so the script ran as root, and its stdout is captured line by line.
        assertEquals(RootShell.Result(0, "0\nout\n"), ok)
        assertTrue(ok.success)
        val bad = RootShell.runScript(ctx, "b.sh", "echo err >&2; exit 3")
        // stderr is captured into the same output, and the exit code 3 is kept and counts as
        // failure.
        assertEquals(RootShell.Result(3, "err\n"), bad)
        assertFalse(bad.success)
        val x = ctx.filesDir.resolve("x")
        // A 200 ms limit against a command that sleeps 1 s makes run() return code -1. The sleep
        // below outlasts the command, so a missing file shows it was stopped before touch ran.
        assertEquals(-1, RootProcessRunner.run(listOf("su", "-c", "sleep 1; touch $x"), 200).code)
        Thread.sleep(1500)
        assertFalse(x.exists())
    }
}
