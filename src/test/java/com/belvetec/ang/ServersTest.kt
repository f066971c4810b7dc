/*
 * Robolectric tests for subscriptions, share links, clipboard import and the servers tab, run
 * through the UI with `Host` and checked against what `MmkvManager` stores. The top-level helpers
 * build links, store servers and subscriptions, and wait on toasts and on-screen texts.
 * `updateSubscriptions` and `updateKeepsSelection` fetch from a `LocalServer`, and each stops it
 * in `finally` so its port does not stay bound.
 */
package com.belvetec.ang

import android.content.ClipData
import android.content.ClipboardManager
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager as A
import com.belvetec.ang.handler.MmkvManager as M
import com.belvetec.stub.LocalServer
import java.util.Base64
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Builds a VLESS link to 10.0.0.n with remark "S" plus n. Other tests pass ports outside the valid
 * range, as in vl(2, 70000).
 */
internal fun vl(n: Int, port: Int = 443, id: String = "u") = "vless://$id@10.0.0.$n:$port?encryption=none&security=none&type=tcp#S$n"
/**
 * Parses the link into subscription `sub` and stores it, returning the server's guid. The `!!`
 * fails the test when the link does not parse.
 */
internal fun add(link: String, sub: String = "") = M.encodeServerConfig("", A.parseShareLink(link, sub)!!)
/**
 * Stores a new subscription and returns its guid, which is used as the subscription id.
 */
internal fun sub(name: String, url: String = "") = M.encodeSubscription("", SubscriptionItem(name, url))
/**
 * Resets the toast record after a match, so a later check cannot pass on this same toast.
 */
internal fun Host.says(t: String) = assertTrue(t, until { ShadowToast.getTextOfLatestToast() == t }).also { ShadowToast.reset() }
/**
 * Returns the host so calls can chain. On failure the message lists the texts that were on screen.
 */
internal fun Host.has(t: String) = apply { assertTrue("$t in ${texts()}", until { t in texts() }) }

