/*
 * Builds the bottom navigation bar and the contents of the home, sites and diagnostics tabs, plus
 * shared pieces: the setting switch row, the card and the empty-servers placeholder. Storage and
 * network reads run on Dispatchers.IO from LaunchedEffect or a remembered coroutine scope. Their
 * results live in remembered state, which is lost when a tab leaves the composition. The home tab
 * polls protection and traffic every second. The sites tab edits the user routing list through
 * ZoodRouting and asks a running VPN to apply it; the diagnostics tab sends tests and the report
 * through onAction.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ZoodGuard
import com.belvetec.ang.handler.ZoodRouting
import com.belvetec.ang.handler.ZoodTraffic
import com.belvetec.ang.handler.ZoodUpdate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Colours for tab text: TDim is used by TabDim and other secondary lines, TFg by headings and
 * values.
 */
internal val TDim = Color(0xFFA3A3A3)
internal val TFg = Color(0xFFF2F2F2)
private val TabCardColor = Color(0xFF141414)

/**
 * A label's index in this list is the tab number ZoodBottomBar takes as selectedTab, so reordering
 * the list changes which tab each index means.
 */
private val tabLabels = listOf("Главная", "Серверы", "Сайты", "Диагностика")

/**
 * Keys are the guard states returned by zoodHomeTabGuard. An unknown or empty key, such as the
 * initial "", shows the off label.
 */
private val guardLabels = mapOf(
    "ok" to "Работает",
    "switching" to "Переключение",
    "nointernet" to "Нет интернета",
    "failed" to "Ошибка",
)

@Composable
fun ZoodBottomBar(selectedTab: Int, onTabSelected: (Int) -> Unit) {
    NavigationBar {
        // The label goes in the icon slot, so each item shows only text.
        tabLabels.forEachIndexed { i, label ->
            NavigationBarItem(
                selected = selectedTab == i,
                onClick = { onTabSelected(i) },
                icon = { Text(label, fontSize = 12.sp) },
            )
        }
    }
}

@Composable
private fun TabHeading(text: String) {
    Text(text, color = TFg, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
}

@Composable
private fun TabDim(text: String) {
    Text(text, color = TDim, fontSize = 13.sp)
}

/**
 * Worked cases: 500 gives "500 Б", 1536 gives 1.5 in the first unit, and 3145728 gives 3.0 in the
 * second. i stops at 3, so anything larger stays in the last unit. Locale.US keeps the decimal
 * separator a dot.
 */
private fun sizeText(n: Long): String {
    if (n < 1024) return "$n Б"
    var v = n / 1024.0
    var i = 0
    while (v >= 1024 && i < 3) {
        v /= 1024
        i++
    }
    return String.format(Locale.US, "%.1f %sБ", v, "КМГТ"[i])
}

@Composable
fun ZoodHomeTab(
    isRunning: Boolean,
    isTesting: Boolean,
    groups: List<GroupMapItem>,
    modifier: Modifier = Modifier,
) {
    // The first value is the state key for guardLabels and the second an optional detail line;
    // both start empty.
    var guard by remember { mutableStateOf("" to "") }
    var nodes by remember { mutableStateOf(NodeCount()) }
    var traffic by remember { mutableStateOf(ZoodTraffic.Snapshot()) }
    // Test results change the counts, so they are read again when a test run ends.
    LaunchedEffect(groups, isTesting) {
        nodes = withContext(Dispatchers.IO) { zoodHomeTabNodeCount(groups) }
    }
    // Restarts when isRunning changes and stops when the tab leaves the composition. Guard and
    // traffic are read one after the other each second.
    LaunchedEffect(isRunning) {
        while (true) {
            guard = withContext(Dispatchers.IO) { zoodHomeTabGuard() }
            traffic = withContext(Dispatchers.IO) { zoodHomeTabTraffic() }
            delay(1_000)
        }
    }
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        TabHeading("Защита")
        Text(guardLabels[guard.first] ?: "Выключено", color = TFg)
        if (guard.second.isNotEmpty()) TabDim(guard.second)
        TabHeading("Узлы")
        Text("Узлы: живых ${nodes.alive} · проверено ${nodes.tested} · всего ${nodes.total}", color = TFg)
        TabHeading("Трафик")
        Text("↑ ${sizeText(traffic.up)} · ${sizeText(traffic.upSpeed)}/с", color = TFg, fontFamily = FontFamily.Monospace)
        Text("↓ ${sizeText(traffic.down)} · ${sizeText(traffic.downSpeed)}/с", color = TFg, fontFamily = FontFamily.Monospace)
    }
}

