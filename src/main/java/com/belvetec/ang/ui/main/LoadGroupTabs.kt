/*
 * Rebuilds the group tabs from the data source's subscriptions and prunes per-group flows and
 * mutexes for removed groups. It then publishes the groups and the selection to the UI state and
 * loads the selected group inline. Afterwards it launches a background preload of the other groups
 * in radial order around the selected index. initialPageReady is completed once the selected page
 * is ready, or in the finally block on an early return or failure, so waiters do not hang.
 * Cancellation is rethrown, while other exceptions are only logged.
 */
package com.belvetec.ang.ui.main

import androidx.lifecycle.viewModelScope
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionInfoParser
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Builds the tab list from [dataSource] and immediately loads the selected group
 * on the caller's dispatcher before radial neighbors are queued on [preloadDispatcher].
 */
internal suspend fun MainViewModel.loadGroupTabs(forceRefresh: Boolean) {
    try {
        if (forceRefresh) {
            // A forced refresh drops every cached group so that loadGroup below cannot reuse stale
            // data.
            cacheMutex.withLock { groupDataCache.clear() }
        }

        // The default subscription is hidden while it has no servers.
        val visibleSubscriptions = dataSource.subscriptions.filterNot { entity ->
            entity.guid == MmkvManager.DEFAULT_SUB &&
                MmkvManager.decodeServerList(entity.guid).isEmpty()
        }

        val groups = visibleSubscriptions
            .map { entity ->
                GroupMapItem(
                    id = entity.guid,
                    remarks = entity.subscription.remarks,
                    usageInfo = entity.subscription.usageInfo?.let {
                        SubscriptionInfoParser.withWebPageFallback(
                            it,
                            entity.subscription.url
                        )
                    }
                )
            }

        val selectedGroupId = resolveSelectedGroup(groups)
        // A hash set keeps each membership check below constant-time.
        val retainedGroupIds = groups.mapTo(HashSet()) { it.id }
        // Removing through the keys view deletes the whole map entry for any group that is no
        // longer listed.
        groupUiFlows.keys.removeAll { it !in retainedGroupIds }
        groupServerFlows.keys.removeAll { it !in retainedGroupIds }
        groupLoadMutexes.keys.removeAll { it !in retainedGroupIds }

        _uiState.update {
            it.copy(
                groups = groups,
                selectedGroupId = selectedGroupId,
                selectedServerId = dataSource.selectServer
            )
        }
        groups.forEach { mutableServerGroupState(it.id) }

        if (groups.isEmpty()) {
            // With no groups, the cache is emptied and loading is skipped; the finally block still
            // completes initialPageReady.
            cacheMutex.withLock { groupDataCache.clear() }
            return
        }

        val selectedData = loadGroup(selectedGroupId, forceRefresh)
        updateGroupUi(selectedGroupId, selectedData)

        // Tab anchor and selected content are ready.
        if (!initialPageReady.isCompleted) initialPageReady.complete(Unit)

        val selectedIndex = groups
            .indexOfFirst { it.id == selectedGroupId }
            .coerceAtLeast(0)
        val preloadOrder = groups.radialPreloadOrder(selectedIndex)

        // The job runs in viewModelScope, so it outlives this call; it is kept in preloadJob.
        preloadJob = viewModelScope.launch(preloadDispatcher) {
            preloadGroupTabs(preloadOrder, this@loadGroupTabs, forceRefresh)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("com.example.vpnclient", "Failed to set up group tabs", e)
    } finally {
        if (!initialPageReady.isCompleted) initialPageReady.complete(Unit)
    }
}
