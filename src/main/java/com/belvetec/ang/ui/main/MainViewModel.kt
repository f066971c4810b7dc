/*
 * Holds the main screen's state and carries out its actions against MmkvManager storage and
 * CoreServiceManager. Server lists move per group: loadGroup reads storage under that group's
 * mutex, or returns the cache unless forced. updateGroupUi then puts the list into the group's
 * MutableStateFlow, and groupUiFlow combines that flow with the shared search query for the UI.
 * setupGroupTab cancels the earlier setup and preload jobs and reloads inside busy, which drives
 * isLoading. Background work mostly goes through io, which logs a failure and shows a generic
 * failure toast.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.LogUtil
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One immutable snapshot, changed only by copying it through _uiState.update. An empty
 * selectedGroupId means no group, and testAll does nothing in that case.
 */
data class MainUiState(
    val groups: List<GroupMapItem> = emptyList(),
    val selectedGroupId: String = "",
    val selectedServerId: String? = null,
    val isRunning: Boolean = false,
    val status: String? = null,
    val isTesting: Boolean = false,
    val locateTarget: String? = null,
    val doubleColumnDisplay: Boolean = false,
    val confirmRemove: Boolean = true,
    val shareQRCodeBitmap: Bitmap? = null,
)

/** One server row; [delay] is the last test result in ms, -1 failed, null untested. */
data class ServerEntry(val guid: String, val profile: ProfileItem, val delay: Long?)

internal class MainDataSource {
    val subscriptions get() = MmkvManager.decodeSubscriptions()
    val selectServer get() = MmkvManager.getSelectServer()
}

/** Ids of the groups other than [selected], nearest first, the left one before the right. */
internal fun List<GroupMapItem>.radialPreloadOrder(selected: Int): List<String> =
    indices.filter { it != selected }.sortedBy { abs(it - selected) }.map { this[it].id }

/**
 * Loads the groups one after another and shows each as soon as it is read. With radialPreloadOrder
 * over five groups and index 2 selected, the order is indices 1, 3, 0, 4, because sortedBy is
 * stable.
 */