@Composable
fun ZoodSitesTab(
    isRunning: Boolean,
    onAction: (MainAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var entries by remember { mutableStateOf(emptyList<String>()) }
    var info by remember { mutableStateOf<ZoodRouting.ListInfo?>(null) }
    var outcome by remember { mutableStateOf("") }
    var updating by remember { mutableStateOf(false) }
    // Runs once each time the tab enters the composition.
    LaunchedEffect(Unit) {
        entries = withContext(Dispatchers.IO) { ZoodRouting.userEntries() }
        info = withContext(Dispatchers.IO) { zoodSitesListInfo() }
    }
    // The writes are small and stay on the caller's thread, so ApplyRouting follows the stored list.
    val add: () -> Unit = {
        val raw = input.trim()
        val entry = ZoodRouting.addUserEntry(raw)
        if (entry == null) {
            // A null from addUserEntry counts as invalid input, and the typed text is kept so it
            // can be edited.
            error = "Неверный адрес: $raw"
        } else {
            error = null
            input = ""
            // An entry that is already shown changes nothing: the list is not reread and routing
            // is not reapplied.
            if (entry !in entries) {
                entries = ZoodRouting.userEntries()
                if (isRunning) onAction(MainAction.ApplyRouting)
            }
        }
    }
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            TabHeading("Свой список")
            TabDim("Эти сайты и сети всегда идут через VPN")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Typing clears the error, so an old message does not stay under new text.
                OutlinedTextField(
                    value = input,
                    onValueChange = {
                        input = it
                        error = null
                    },
                    placeholder = hostPlaceholderText,
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = add) { tabAddIcon() }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        }
        // Rows are keyed by the entry text, so each entry may appear only once in the list.
        items(entries, key = { it }) { entry ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(entry, color = TFg, modifier = Modifier.weight(1f))
                // Removal rewrites storage and rereads the list; routing is reapplied only while
                // the VPN runs.
                TextButton(onClick = {
                    ZoodRouting.removeUserEntry(entry)
                    entries = ZoodRouting.userEntries()
                    if (isRunning) onAction(MainAction.ApplyRouting)
                }) { Text("Удалить") }
            }
        }
        item {
            TabHeading("Заблокированные сайты")
            info?.let {
                TabDim("Записей: ${it.entries}")
                // updatedAt is used as epoch milliseconds; a value of 0 or less shows the
                // not-yet-updated text.
                TabDim(
                    if (it.updatedAt > 0) {
                        "Обновлён: " + SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(it.updatedAt))
                    } else {
                        "ещё не обновлялся"
                    },
                )
                if (it.bundled) TabDim("встроенный список")
            }
            // Disabled while an update runs, so this tab starts only one forced update at a time.
            OutlinedButton(
                enabled = !updating,
                modifier = Modifier.padding(top = 8.dp),
                onClick = {
                    updating = true
                    outcome = "Обновляю…"
                    // The download runs on ZoodRouting's own scope; onDone comes back on a background
                    // thread, so the state changes go back through scope.
                    ZoodRouting.updateListsIfStale(force = true) { ok ->
                        scope.launch {
                            // The list info is read again so that the count and date reflect the
                            // update.
                            info = withContext(Dispatchers.IO) { zoodSitesListInfo() }
                            outcome = if (ok) "Список обновлён" else "Не удалось обновить список"
                            updating = false
                        }
                    }
                },
            ) { Text("Обновить сейчас") }
            if (outcome.isNotEmpty()) TabDim(outcome)
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** A labelled switch over a stored boolean setting; [onChanged] runs after the write. */
@Composable
internal fun ZoodSwitchRow(label: String, key: String, default: Boolean, onChanged: () -> Unit = {}) {
    // Read once when the row enters the composition; a later write to the same key elsewhere shows
    // only after the row is composed anew.
    var on by remember { mutableStateOf(MmkvManager.decodeSettingsBool(key, default)) }
    // The whole row toggles, so a tap on the label works too.
    Row(
        Modifier.fillMaxWidth().toggleable(on) {
            on = it
            MmkvManager.encodeSettings(key, it)
            onChanged()
        }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = TFg, modifier = Modifier.weight(1f))
        // onCheckedChange = null makes the Switch display-only, so taps reach the row's toggleable
        // instead.
        Switch(checked = on, onCheckedChange = null)
    }
}

