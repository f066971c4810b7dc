package com.belvetec.ang.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.ui.compose.AppTheme
import com.belvetec.ang.util.LogUtil

class LogcatActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                val text = remember { LogUtil.recent().joinToString("\n") }
                val scroll = rememberScrollState()
                // Opens at the newest lines, which are last.
                LaunchedEffect(scroll.maxValue) { scroll.scrollTo(scroll.maxValue) }
                ZoodScreen("Журнал", onBack = { finish() }) {
                    Button(onClick = { copy(text) }, modifier = Modifier.padding(horizontal = 16.dp)) {
                        Text("Копировать")
                    }
                    Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(scroll).padding(16.dp)) {
                        Text(text, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                    }
                }
            }
        }
    }

    private fun copy(text: String) {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("log", text))
        Toast.makeText(this, "Скопировано", Toast.LENGTH_SHORT).show()
    }
}
