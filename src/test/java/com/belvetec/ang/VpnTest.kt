/*
 * Robolectric tests for the VPN service's toggle and restart, the `ZoodGuard` watchdog that
 * switches servers, and `ZoodTraffic`'s counters. Servers are stored through `srv` and point at
 * local ports. Packets written with `ShadowVpnBuilder.send` reach the stub core, which counts them
 * as uplink. `st` reads the guard's stored state, and `off` turns the VPN off and waits until the
 * UI, the service and that state all agree.
 */
package com.belvetec.ang

import android.net.ConnectivityManager
import android.net.NetworkCapabilities as NC
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ZoodGuard
import com.belvetec.ang.handler.ZoodTraffic
import com.belvetec.ang.handler.ZoodTraffic.Snapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** The VPN service, its toggle and restart, ZoodGuard and ZoodTraffic. */
@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private fun st() = MmkvManager.decodeSettingsString(ZoodGuard.KEY_STATE)

    private fun Host.off() {
        tap("Отключить VPN")
        assertTrue(until { "ОТКЛЮЧЕНО" in texts() && service == null && st() == "off" })
    }

    @Test
    fun toggleAndRestart() = up().use { s ->
        val h = Host().start().tap("Включить VPN")
        // With no server selected, the toggle only shows a toast.
        assertEquals("Сначала выберите сервер", ShadowToast.getTextOfLatestToast())
        // A CUSTOM-type server fails to start. The state becomes "failed" and the service stays
        // down.
        MmkvManager.setSelectServer(srv("C", s.localPort, t = EConfigType.CUSTOM))
        h.tap("Включить VPN")
        assertTrue(h.until { st() == "failed" && h.service == null })
        MmkvManager.setSelectServer(srv("A", s.localPort))
        // Counts added before a start must be cleared by it, giving an empty `Snapshot`.
        ZoodTraffic.add(7, 7, 1.0)
        h.tap("Включить VPN")
        assertTrue(h.until { "В ТУННЕЛЕ" in h.texts() && st() == "ok" && ZoodTraffic.read() == Snapshot() })
        // The five bytes of "hello" are counted as uplink and shown as "↑ 5 Б".
        ShadowVpnBuilder.send("hello".toByteArray())
        assertTrue(h.until { "↑ 5 Б · 0 Б/с" in h.texts() })
        // Tapping the status runs a delay measurement and shows its result.
        h.tap("Подключено")
        assertTrue(h.until { h.texts().any { it.startsWith("Задержка: ") } })
        val n = ShadowVpnBuilder.addresses.size
        h.tap("Ещё").tap("Перезапустить сервис")
        // A restart within 3 s is not announced as a disconnect.
        assertFalse(h.until(4_000) { st() != "ok" })
        // The restart built the tun again: exactly one more address was given to the builder.
        assertTrue(CoreServiceManager.isRunning() && ShadowVpnBuilder.addresses.size == n + 1)
        h.off()
    }

    @Test
    fun watchdogRotates() = up().use { s ->
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // All networks are made Wi-Fi and validated, so the watchdog sees a working network and
        // blames the server.
        val nc = ShadowNetworkCapabilities.newInstance()
        shadowOf(nc).addTransportType(NC.TRANSPORT_WIFI)
        shadowOf(nc).addCapability(NC.NET_CAPABILITY_VALIDATED)
        cm.allNetworks.forEach { shadowOf(cm).setNetworkCapabilities(it, nc) }
        // B sits outside subscription S. C is CUSTOM and D has a dead port, which leaves E as the
        // only usable pick in S besides A.
        val sub = MmkvManager.encodeSubscription("", SubscriptionItem("S"))
        srv("B", s.localPort)
        val a = up()
        MmkvManager.setSelectServer(srv("A", a.localPort, sub))
        srv("C", s.localPort, sub, EConfigType.CUSTOM)
        srv("D", deadPort(), sub)
        val e = srv("E", s.localPort, sub)
        val h = Host().start().tap("Включить VPN")
        assertTrue(h.until { CoreServiceManager.isRunning() })
        // Closing A's listener makes the selected server fail its measurements.
        a.close()
        val t = System.currentTimeMillis()
        // Same subscription first, complex and dead skipped; only the second failed measure acts.
        assertTrue(h.until(60_000) { MmkvManager.decodeSettingsString(ZoodGuard.KEY_TEXT) == "Переключаюсь на «E»…" })
        // The switch comes after more than 30 s, which the test takes as the second failed
        // measure.
        assertTrue(System.currentTimeMillis() - t > 30_000)
        assertTrue(st() == "switching" && MmkvManager.getSelectServer() == e)
        assertTrue(CoreServiceManager.zoodMeasure() > 0)
        h.off()
    }

    @Test
    fun trafficRules() {
        val t = ZoodTraffic
        t.reset()
        t.add(1000, 10, 1.5)
        // Rates are bytes divided by seconds, truncated: 1000 / 1.5 gives 666, and 10 / 1.5 gives
        // 6.
        assertEquals(Snapshot(1000, 10, 666, 6), t.read())
        t.add(100, 0, 0.0)
        // With 0.0 seconds the added bytes become the rate, 100 here, while the totals grow to
        // 1100 and 10.
        assertEquals(Snapshot(1100, 10, 100, 0), t.read())
        t.reset()
        assertEquals(Snapshot(), t.read())
        // A value with three fields reads as an empty `Snapshot`.
        MmkvManager.encodeSettings("zood_traffic", "1|2|3")
        assertEquals(Snapshot(), t.read())
        // With four fields, an unparsable one reads as 0 and the rest are kept.
        MmkvManager.encodeSettings("zood_traffic", "x|2|3|4")
        assertEquals(Snapshot(0, 2, 3, 4), t.read())
    }
}
