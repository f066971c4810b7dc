package com.belvetec.ang

import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Stores a server with the given name, port, group and type, and returns what encodeServerConfig
 * returns, which the tests use as the server's key.
 */
internal fun srv(n: String, port: Int, sub: String = "", t: EConfigType = EConfigType.VLESS) =
    MmkvManager.encodeServerConfig("", ProfileItem(t, sub, n, "127.0.0.1", port, "u"))
internal fun up() = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
/**
 * The listener is closed right away, so the returned port has nothing listening on it.
 */
internal fun deadPort() = up().run { close(); localPort }

/** Testing servers, current server, sort, node count. */
@RunWith(RobolectricTestRunner::class)
class ServerTestsTest {
    private fun d(g: String) = MmkvManager.decodeServerDelay(g)

    @Test
    fun tcpThenRealTestAll() = up().use { s ->
        val a = srv("A", s.localPort)
        val x = srv("X", deadPort())
        val c = srv("C", s.localPort, t = EConfigType.CUSTOM)
        val h = Host().start().tap("Серверы").tap("Ещё").tap("Проверить все (TCP)")
        // TCP reaches the custom server's port; the core can't build its config.
        assertTrue(h.until { d(c) != null && h.texts().count { it.endsWith(" мс") } == 2 })
        // X's failed delay of -1 is shown as "ошибка".
        assertTrue(d(a)!! > 0 && d(c)!! > 0 && d(x) == -1L && "ошибка" in h.texts())
        h.tap("Ещё").tap("Проверить все (реальная задержка)")
        // After the real-delay pass, both X and C show "ошибка".
        assertTrue(h.until { d(c) == -1L && h.texts().count { it == "ошибка" } == 2 })
        assertTrue(d(a)!! > 0 && d(x) == -1L)
    }

    @Test
    fun currentServerTest() = up().use { s ->
        MmkvManager.setSelectServer(srv("A", s.localPort))
        // Tapping "Отключено" tests the current server, and the result is shown as "Задержка: N
        // мс".
        val h = Host().start().tap("Отключено")
        assertTrue(h.until { h.texts().any { it.matches(Regex("Задержка: \\d+ мс")) } })
        MmkvManager.setSelectServer(srv("X", deadPort()))
        // After switching to a server on a dead port, a retest shows "Нет ответа".
        h.tap("Задержка")
        assertTrue(h.until { "Нет ответа" in h.texts() })
    }

    private fun seed(): List<String> {
        // Four servers in the default group: U untested, F failed (-1), S at 50 ms and Q at 10 ms.
        // E at 5 ms sits in another group, S2.
        val g = listOf("U", "F", "S", "Q").map { srv(it, 1) }
        MmkvManager.encodeServerDelay(g[1], -1)
        MmkvManager.encodeServerDelay(g[2], 50)
        MmkvManager.encodeServerDelay(g[3], 10)
        val e = srv("E", 1, MmkvManager.encodeSubscription("", SubscriptionItem("S2")))
        MmkvManager.encodeServerDelay(e, 5)
        return g
    }

    @Test
    fun sortByResults() {
        val g = seed()
        val h = Host().start().tap("Серверы").tap("Ещё").tap("Сортировать по результатам")
        // Alive fastest first, then failed, then untested.
        val want = listOf("Q", "S", "F", "U")
        // The list keeps its first item in view, so the top rows may sit above it.
        assertTrue(h.until { h.texts().filter { it in want }.let { it.size > 2 && it == want.filter(it::contains) } })
        // The stored order of the default group is rewritten as well: Q, S, F, U. E stays out,
        // since it belongs to S2.
        assertEquals(listOf(g[3], g[2], g[1], g[0]), MmkvManager.decodeServerList(MmkvManager.DEFAULT_SUB))
    }

    @Test
    fun homeNodeCount() {
        seed()
        val h = Host().start()
        // Counted across both groups: alive 3 (S, Q, E), tested 4 (F as well), total 5 (U as
        // well).
        assertTrue(h.until { "Узлы: живых 3 · проверено 4 · всего 5" in h.texts() })
    }
}