internal suspend fun preloadGroupTabs(order: List<String>, model: MainViewModel, forceRefresh: Boolean) {
    order.forEach { id -> model.updateGroupUi(id, model.loadGroup(id, forceRefresh)) }
}

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val app: Application get() = getApplication()
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState
    /**
     * A counter rather than a flag, so overlapping busy blocks keep loading true until the last
     * one ends: two blocks give 2, and after one ends 1 still counts as loading.
     */
    private val busyCount = MutableStateFlow(0)
    private val loading = busyCount.map { it > 0 }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    private val searchQuery = MutableStateFlow("")

    internal val dataSource = MainDataSource()
    /**
     * groupDataCache is a plain HashMap reached from IO threads, and in this file every read and
     * write of it happens under this mutex.
     */
    internal val cacheMutex = Mutex()
    internal val groupDataCache = HashMap<String, List<ServerEntry>>()
    internal val groupServerFlows = ConcurrentHashMap<String, MutableStateFlow<List<ServerEntry>>>()
    internal val groupUiFlows = ConcurrentHashMap<String, StateFlow<List<ServerEntry>>>()
    /**
     * One mutex per group, so loads of the same group run one at a time while different groups
     * load in parallel.
     */
    internal val groupLoadMutexes = ConcurrentHashMap<String, Mutex>()
    internal val initialPageReady = CompletableDeferred<Unit>()
    internal var preloadJob: Job? = null
    internal val preloadDispatcher = Dispatchers.IO.limitedParallelism(2)
    private val testDispatcher = Dispatchers.IO.limitedParallelism(8)
    private var setupJob: Job? = null

    init {
        viewModelScope.launch {
            // Every change of the running state clears status, so formatStatus falls back to the
            // connected or disconnected text.
            CoreServiceManager.running.collect { r -> _uiState.update { it.copy(isRunning = r, status = null) } }
        }
        viewModelScope.launch { ZoodEvents.imported.collect { setupGroupTab(forceRefresh = true) } }
    }

    fun isLoading(): StateFlow<Boolean> = loading

    /** [status] is a text, or a measured delay in ms ("-1" = no answer), or null for the state. */
    fun formatStatus(status: String?): String {
        // Worked cases: null gives the running-state text, "abc" is shown as it is, "120" gives
        // the delay text with 120, and both "0" and "-1" give the no-answer text.
        val ms = status?.toLongOrNull()
        return when {
            status == null -> if (_uiState.value.isRunning) "Подключено" else "Отключено"
            ms == null -> status
            ms > 0 -> "Задержка: $ms мс"
            else -> "Нет ответа"
        }
    }

    /** Rebuilds the group tabs; [forceRefresh] re-reads every group from storage. */
    internal fun setupGroupTab(forceRefresh: Boolean = false) {
        // Both earlier jobs are cancelled first, so only the latest call's setup and preload keep
        // running.
        preloadJob?.cancel()
        setupJob?.cancel()
        setupJob = viewModelScope.launch(Dispatchers.IO) {
            _uiState.update {
                it.copy(
                    doubleColumnDisplay = MmkvManager.decodeSettingsBool("pref_double_column", false),
                    confirmRemove = MmkvManager.decodeSettingsBool("pref_confirm_remove", true),
                )
            }
            busy { loadGroupTabs(forceRefresh) }
        }
    }

    /** The current group when still shown, else the selected server's, else the first. */
    internal fun resolveSelectedGroup(groups: List<GroupMapItem>): String {
        val current = _uiState.value.selectedGroupId
        if (groups.any { it.id == current }) return current
        // Example: if the current id "" is not shown and the selected server belongs to group B, B
        // is chosen when it is shown, otherwise the first group; an empty group list gives "".
        val sub = dataSource.selectServer?.let { MmkvManager.decodeServerConfig(it) }?.subscriptionId
        return (groups.firstOrNull { it.id == sub } ?: groups.firstOrNull())?.id.orEmpty()
    }

    /**
     * ConcurrentMap.getOrPut may build a spare flow in a race, but every caller gets the one that
     * was stored, so all readers and writers of a group share one flow.
     */
    internal fun mutableServerGroupState(groupId: String): MutableStateFlow<List<ServerEntry>> =
        groupServerFlows.getOrPut(groupId) { MutableStateFlow(emptyList()) }

    /** The servers of [groupId] filtered by the search query. */
    internal fun groupUiFlow(groupId: String): StateFlow<List<ServerEntry>> = groupUiFlows.getOrPut(groupId) {
        val servers = mutableServerGroupState(groupId)
        // Cached per group, so the same StateFlow comes back each time. WhileSubscribed stops the
        // combine when nothing collects, and the initial value is filtered now, so collectors
        // start from the current list.
        combine(servers, searchQuery) { list, query -> applySearch(list, query) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), applySearch(servers.value, searchQuery.value))
    }

    /**
     * Case-insensitive substring match on the remarks or the server address. A blank query, spaces
     * included, returns the list unchanged.
     */
    private fun applySearch(list: List<ServerEntry>, query: String) = if (query.isBlank()) list else list.filter {
        it.profile.remarks.contains(query, true) || it.profile.server.contains(query, true)
    }

    internal suspend fun loadGroup(groupId: String, forceRefresh: Boolean): List<ServerEntry> =
        groupLoadMutexes.getOrPut(groupId) { Mutex() }.withLock {
            // return@withLock leaves the outer withLock with the cached list, so a hit skips
            // storage. A cached empty list also counts as a hit; only a missing key falls through.
            if (!forceRefresh) cacheMutex.withLock { groupDataCache[groupId] }?.let { return@withLock it }
            // Entries whose config no longer decodes are dropped, and the order follows the stored
            // server list.
            val data = MmkvManager.decodeServerList(groupId).mapNotNull { guid ->
                MmkvManager.decodeServerConfig(guid)?.let { ServerEntry(guid, it, MmkvManager.decodeServerDelay(guid)) }
            }
            cacheMutex.withLock { groupDataCache[groupId] = data }
            data
        }

    internal fun updateGroupUi(groupId: String, data: List<ServerEntry>) {
        mutableServerGroupState(groupId).value = data
    }

    /** Orders the shown group: alive servers fastest first, then failed, then untested. */
    internal fun sortByTestResultsInternal() {
        val groupId = _uiState.value.selectedGroupId
        val sorted = MmkvManager.decodeServerList(groupId).sortedBy { guid ->
            val d = MmkvManager.decodeServerDelay(guid)
            // Sort keys: a positive delay sorts by itself, a failed one by Long.MAX_VALUE - 1 and
            // an untested one by Long.MAX_VALUE. So delays null, 80, -1, 30 come out as 30, 80,
            // -1, null.
            if (d == null) Long.MAX_VALUE else if (d > 0) d else Long.MAX_VALUE - 1
        }
        MmkvManager.encodeServerList(groupId, sorted)
    }

    internal fun toastError(@StringRes resId: Int) = toast(app.getString(resId))

    internal fun toast(text: String) {
        viewModelScope.launch(Dispatchers.Main) { Toast.makeText(app, text, Toast.LENGTH_SHORT).show() }
    }

    internal fun copyToClipboard(text: String, message: String) {
        viewModelScope.launch(Dispatchers.Main) {
            val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("ZoodVPN", text))
            Toast.makeText(app, message, Toast.LENGTH_SHORT).show()
        }
    }

    internal fun importClipboard(text: String?) = io {
        val count = if (text.isNullOrBlank()) 0 else AngConfigManager.importClipboard(text)
        toast(if (count > 0) "Импортировано серверов: $count" else "В буфере обмена нет ссылок на серверы")
    }

    fun onAction(action: MainAction) {
        when (action) {
            is MainAction.SelectServer -> {
                MmkvManager.setSelectServer(action.guid)
                _uiState.update { it.copy(selectedServerId = action.guid) }
                // A running VPN is restarted so that it uses the new server at once.
                if (CoreServiceManager.isRunning()) CoreServiceManager.restartVService(app)
            }
            is MainAction.SelectGroup -> {
                _uiState.update { it.copy(selectedGroupId = action.groupId) }
                io { updateGroupUi(action.groupId, loadGroup(action.groupId, false)) }
            }
            is MainAction.Search -> searchQuery.value = action.query
            MainAction.TestAllServers -> testAll(real = false)
            MainAction.TestRealAllServers -> testAll(real = true)
            MainAction.TestCurrentServer -> testCurrent()
            MainAction.SortByTestResults -> viewModelScope.launch(Dispatchers.IO) { sortByTestResultsAsyncBody() }
            MainAction.LocateSelectedServer -> locateSelected()
            is MainAction.RemoveServer -> remove(report = false) { listOf(action.guid) }
            MainAction.RemoveAllServers -> remove { it }
            MainAction.RemoveDuplicateServers -> remove { guids ->
                val seen = HashSet<List<Any>>()
                guids.filterNot { guid ->
                    val p = MmkvManager.decodeServerConfig(guid) ?: return@filterNot true
                    seen.add(listOf(p.configType, p.server, p.serverPort, p.password))
                }
            }
            // An untested server reads as 1 and stays. A stored 0 or -1 counts as failed and is
            // removed.
            MainAction.RemoveInvalidServers -> remove { guids -> guids.filter { (MmkvManager.decodeServerDelay(it) ?: 1) <= 0 } }
            MainAction.ExportAll -> io {
                // Complex config types are skipped, so the toast counts only the links actually
                // copied.
                val links = MmkvManager.decodeServerList(_uiState.value.selectedGroupId)
                    .mapNotNull { MmkvManager.decodeServerConfig(it) }
                    .filterNot { it.configType.isComplexType() }
                    .map { AngConfigManager.toShareLink(it) }
                copyToClipboard(links.joinToString("\n"), "Скопировано ссылок: ${links.size}")
            }
            MainAction.UpdateSubscriptions -> io {
                // Runs inside busy so the loading bar shows during the update. The pair holds the
                // server count and the number of failures.
                val (count, failed) = busy { AngConfigManager.updateAllSubscriptions() }
                toast("Получено серверов: $count" + if (failed > 0) ", ошибок: $failed" else "")
            }
            is MainAction.ShowQRCode -> io {
                val profile = MmkvManager.decodeServerConfig(action.guid) ?: return@io
                _uiState.update { it.copy(shareQRCodeBitmap = qrBitmap(AngConfigManager.toShareLink(profile))) }
            }
            is MainAction.CopyShareLink -> io {
                val profile = MmkvManager.decodeServerConfig(action.guid) ?: return@io
                copyToClipboard(AngConfigManager.toShareLink(profile), "Ссылка скопирована")
            }
            is MainAction.CopyFullConfig -> io {
                val config = CoreConfigManager.getV2rayConfig(app, action.guid)
                if (config.status) copyToClipboard(config.content, "Конфигурация скопирована") else toastError(R.string.toast_failure)
            }
            MainAction.DismissQRCodeDialog -> _uiState.update { it.copy(shareQRCodeBitmap = null) }
            MainAction.RestartService, MainAction.ApplyRouting ->
                if (CoreServiceManager.isRunning()) CoreServiceManager.restartVService(app)
            else -> Unit
        }
    }

    private fun io(block: suspend CoroutineScope.() -> Unit) = viewModelScope.launch(Dispatchers.IO) {
        // CancellationException is rethrown so that a cancelled job, for example when
        // viewModelScope ends, is not reported as a failure.
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtil.e("MainViewModel", "Job failed", e)
            toastError(R.string.toast_failure)
        }
    }

    private suspend fun <T> busy(block: suspend () -> T): T {
        busyCount.update { it + 1 }
        // The finally block lowers the count on success, failure and cancellation alike, so the
        // loading flow cannot stay stuck at true.
        try {
            return block()
        } finally {
            busyCount.update { it - 1 }
        }
    }

    /** Removes the [pick]ed servers of the shown group, moving the selection within the group. */
    private fun remove(report: Boolean = true, pick: (List<String>) -> List<String>) = io {
        // pick receives the guids of the shown group and returns the ones to remove.
        val guids = pick(MmkvManager.decodeServerList(_uiState.value.selectedGroupId))
        val was = MmkvManager.getSelectServer()
        guids.forEach { guid ->
            val subId = MmkvManager.decodeServerConfig(guid)?.subscriptionId
            // Checked for each guid, because an earlier removal can move the selection onto a
            // later guid. For example, removing a and b with a selected moves the selection to b;
            // removing b then moves it to the group's first remaining server, or to null.
            val selected = MmkvManager.getSelectServer() == guid
            MmkvManager.removeServer(guid)
            if (selected) MmkvManager.setSelectServer(subId?.let { MmkvManager.decodeServerList(it).firstOrNull() })
        }
        // As a selection does: the running VPN follows the new one, or stops with none left.
        val now = MmkvManager.getSelectServer()
        // Compared with the selection from before the loop, so a VPN whose server survived keeps
        // running untouched.
        if (now != was && CoreServiceManager.isRunning()) {
            if (now.isNullOrEmpty()) CoreServiceManager.stopVService(app) else CoreServiceManager.restartVService(app)
        }
        if (report) toast("Удалено серверов: ${guids.size}")
        setupGroupTab(forceRefresh = true)
    }

    private fun testAll(real: Boolean) {
        val groupId = _uiState.value.selectedGroupId
        if (_uiState.value.isTesting || groupId.isEmpty()) return
        _uiState.update { it.copy(isTesting = true) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val flow = mutableServerGroupState(groupId)
                // Starts one coroutine per server on testDispatcher, at most eight running at
                // once. Each stores its result and patches its own row as soon as it finishes.
                MmkvManager.decodeServerList(groupId).map { guid ->
                    launch(testDispatcher) {
                        val d = if (real) realDelay(guid) else tcpDelay(guid)
                        MmkvManager.encodeServerDelay(guid, d)
                        // update retries when another writer gets in first, so parallel patches to
                        // the same list do not overwrite one another.
                        flow.update { list -> list.map { if (it.guid == guid) it.copy(delay = d) else it } }
                    }
                }.joinAll()
                updateGroupUi(groupId, loadGroup(groupId, forceRefresh = true))
            } finally {
                // Clears isTesting even on failure or cancellation; otherwise testAll would refuse
                // every later run.
                _uiState.update { it.copy(isTesting = false) }
            }
        }
    }

    private fun testCurrent() {
        val guid = MmkvManager.getSelectServer()
        // The status text appears at once. With no selection it stays at the prompt and nothing is
        // measured.
        _uiState.update { it.copy(status = if (guid == null) "Сначала выберите сервер" else "Проверка…") }
        if (guid != null) io {
            // A running VPN is measured through the service itself; otherwise realDelay builds a
            // test config for the server.
            val d = if (CoreServiceManager.isRunning()) CoreServiceManager.zoodMeasure() else realDelay(guid)
            _uiState.update { it.copy(status = d.toString()) }
        }
    }

    private fun locateSelected() {
        val guid = MmkvManager.getSelectServer() ?: return
        val subId = MmkvManager.decodeServerConfig(guid)?.subscriptionId
        // Switches to the server's group only when that group is among the shown tabs; otherwise
        // the current group stays.
        _uiState.update { s ->
            s.copy(locateTarget = guid, selectedGroupId = subId?.takeIf { id -> s.groups.any { it.id == id } } ?: s.selectedGroupId)
        }
        // Cleared after a while so that locating the same server again is a new state.
        viewModelScope.launch {
            delay(1_500)
            _uiState.update { it.copy(locateTarget = null) }
        }
    }

    /** Delay through the core's outbound for [guid], -1 on failure. */
    private fun realDelay(guid: String): Long = try {
        // A config that fails to build, a non-positive measurement and an exception all come out
        // as -1, so callers see a single failure value.
        val config = CoreConfigManager.getV2rayConfig4Speedtest(app, guid)
        val d = if (config.status) CoreNativeManager.measureOutboundDelay(config.content, CoreServiceManager.TEST_URL) else -1L
        if (d > 0) d else -1
    } catch (e: Exception) {
        -1
    }
}

/** TCP connect time to the server of [guid] in ms (at least 1), -1 on failure. */
private fun tcpDelay(guid: String): Long {
    val p = MmkvManager.decodeServerConfig(guid) ?: return -1
    return try {
        Socket().use { socket ->
            val address = InetSocketAddress(p.server, p.serverPort)
            // coerceAtLeast(1) below keeps a connect that takes under 1 ms from reading as 0,
            // which RemoveInvalidServers and formatStatus treat as failed.
            val start = System.nanoTime()
            // Gives up after 3 seconds; a timeout or a refused connection lands in the catch and
            // returns -1.
            socket.connect(address, 3_000)
            ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
        }
    } catch (e: Exception) {
        -1
    }
}

private fun qrBitmap(text: String, size: Int = 512): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
    // Pixels are filled row by row, as createBitmap expects: index it maps to column it % size and
    // row it / size, so with size 512 index 513 is the pixel at column 1, row 1.
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
