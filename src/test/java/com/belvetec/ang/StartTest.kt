/*
 * Robolectric smoke test: it presets the guard's stored state, starts the app and checks each
 * bottom tab and the drawer by the texts they show. The local `has` waits up to 3 s for each text
 * as a substring of some on-screen text.
 */
package com.belvetec.ang

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ZoodGuard
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app opens on its home tab, each bottom tab opens, the menu icon opens the drawer. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun startsOnHomeAndEachTabOpens() {
        // The guard's stored state and text are shown on the home tab as "Работает" and "Связь
        // есть".
        MmkvManager.encodeSettings(ZoodGuard.KEY_STATE, "ok")
        MmkvManager.encodeSettings(ZoodGuard.KEY_TEXT, "Связь есть")
        val h = Host().start()
        fun has(vararg s: String) = s.forEach { t -> assertTrue("$t: ${h.texts()}", h.until(3000) { h.texts().any { it.contains(t) } }) }
        has("ОТКЛЮЧЕНО", "ВКЛЮЧИТЬ", "Сервер не выбран", "Работает", "Связь есть", "живых 0 · проверено 0 · всего 0", "↑ 0 Б", "↓ 0 Б")
        h.tap("Серверы"); has("Серверов пока нет")
        h.tap("Сайты"); has("Свой список", "Заблокированные сайты")
        h.tap("Диагностика"); has("VPN выключен", "Отчёт для поддержки")
        h.tap("Главная"); has("ОТКЛЮЧЕНО", "Работает")
        // The drawer's close label is missing until the menu icon is tapped.
        assertTrue("Close navigation menu" !in h.texts())
        h.tap("Открыть меню"); has("Close navigation menu")
    }
}
