/*
 * Builds the app's main screen: it collects UI state from the view model, keeps local UI state
 * (bottom tab, search text, pending confirmations, share target, per-group scroll states) and
 * turns user input into MainAction values or MainDestination navigation. A modal drawer wraps a
 * Scaffold whose top bar, hero and body switch on the tab index, and tab 1 shows a horizontal
 * pager with one page per group. Pager and view model stay in step both ways: the selected group
 * id moves the pager, and a page the pager settles on is reported back as SelectGroup. Delete-type
 * actions from the menu, and single server removal when confirmRemove is set, pass through
 * confirmation dialogs before their action is sent.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.ui.compose.QRCodeDialog
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Stateless toward the caller: everything the user does leaves through onAction or onNavigate, and
 * only the view model's state flows and helpers are read directly.
 */
@Composable
fun MainScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // shown after resuming is the latest emitted value.
    val state by mainViewModel.uiState.collectAsStateWithLifecycle()
    val isLoading by mainViewModel.isLoading().collectAsStateWithLifecycle()
    val groups = state.groups
    val isRunning = state.isRunning
    val status = mainViewModel.formatStatus(state.status)
    val selectedGuid = state.selectedServerId
    val doubleColumnDisplay = state.doubleColumnDisplay
    val confirmRemove = state.confirmRemove
    val shareQRCodeBitmap = state.shareQRCodeBitmap
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // Tab index saved across configuration changes; the body below maps 0 to home, 1 to the group
    // pager, 2 to sites and 3 to diagnostics.
    var zoodTab by rememberSaveable { mutableIntStateOf(0) }
    // These flags use plain remember, so search state and open confirmation dialogs are lost on
    // recreation, unlike the tab and the pending delete.
    var searchExpanded by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var showDeleteAllConfirm by remember { mutableStateOf(false) }
    var showRemoveDuplicatesConfirm by remember { mutableStateOf(false) }
    var showRemoveInvalidConfirm by remember { mutableStateOf(false) }
    // Saved with ServerDeleteTarget.saver so a per-server delete confirmation that is showing
    // survives rotation.
    var pendingServerDelete by rememberSaveable(stateSaver = ServerDeleteTarget.saver) {
        mutableStateOf<ServerDeleteTarget?>(null)
    }
    // Holds guid, profile and an advanced flag: onShareServer stores false, onShareServerAdvanced
    // stores true; a non-null value shows ShareMethodDialog.
    var qrShareTarget by remember { mutableStateOf<Triple<String, ProfileItem, Boolean>?>(null) }
    // Keyed by group id and handed to every page, so a group's scroll position survives its page
    // leaving composition.
    val listStates = remember { mutableStateMapOf<String, LazyListState>() }
    val gridStates = remember { mutableStateMapOf<String, LazyGridState>() }
    // The count lambda never returns zero; with no groups the pager is not drawn anyway.
    val pagerState = rememberPagerState(pageCount = { groups.size.coerceAtLeast(1) })
    // Lets the long-running settled-page collector read the current group list without restarting
    // whenever groups change.
    val updatedGroups = rememberUpdatedState(groups)

    // Drop remembered scroll states of groups that no longer exist.
    LaunchedEffect(groups) {
        // retainAll on the keys view removes the matching entries from the snapshot maps
        // themselves.
        val ids = groups.map { it.id }.toSet()
        listStates.keys.retainAll(ids)
        gridStates.keys.retainAll(ids)
    }
    // Keep the pager on the selected group while the servers tab is shown.
    LaunchedEffect(groups, state.selectedGroupId, zoodTab) {
        // Does nothing off the servers tab, so selection changes made elsewhere move the pager
        // only once tab 1 is shown again.
        if (groups.isEmpty() || zoodTab != 1) return@LaunchedEffect
        // indexOfFirst gives -1 for an unknown id, which becomes page 0; for example a deleted
        // selected group sends the pager to the first group.
        val targetPage = groups.indexOfFirst { it.id == state.selectedGroupId }.coerceAtLeast(0)
        // Skipping during a scroll keeps a stale selection from fighting the user's drag, and the
        // settled check avoids a needless jump.
        if (!pagerState.isScrollInProgress && pagerState.settledPage != targetPage) {
            pagerState.scrollToPage(targetPage)
        }
    }
    // Report pages settled by the user as group selections.
    LaunchedEffect(pagerState, zoodTab) {
        if (zoodTab != 1) return@LaunchedEffect
        // drop(1) discards the page emitted when collection starts, so opening the tab does not
        // report the current page as a new selection; the effect restarts on every tab change.
        snapshotFlow { pagerState.settledPage }
            .distinctUntilChanged()
            .drop(1)
            .collect { pageIndex ->
                val groupId = updatedGroups.value.getOrNull(pageIndex)?.id ?: return@collect
                onAction(MainAction.SelectGroup(groupId))
            }
    }

    // Shared by the pages and the share dialog: with confirmRemove on it only stores the target to
    // open the dialog, otherwise the server is removed at once.
    val requestRemoveServer = { guid: String, remarks: String ->
        if (confirmRemove) pendingServerDelete = ServerDeleteTarget(guid, remarks)
        else onAction(MainAction.RemoveServer(guid))
    }

    // Each confirm handler clears its flag before sending the action, so the dialog closes even if
    // the action takes time.
    MainDialogs(
        showDeleteAllConfirm = showDeleteAllConfirm,
        onDismissDeleteAll = { showDeleteAllConfirm = false },
        onConfirmDeleteAll = {
            showDeleteAllConfirm = false
            onAction(MainAction.RemoveAllServers)
        },
        showRemoveDuplicatesConfirm = showRemoveDuplicatesConfirm,
        onDismissRemoveDuplicates = { showRemoveDuplicatesConfirm = false },
        onConfirmRemoveDuplicates = {
            showRemoveDuplicatesConfirm = false
            onAction(MainAction.RemoveDuplicateServers)
        },
        showRemoveInvalidConfirm = showRemoveInvalidConfirm,
        onDismissRemoveInvalid = { showRemoveInvalidConfirm = false },
        onConfirmRemoveInvalid = {
            showRemoveInvalidConfirm = false
            onAction(MainAction.RemoveInvalidServers)
        },
        pendingServerDelete = pendingServerDelete,
        onDismissServerDelete = { pendingServerDelete = null },
        onConfirmServerDelete = { guid ->
            pendingServerDelete = null
            onAction(MainAction.RemoveServer(guid))
        }
    )

    // Destructures the Triple; dismissing clears the target, which removes the dialog on the next
    // composition.
    qrShareTarget?.let { (guid, profile, advanced) ->
        ShareMethodDialog(
            guid = guid,
            profile = profile,
            advanced = advanced,
            onDismiss = { qrShareTarget = null },
            onAction = onAction,
            onRequestRemove = requestRemoveServer
        )
    }

    // The bitmap lives in view model state, so closing goes through DismissQRCodeDialog rather
    // than local state.
    shareQRCodeBitmap?.let { bitmap ->
        QRCodeDialog(
            bitmap = bitmap,
            onDismiss = { onAction(MainAction.DismissQRCodeDialog) }
        )
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            MainDrawerContent(drawerState = drawerState) { destination ->
                scope.launch {
                    // The close animation runs in a coroutine while onNavigate is called right
                    // away without waiting for it.
                    drawerState.close()
                }
                onNavigate(destination)
            }
        }
    ) {
        Scaffold(
            topBar = {
                Column {
                    // Search text is kept locally for the field and the page filter and also sent
                    // as Search; closing clears both before collapsing.
                    MainTopBar(
                        isLoading = isLoading,
                        searchExpanded = searchExpanded,
                        searchQuery = searchQuery,
                        onSearchQueryChange = {
                            searchQuery = it
                            onAction(MainAction.Search(it))
                        },
                        onCloseSearch = {
                            searchQuery = ""
                            onAction(MainAction.Search(""))
                            searchExpanded = false
                        },
                        onSearchExpandedChange = { searchExpanded = it },
                        onOpenDrawer = { scope.launch { drawerState.open() } },
                        onAction = onAction,
                        onMoreMenuAction = { action ->
                            when (action) {
                                MainMoreMenuAction.ExportAll -> onAction(MainAction.ExportAll)
                                MainMoreMenuAction.TestAll -> onAction(MainAction.TestAllServers)
                                MainMoreMenuAction.TestAllRealPing -> onAction(MainAction.TestRealAllServers)
                                MainMoreMenuAction.SortByTestResults -> onAction(MainAction.SortByTestResults)
                                MainMoreMenuAction.LocateSelected -> onAction(MainAction.LocateSelectedServer)
                                // The three delete entries only raise a flag that opens a
                                // confirmation dialog; every other entry is forwarded immediately.
                                MainMoreMenuAction.DeleteDuplicate -> showRemoveDuplicatesConfirm = true
                                MainMoreMenuAction.DeleteInvalid -> showRemoveInvalidConfirm = true
                                MainMoreMenuAction.DeleteAll -> showDeleteAllConfirm = true
                                MainMoreMenuAction.UpdateSubscriptions -> onAction(MainAction.UpdateSubscriptions)
                                MainMoreMenuAction.RestartService -> onAction(MainAction.RestartService)
                            }
                        }
                    )
                    // The hero is part of the top bar, so it takes part in the scaffold's top
                    // inset only on the home tab.
                    if (zoodTab == 0) {
                        ZoodHero(
                            isRunning = isRunning,
                            displayText = status,
                            selectedGuid = selectedGuid,
                            onAction = onAction
                        )
                    }
                }
            },
            bottomBar = {
                ZoodBottomBar(
                    selectedTab = zoodTab,
                    onTabSelected = { zoodTab = it }
                )
            },
            floatingActionButton = {},
            contentWindowInsets = ScaffoldDefaults.contentWindowInsets
        ) { paddingValues ->
            val layoutDirection = LocalLayoutDirection.current
            // Fullscreen wrapper with no background fill.
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Tab 1 and any unknown index fall to else, which only draws the empty
                // placeholder; a non-empty group list is drawn by the pager block below in the
                // same Box.
                when (zoodTab) {
                    0 -> ZoodHomeTab(
                        isRunning = isRunning,
                        isTesting = state.isTesting,
                        groups = groups,
                        modifier = Modifier.padding(paddingValues)
                    )
                    2 -> ZoodSitesTab(
                        isRunning = isRunning,
                        onAction = onAction,
                        modifier = Modifier.padding(paddingValues)
                    )
                    3 -> ZoodDiagnosticsTab(
                        isRunning = isRunning,
                        isTesting = state.isTesting,
                        status = status,
                        onAction = onAction,
                        onNavigate = onNavigate,
                        modifier = Modifier.padding(paddingValues)
                    )
                    else -> {
                        if (groups.isEmpty()) {
                            ZoodEmptyServers(
                                modifier = Modifier.padding(paddingValues)
                            )
                        }
                    }
                }

                // Drawn over the same Box as the tab body; the bottom padding is zero here because
                // the pages add it inside their scrolling content.
                if (zoodTab == 1 && groups.isNotEmpty()) {
                    // Pad by the scaffold's start, top and end insets; the bottom inset is
                    // applied through the page content padding instead.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(
                                start = paddingValues.calculateStartPadding(layoutDirection),
                                top = paddingValues.calculateTopPadding(),
                                end = paddingValues.calculateEndPadding(layoutDirection),
                                bottom = 0.dp
                            )
                    ) {
                        // With a single group no tab bar is shown and the pager holds one page.
                        if (groups.size > 1) {
                            // currentPage is clamped because it can briefly point past the end
                            // after groups shrink; for example 3 groups shrinking to 2 with
                            // currentPage 2 selects index 1.
                            val selectedIdx = pagerState.currentPage.coerceIn(0, groups.lastIndex)
                            // A tab tap only animates the pager; the settled-page collector then
                            // sends SelectGroup, so selection is reported once per settle.
                            GroupTabBar(
                                groups = groups,
                                selectedIdx = selectedIdx,
                                model = mainViewModel,
                                onGroupSelected = { idx ->
                                    scope.launch { pagerState.animateScrollToPage(idx) }
                                }
                            )
                        }
                        // One page on each side stays composed for smoother swiping, and group-id
                        // keys keep a page's state attached to its group when groups are
                        // reordered.
                        HorizontalPager(
                            state = pagerState,
                            modifier = Modifier.fillMaxSize(),
                            beyondViewportPageCount = 1,
                            key = { pageIndex -> groups.getOrNull(pageIndex)?.id ?: "group-page-$pageIndex" }
                        ) { pageIndex ->
                            val group = groups.getOrNull(pageIndex) ?: return@HorizontalPager
                            // The search text filters each page locally, and the share callbacks
                            // only set qrShareTarget, which opens ShareMethodDialog above.
                            GroupPagerPage(
                                groupId = group.id,
                                model = mainViewModel,
                                selectedGuid = selectedGuid,
                                locateTargetGuid = state.locateTarget,
                                doubleColumnDisplay = doubleColumnDisplay,
                                searchFilter = searchQuery,
                                listStates = listStates,
                                gridStates = gridStates,
                                onSelectServer = { guid -> onAction(MainAction.SelectServer(guid)) },
                                onEditServer = { guid, profile -> onAction(MainAction.EditServer(guid, profile)) },
                                onShareServer = { guid, profile -> qrShareTarget = Triple(guid, profile, false) },
                                onShareServerAdvanced = { guid, profile -> qrShareTarget = Triple(guid, profile, true) },
                                onRequestRemove = requestRemoveServer,
                                subscriptionUsageInfo = group.usageInfo,
                                subscriptionRemarks = group.remarks,
                                onOpenSubscriptionLink = { url -> onAction(MainAction.OpenSubscriptionLink(url)) },
                                contentPadding = PaddingValues(
                                    start = 0.dp,
                                    top = 0.dp,
                                    end = 0.dp,
                                    // Scaffold bottom inset plus 8dp of spacing.
                                    bottom = paddingValues.calculateBottomPadding() + 8.dp
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
