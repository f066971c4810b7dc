package com.belvetec.ang.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvetec.ang.handler.ZoodGuard
import com.belvetec.ang.ui.compose.AppTheme
import com.belvetec.ang.ui.main.ZoodEvents
import com.belvetec.ang.ui.main.ZoodSwitchRow

class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The main screen re-reads its settings on the imported event.
        val changed = { ZoodEvents.notifyImported() }
        setContent {
            AppTheme {
                ZoodScreen("Настройки", onBack = { finish() }) {
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        ZoodSwitchRow("Звуки", ZoodGuard.KEY_SOUNDS, true, changed)
                        ZoodSwitchRow("Подтверждать удаление", "pref_confirm_remove", true, changed)
                        ZoodSwitchRow("Список в две колонки", "pref_double_column", false, changed)
                    }
                }
            }
        }
    }
}