@Composable
private fun TabCard(onClick: () -> Unit, enabled: Boolean = true, content: @Composable () -> Unit) {
    // Modifier order matters here. The first padding lies outside the background, clickable placed
    // after background keeps the ripple inside the card, and the last padding spaces the content.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(TabCardColor, RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) { content() }
}

@Composable
fun ZoodDiagnosticsTab(
    isRunning: Boolean,
    isTesting: Boolean,
    status: String,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read during composition, because LocalContext can only be read there, and then handed to
    // zoodUpdateCardRun.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var report by remember { mutableStateOf("") }
    val infoState = remember { mutableStateOf<ZoodUpdate.Info?>(null) }
    val statusState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    // Reads the report status and the update status first, then runs the update check.
    LaunchedEffect(Unit) {
        report = withContext(Dispatchers.IO) { zoodReportStatus() }
        statusState.value = withContext(Dispatchers.IO) { ZoodUpdate.status() }
        val info = withContext(Dispatchers.IO) { zoodUpdateCheck() }
        // A tap during the check owns the card's states from then on.
        if (!busyState.value) {
            infoState.value = info
            // The status is read again after the check so that the card shows the state the check
            // left.
            statusState.value = withContext(Dispatchers.IO) { ZoodUpdate.status() }
        }
    }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        TabHeading(if (isRunning) "VPN включён" else "VPN выключен")
        Text(status, color = TDim, fontFamily = FontFamily.Monospace, fontSize = 13.sp)
        // Both test buttons are disabled while a test run is active; testAll would ignore the
        // request anyway.
        Button(onClick = { onAction(MainAction.TestCurrentServer) }, enabled = !isTesting, modifier = Modifier.fillMaxWidth()) {
            Text("Проверить текущий сервер")
        }
        Button(onClick = { onAction(MainAction.TestRealAllServers) }, enabled = !isTesting, modifier = Modifier.fillMaxWidth()) {
            Text("Проверить все через ядро")
        }
        ZoodSwitchRow("Звуки", ZoodGuard.KEY_SOUNDS, true)
        // The report status is read again after sharing, so the line under the card shows the
        // latest value.
        TabCard(onClick = {
            onAction(MainAction.ShareReport)
            scope.launch { report = withContext(Dispatchers.IO) { zoodReportStatus() } }
        }) {
            Text("Отчёт для поддержки", color = TFg)
            if (report.isNotEmpty()) TabDim(report)
        }
        TabCard(onClick = { onNavigate(MainDestination.Logcat) }) {
            Text("Журнал (Logcat)", color = TFg)
        }
        // busyState is set before the coroutine starts, which disables the card at once. The three
        // states are handed to zoodUpdateCardRun so it can update the card from its coroutine.
        TabCard(
            enabled = !busyState.value,
            onClick = {
                busyState.value = true
                scope.launch { zoodUpdateCardRun(infoState.value, context, infoState, statusState, busyState) }
            },
        ) {
            Text("Обновление приложения", color = TFg)
            // An empty status reads as still checking.
            TabDim(statusState.value.ifEmpty { "Проверяю…" })
            if (!busyState.value) {
                // When update info is known, the hint offers to install that version; otherwise it
                // offers to check.
                TabDim(infoState.value?.let { "Нажмите, чтобы установить ${it.ver}" } ?: "Нажмите, чтобы проверить")
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
fun ZoodEmptyServers(modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Серверов пока нет", color = TFg, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text("Добавьте подписку в меню или вставьте ссылку кнопкой +", color = TDim, textAlign = TextAlign.Center)
    }
}