/** Subscriptions, import, share links, the servers tab. */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    /**
     * Uses the standard Base64 alphabet with padding, as subscription bodies are encoded here.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    @Test fun subscriptionsScreen() {
        val h = Host().start().tap("Открыть меню").tap("Подписки").tap("Добавить").has("Укажите адрес http:// или https://")
        h.type("Название", "Sub").type("Адрес подписки", "http://127.0.0.1:9/s").tap("Добавить")
        h.tap("Sub").type("Название", "Sub2").tap("Сохранить").has("Sub2")
        // Index 1 is the added subscription, so another entry sits ahead of it in the list.
        assertEquals("Sub2", M.decodeSubscriptions()[1].subscription.remarks)
        h.tap("Удалить")
        // After the delete, only that other entry is left.
        assertEquals(1, M.decodeSubscriptions().size)
    }

    @Test fun updateSubscriptions() {
        val s = LocalServer()
        try {
            s.serve("/s", b64(vl(1) + "\n" + vl(2)), mapOf("Subscription-Userinfo" to "upload=1048576; download=1048576; total=10737418240"))
            sub("Local", s.url("/s"))
            // Nothing listens on port 1, so this subscription's update is the one error. Its
            // existing server must survive it.
            val old = add(vl(9), sub("Dead", "http://127.0.0.1:1/s"))
            val h = Host().start().tap("Ещё").tap("Обновить подписки")
            h.says("Получено серверов: 2, ошибок: 1")
            h.tap("Серверы").has("Dead (1)")
            // Subscription order is: the first entry, "Local", then "Dead" at index 2.
            assertEquals(listOf(old), M.decodeServerList(M.decodeSubscriptions()[2].guid))
            h.tap("Local (2)").has("Local: Использовано 2 МБ из 10.0 ГБ")
            h.tap("Сайт").handedOut.last().run { assertEquals("android.intent.action.VIEW http://127.0.0.1", "$action $dataString") }
        } finally {
            s.stop()
        }
    }

    @Test fun importFromClipboard() {
        val h = Host().start().tap("Серверы").has("Серверов пока нет")
        // Puts `t` on the clipboard, then taps import and returns the host, so `says` can chain.
        fun paste(t: String) = h.app.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("", t)).let { h.tap("Добавить из буфера обмена") }
        paste("junk").says("В буфере обмена нет ссылок на серверы")
        paste(vl(1) + "\n" + vl(2)).says("Импортировано серверов: 2")
        h.has("S2")
        assertEquals(2, M.decodeServerList(M.DEFAULT_SUB).size)
    }

    @Test fun serversTab() {
        // S1 and S2 go to the default group and S3 to "Other", so the header counts 2.
        add(vl(1))
        val g = add(vl(2))
        M.encodeServerDelay(g, 42)
        add(vl(3), sub("Other"))
        val h = Host().start().tap("Серверы").has("Мои серверы (2)")
        assertTrue("42 мс" in h.texts())
        // The selected server is marked with "●", and its guid becomes the selection.
        h.tap("S2").has("● S2")
        assertEquals(g, M.getSelectServer())
        h.tap("Поиск").type("Поиск серверов", "10.0.0.1")
        assertTrue(h.until { "S2" !in h.texts() } && "S1" in h.texts())
        h.tap("Главная").has("S2")
    }

    @Test fun shareLinks() {
        val vm = b64("""{"v":"2","ps":"M","add":"h.io","port":"443","id":"u","aid":"0","scy":"auto","net":"ws","type":"none","host":"x","path":"/p","tls":"tls","sni":"s","fp":"chrome"}""")
        // Each link must come back unchanged after parse and share. The set covers VLESS with
        // REALITY, Trojan with a percent-encoded password and a bracketed IPv6 host, SS with
        // unpadded URL-safe userinfo, and VMess as Base64 JSON.
        listOf(
            "vless://u@h.io:443?encryption=none&flow=xtls-rprx-vision&security=reality&sni=s&fp=chrome&pbk=k&sid=ab&type=tcp#V%20one",
            "trojan://p%40w@[::1]:8443?security=tls&sni=s&type=grpc&serviceName=g#T",
            "ss://" + Base64.getUrlEncoder().withoutPadding().encodeToString("aes-128-gcm:pw".toByteArray()) + "@1.2.3.4:8388#S",
            "vmess://$vm",
        ).forEach { assertEquals(it, A.toShareLink(A.parseShareLink(it, "x")!!)) }
        // Only vl(1) and the all-Base64 SS link parse. The junk line, the VLESS link with an empty
        // id and the one with port 70000 are dropped.
        val body = listOf("junk", vl(1), "vless://@h:1", vl(2, 70000), "ss://" + b64("m:p@h:2")).joinToString("\n")
        assertEquals(listOf("10.0.0.1", "h"), A.parseBatch(body, "").map { it.server })
        // The same body encoded whole in Base64 gives the same two servers.
        assertEquals(2, A.parseBatch(b64(body), "").size)
    }

    @Test fun updateKeepsSelection() {
        val s = LocalServer()
        try {
            val id = sub("L", s.url("/s"))
            s.serve("/s", vl(1) + "\n" + vl(2))
            A.updateSubscription(id)
            // The destructuring needs at least two servers in the list.
            val (a, b) = M.decodeServerList(id)
            M.setSelectServer(a)
            s.serve("/s", vl(1) + "\n" + vl(3))
            // vl(1) comes back with its old guid, so the selection survives the update. vl(2)'s
            // entry is replaced by vl(3)'s.
            assertEquals(2, A.updateSubscription(id))
            assertEquals(a, M.getSelectServer())
            assertTrue(a in M.decodeServerList(id) && b !in M.decodeServerList(id))
        } finally {
            s.stop()
        }
    }
}
