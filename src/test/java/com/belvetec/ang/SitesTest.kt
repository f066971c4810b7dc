/*
 * Robolectric tests for the sites tab and `ZoodRouting`. They cover the user's own entries, the
 * blocked list fetched from a `LocalServer` on port 18931, and how entries are normalized and
 * parsed. `idle` polls `R.updating` before a test serves a list, so the fetch the app starts at
 * launch does not race with it. `changeWhileRunning` checks that editing the list while the VPN
 * runs rebuilds the tun, which shows up as one more address given to `ShadowVpnBuilder`.
 */
package com.belvetec.ang

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ZoodRouting as R
import com.belvetec.stub.LocalServer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sites tab: own list, blocked list and its sources, the entry rules. */
@RunWith(RobolectricTestRunner::class)
class SitesTest {
    /**
     * Gives n distinct domains, "s1.com" through "sn.com", one per line.
     */
    private fun list(n: Int) = (1..n).joinToString("\n") { "s$it.com" }

    // The app's start fetches the list too.
    private fun idle() = repeat(200) { if (R.updating.get()) Thread.sleep(50) }

    @Test fun ownList() {
        val h = Host().start().tap("Сайты")
        val f = "example.com или"
        // The pasted URL is reduced to its host in punycode, without the scheme, port or path. A
        // CIDR range is accepted as an entry.
        h.type(f, "https://Пример.рф:8080/a").tap("Добавить").type(f, "10.0.0.0/8").tap("Добавить")
        // An octet of 256 is rejected, and the error text names the input.
        h.type(f, "1.2.3.256").tap("Добавить")
        assertTrue("Неверный адрес: 1.2.3.256" in h.texts())
        // The single delete removes the CIDR entry, leaving only the punycode domain.
        h.tap("Удалить")
        val idn = "xn--e1afmkfd.xn--p1ai"
        assertTrue(idn in h.texts() && "10.0.0.0/8" !in h.texts())
        assertEquals(listOf(idn), R.userEntries())
    }

    @Test fun changeWhileRunning() = up().use { s ->
        MmkvManager.setSelectServer(srv("A", s.localPort))
        val h = Host().start().tap("Включить VPN")
        assertTrue(h.until { h.service != null })
        // Each tun build records one more address, so the count before the edit is the baseline.
        val n = ShadowVpnBuilder.addresses.size
        h.tap("Сайты").type("example.com или", "ex.org").tap("Добавить")
        assertTrue(h.until { ShadowVpnBuilder.addresses.size == n + 1 })
        h.tap("Главная").tap("Отключить VPN")
        assertTrue(h.until { h.service == null })
    }

    @Test fun blockedList() {
        // The blocked-list source is served on this fixed port at /list.
        val s = LocalServer(18931)
        try {
            val h = Host().start()
            // Waits out the launch fetch first, so the list served next is the one that gets
            // fetched.
            idle()
            s.serve("/list", list(600))
            h.tap("Сайты")
            assertTrue("встроенный список" in h.texts())
            h.tap("Обновить сейчас")
            assertTrue(h.until { "Список обновлён" in h.texts() })
            // After the update, the tab shows the fetched list's count in place of the built-in
            // list.
            assertTrue("Записей: 600" in h.texts() && "встроенный список" !in h.texts())
        } finally {
            s.stop()
        }
    }

    @Test fun rules() {
        // An input mapped to null is rejected. The accepted cases show whitespace trimmed, IPv6
        // lowercased, prefixes above 32 or 128 refused, and a URL, port or "*." prefix stripped
        // down to its host.
        mapOf(
            "10.0.0.1" to "10.0.0.1", " 10.0.0.0/8 " to "10.0.0.0/8", "1.2.3.256" to null,
            "1.2.3.4/33" to null, "2001:DB8::1" to "2001:db8::1", "fe80::/10" to "fe80::/10",
            "::/129" to null, "https://u@Www.Ex.com:8443/p?q" to "www.ex.com", "ex.org:80" to "ex.org",
            "*.ex.org" to "ex.org", "Пример.рф" to "xn--e1afmkfd.xn--p1ai", "# ex.org" to null,
            "" to null, "bad_host.com" to null, "localhost" to null,
        ).forEach { (i, o) -> assertEquals(i, o, R.normalize(i)) }
        // A comment, a case-only duplicate and "no" are dropped. Domains get the "domain:" prefix,
        // while IPs and ranges stay as written.
        val p = R.parse(listOf("#c", "a.com", "A.com", "1.1.1.0/24", "::1", "no"))
        assertEquals(listOf("domain:a.com"), p.domains)
        assertEquals(listOf("1.1.1.0/24", "::1"), p.ips)
    }

    @Test fun limitsAndStaleness() {
        val s = LocalServer(18931)
        // Serves `body` when it is not null, otherwise leaves the last one. It then runs an update
        // and waits up to 20 s for its result, failing on a timeout through `!!`.
        fun upd(body: String?, force: Boolean = true): Boolean {
            body?.let { s.serve("/list", it) }
            val q = ArrayBlockingQueue<Boolean>(1)
            R.updateListsIfStale(force) { q.put(it) }
            return q.poll(20, SECONDS)!!
        }
        try {
            idle()
            // 499 entries are too few for the list to be accepted.
            assertFalse(upd(list(499)))
            // 600 valid entries still fail once the body carries 2 MB of padding.
            assertFalse(upd(list(600) + "\n#" + "x".repeat(2_000_000)))
            // Neither rejected body wrote a list file.
            assertFalse(R.listFile().exists())
            assertTrue(upd(list(600)))
            // Without force, the fresh list is not refetched: the result is true but the count
            // stays 600.
            assertTrue(upd(list(700), false))
            assertEquals(600, R.listInfo().entries)
            // A forced update then fetches the 700 entries still being served.
            assertTrue(upd(null))
            assertEquals(700, R.listInfo().entries)
        } finally {
            s.stop()
        }
    }
}
