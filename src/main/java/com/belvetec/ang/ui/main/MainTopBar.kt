/*
 * Draws the main top bar in one of two modes chosen by the caller's searchExpanded flag. The
 * normal mode has the drawer button, the title and the search, add and more buttons; the search
 * mode has a back button and a text field in the title. Search text and mode are hoisted, so the
 * bar only reports changes through its callbacks. The only state it keeps itself is whether the
 * overflow menu is open. A thin progress line is drawn under the bar while isLoading is true.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvetec.ang.ui.compose.zoodDisplay

/**
 * mapOf keeps insertion order, so this order is the menu's order, and an action left out of the
 * map never appears in the menu.
 */
private val moreMenuLabels = mapOf(
    MainMoreMenuAction.ExportAll to "Экспорт всех в буфер обмена",
    MainMoreMenuAction.TestAll to "Проверить все (TCP)",
    MainMoreMenuAction.TestAllRealPing to "Проверить все (реальная задержка)",
    MainMoreMenuAction.SortByTestResults to "Сортировать по результатам",
    MainMoreMenuAction.LocateSelected to "Найти выбранный сервер",
    MainMoreMenuAction.DeleteDuplicate to "Удалить дубликаты",
    MainMoreMenuAction.DeleteInvalid to "Удалить нерабочие",
    MainMoreMenuAction.DeleteAll to "Удалить все",
    MainMoreMenuAction.UpdateSubscriptions to "Обновить подписки",
    MainMoreMenuAction.RestartService to "Перезапустить сервис",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainTopBar(
    isLoading: Boolean,
    searchExpanded: Boolean,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onCloseSearch: () -> Unit,
    onSearchExpandedChange: (Boolean) -> Unit,
    onOpenDrawer: () -> Unit,
    onAction: (MainAction) -> Unit,
    onMoreMenuAction: (MainMoreMenuAction) -> Unit,
) {
    // Held with remember rather than rememberSaveable, so the menu closes when the activity is
    // recreated.
    var menuOpen by remember { mutableStateOf(false) }
    Column {
        TopAppBar(
            navigationIcon = {
                if (searchExpanded) IconButton(onClick = onCloseSearch, content = backIcon)
                else IconButton(onClick = onOpenDrawer, content = menuIcon)
            },
            title = {
                if (searchExpanded) {
                    // The field shows only searchQuery, so typed text appears only once the caller
                    // feeds the new value back.
                    TextField(
                        value = searchQuery,
                        onValueChange = onSearchQueryChange,
                        placeholder = { Text("Поиск серверов") },
                        singleLine = true,
                    )
                } else {
                    Text("ZoodVPN", fontFamily = zoodDisplay)
                }
            },
            actions = {
                if (!searchExpanded) IconButton(onClick = { onSearchExpandedChange(true) }, content = searchIcon)
                IconButton(onClick = { onAction(MainAction.ImportFromClipboard) }, content = addIcon)
                Box {
                    // The surrounding Box anchors the dropdown to this button.
                    IconButton(onClick = { menuOpen = true }, content = moreIcon)
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Each item closes the menu first and then dispatches its action, so the
                        // menu is gone whatever the action does.
                        moreMenuLabels.forEach { (action, label) ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = {
                                    menuOpen = false
                                    onMoreMenuAction(action)
                                },
                            )
                        }
                    }
                }
            },
        )
        // Placed inside the Column, so the 2 dp line sits just under the bar and takes no room
        // when nothing is loading.
        if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
    }
}
