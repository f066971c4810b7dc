/*
 * Robolectric tests cover the per-server actions. These are editing with field validation, sharing
 * as a link, a QR code and the full config, and removing a server with and without confirmation
 * while the VPN runs. The tests also cover the bulk "Ещё" menu: exporting, removing duplicates,
 * removing failed servers and removing all of them. State is seeded and checked through
 * MmkvManager, and the screen is driven through Host.
 */
package com.belvetec.ang

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager as M
import com.belvetec.ang.ui.main.MainAction
import com.belvetec.ang.ui.main.MainViewModel
import com.belvetec.ang.ui.main.ZoodEvents
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Server actions and the bulk menu. */
@RunWith(RobolectricTestRunner::class)
class ServerActionsTest {
    @Test fun edit() {
        val g = add(vl(1))
        val h = Host().start().tap("Серверы").tap("Изменить")
        h.type("Адрес", " ").tap("Сохранить").has("Укажите адрес")
        // 70000 is above 65535, so the port is rejected even with a valid address.
        h.type("Адрес", "h.io").type("Порт", "70000").tap("Сохранить").has("Порт должен быть от 1 до 65535")
        h.type("Порт", "8443").type("Название", "New").tap("Сохранить").has("New")
        // After a successful save, the stored address and port are the edited ones.
        assertEquals("h.io:8443", M.decodeServerConfig(g)!!.run { "$server:$serverPort" })
    }

    @Test fun share() {
        val g = add(vl(1))
        val h = Host().start().tap("Серверы").tap("Поделиться").tap("Скопировать ссылку")
        assertTrue(h.until { h.clipboard() == vl(1) })
        // The provider returns the activity's existing MainViewModel, so its uiState is the one
        // the screen shows.
        val vm = ViewModelProvider(h.top as ComponentActivity)[MainViewModel::class.java]
        h.tap("Поделиться").tap("QR-код")
        fun qr() = vm.uiState.value.shareQRCodeBitmap
        assertTrue(h.until { qr() != null && "Закрыть" in h.texts() })
        val b = qr()!!
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        // The bitmap's pixels are decoded with ZXing and must give back exactly the shared link.
        assertEquals(vl(1), QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text)
        h.tap("Закрыть")
        // Closing the dialog clears the bitmap from the state.
        assertNull(qr())
        vm.onAction(MainAction.CopyFullConfig(g))
        // The full config is copied as JSON, so it starts with "{" and holds the server address.
        assertTrue(h.until { h.clipboard()!!.run { startsWith("{") && contains("10.0.0.1") } })
    }

    @Test fun removeOne() {
        val a = add(vl(1))
        M.setSelectServer(add(vl(2)))
        val h = Host().start().tap("Включить VPN")
        assertTrue(h.until { CoreServiceManager.isRunning() })
        // n is the number of addresses before removal. A larger count afterwards shows the VPN
        // interface was set up again once the selected server was gone.
        val n = ShadowVpnBuilder.addresses.size
        h.tap("Серверы").tap("Удалить").has("Удалить сервер «S2»?").tap("Удалить")
        assertTrue(h.until { "S2" !in h.texts() && ShadowVpnBuilder.addresses.size > n } && M.getSelectServer() == a)
        // With confirmation turned off, the next "Удалить" removes the last server at once.
        M.encodeSettings("pref_confirm_remove", false)
        ZoodEvents.notifyImported()
        h.settle().tap("Удалить").has("Серверов пока нет")
        // Removing the last server stops the core and leaves no server selected.
        assertTrue(h.until { !CoreServiceManager.isRunning() } && M.getSelectServer() == null)
    }

    @Test fun bulkMenu() {
        // Seven entries, where the second differs from the first only by its name. Export copies
        // these seven in order, and the server added under group "O" is not among them.
        val l = listOf(vl(1), vl(1).replace("S1", "D"), vl(1, 444), vl(1, id = "w"), "trojan://u@10.0.0.1:443?security=none&type=tcp#T", vl(5), vl(6))
        l.forEach { add(it) }
        // Indices 5 and 6 are the sixth and seventh servers added: one is marked failed (-1) and
        // one alive (50 ms).
        M.decodeServerList(M.DEFAULT_SUB).let { M.encodeServerDelay(it[5], -1); M.encodeServerDelay(it[6], 50) }
        add(vl(7), sub("O"))
        val h = Host().start().tap("Серверы").tap("Ещё").tap("Экспорт всех в буфер обмена")
        h.says("Скопировано ссылок: 7")
        assertEquals(l, h.clipboard()!!.lines())
        // Worked counts: 7 minus 1 duplicate leaves 6, minus 1 failed leaves 5, and "Удалить все"
        // removes those 5. Only the server in group "O" is left.
        fun del(item: String, ask: String, n: Int) = h.tap("Ещё").tap(item).has(ask).tap("Удалить").says("Удалено серверов: $n")
        del("Удалить дубликаты", "Удалить дубликаты серверов этой группы?", 1)
        assertTrue(h.until { "D" !in h.texts() })
        del("Удалить нерабочие", "Удалить серверы, не прошедшие проверку?", 1)
        del("Удалить все", "Удалить все серверы этой группы?", 5)
        assertEquals(1, M.decodeAllServerList().size)
    }
}
