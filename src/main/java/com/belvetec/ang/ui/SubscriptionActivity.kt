package com.belvetec.ang.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.compose.AppTheme
import com.belvetec.ang.ui.main.TDim
import com.belvetec.ang.ui.main.ZoodEvents
import java.net.URI

class SubscriptionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                ZoodScreen("Подписки", onBack = { finish() }) { SubscriptionList() }
            }
        }
    }
}

private fun userSubscriptions() =
    MmkvManager.decodeSubscriptions().filter { it.guid != MmkvManager.DEFAULT_SUB }

@Composable
private fun SubscriptionList() {
    var subs by remember { mutableStateOf(userSubscriptions()) }
    // "" while adding a new one, otherwise the guid being edited.
    var editGuid by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val changed: () -> Unit = {
        ZoodEvents.notifyImported()
        subs = userSubscriptions()
        editGuid = ""
        name = ""
        url = ""
        error = null
    }
    val save: () -> Unit = {
        val u = url.trim()
        if (!Regex("https?://\\S+", RegexOption.IGNORE_CASE).matches(u)) {
            error = "Укажите адрес http:// или https://"
        } else {
            val host = runCatching { URI(u).host }.getOrNull() ?: u
            val item = MmkvManager.decodeSubscription(editGuid) ?: SubscriptionItem()
            MmkvManager.encodeSubscription(editGuid, item.copy(remarks = name.trim().ifEmpty { host }, url = u))
            changed()
        }
    }
    Column(Modifier.padding(horizontal = 16.dp)) {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Название") }, singleLine = true)
        OutlinedTextField(
            url,
            {
                url = it
                error = null
            },
            Modifier.fillMaxWidth(),
            label = { Text("Адрес подписки") },
            singleLine = true,
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row {
            Button(onClick = save, modifier = Modifier.padding(vertical = 8.dp)) {
                Text(if (editGuid.isEmpty()) "Добавить" else "Сохранить")
            }
            if (editGuid.isNotEmpty()) {
                TextButton(onClick = changed, modifier = Modifier.padding(8.dp)) { Text("Отмена") }
            }
        }
    }
    LazyColumn {
        items(subs, key = { it.guid }) { sub ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        editGuid = sub.guid
                        name = sub.subscription.remarks
                        url = sub.subscription.url
                        error = null
                    }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(sub.subscription.remarks)
                    Text(sub.subscription.url, color = TDim, style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = {
                    MmkvManager.removeSubscription(sub.guid)
                    changed()
                }) { Text("Удалить") }
            }
        }
    }
}
