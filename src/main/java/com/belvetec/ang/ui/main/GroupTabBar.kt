package com.belvetec.ang.ui.main

import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.dto.GroupMapItem

/** The group (subscription) tabs, each with its server count. */
@Composable
fun GroupTabBar(
    groups: List<GroupMapItem>,
    selectedIdx: Int,
    model: MainViewModel,
    onGroupSelected: (Int) -> Unit,
) {
    ScrollableTabRow(selectedTabIndex = selectedIdx, edgePadding = 8.dp) {
        groups.forEachIndexed { index, group ->
            val servers by model.mutableServerGroupState(group.id).collectAsStateWithLifecycle()
            Tab(
                selected = index == selectedIdx,
                onClick = { onGroupSelected(index) },
                text = { Text("${group.remarks.ifBlank { "Без названия" }} (${servers.size})") },
            )
        }
    }
}
