package com.belvetec.ang.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.compose.AppTheme
import com.belvetec.ang.ui.main.ZoodEvents

/** The server editor for the intent extra "guid". */
class ServerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val guid = intent.getStringExtra("guid").orEmpty()
        val profile = MmkvManager.decodeServerConfig(guid)
        if (profile == null) {
            finish()
            return
        }
        setContent {
            AppTheme {
                ZoodScreen("Сервер", onBack = { finish() }) { Editor(guid, profile) }
            }
        }
    }

    @Composable
    private fun Editor(guid: String, p: ProfileItem) {
        val t = p.configType
        val values = remember {
            listOf(
                p.remarks, p.server, p.serverPort.toString(), p.password, p.method, p.flow, p.network,
                p.host, p.path, p.security, p.sni, p.fingerprint, p.publicKey, p.shortId,
            ).toMutableStateList()
        }
        var error by remember { mutableStateOf<String?>(null) }
        val transport = t == EConfigType.VMESS || t == EConfigType.VLESS || t == EConfigType.TROJAN
        // Label and shown-for-this-scheme of each value, in the order above.
        val fields = listOf(
            "Название" to true,
            "Адрес" to true,
            "Порт" to true,
            (if (t == EConfigType.VMESS || t == EConfigType.VLESS) "UUID" else "Пароль") to (t != EConfigType.CUSTOM),
            "Шифрование" to (t == EConfigType.SHADOWSOCKS || t == EConfigType.VMESS),
            "Flow" to (t == EConfigType.VLESS),
            "Транспорт (tcp, ws, grpc)" to transport,
            "Host" to transport,
            "Путь / serviceName" to transport,
            "Безопасность (tls, reality)" to transport,
            "SNI" to transport,
            "Отпечаток (fingerprint)" to transport,
            "Публичный ключ (reality)" to (t == EConfigType.VLESS),
            "Short ID (reality)" to (t == EConfigType.VLESS),
        )
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            fields.forEachIndexed { i, (label, shown) ->
                if (shown) {
                    OutlinedTextField(
                        values[i],
                        {
                            values[i] = it
                            error = null
                        },
                        Modifier.fillMaxWidth(),
                        label = { Text(label) },
                        singleLine = true,
                    )
                }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                modifier = Modifier.padding(vertical = 16.dp),
                onClick = {
                    val v = values.map { it.trim() }
                    val port = v[2].toIntOrNull()
                    when {
                        v[1].isEmpty() -> error = "Укажите адрес"
                        port == null || port !in 1..65535 -> error = "Порт должен быть от 1 до 65535"
                        else -> {
                            val edited = p.copy(
                                remarks = v[0], server = v[1], serverPort = port, password = v[3],
                                method = v[4], flow = v[5], network = v[6], host = v[7], path = v[8],
                                security = v[9], sni = v[10], fingerprint = v[11], publicKey = v[12],
                                shortId = v[13],
                            )
                            MmkvManager.encodeServerConfig(guid, edited)
                            ZoodEvents.notifyImported()
                            finish()
                        }
                    }
                },
            ) { Text("Сохранить") }
        }
    }
}
