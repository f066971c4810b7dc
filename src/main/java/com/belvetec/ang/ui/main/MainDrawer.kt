/*
 * Builds the content of the modal navigation drawer: a scrollable column with an empty header
 * area, followed by one item per destination. Tapping an item passes its destination to the
 * caller's onNavigate callback, which does the actual navigation. The list is split into primary
 * and secondary entries, with a divider drawn between the two groups. No item is ever shown as
 * selected.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.ui.compose.AppDivider
import com.belvetec.ang.ui.compose.verticalScrollbar

private val primaryDrawerItems =
    listOf(
        MainDestination.Subscriptions,
        MainDestination.Settings,
    )

/**
 * Primary entries come first, so they fill indices 0 until primaryDrawerItems.size; the divider
 * check below depends on this order.
 */
private val drawerItems =
    primaryDrawerItems +
        listOf(
            MainDestination.Logcat,
            MainDestination.About,
        )

@Composable
fun MainDrawerContent(
    drawerState: DrawerState,
    onNavigate: (MainDestination) -> Unit,
) {
    // The same scroll state drives both the scrolling and the scrollbar, so the bar follows the
    // column's offset.
    val drawerScrollState = rememberScrollState()

    // The drawer takes three quarters of the available width.
    ModalDrawerSheet(
        drawerState = drawerState,
        modifier = Modifier.fillMaxWidth(0.75f),
        drawerContainerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier =
                Modifier
                    .verticalScroll(drawerScrollState)
                    .verticalScrollbar(drawerScrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This empty surface only reserves 180dp of header space above the items.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp),
            ) { }

            drawerItems.forEachIndexed { index, destination ->
                // Separate the primary entries from the secondary ones
                if (index == primaryDrawerItems.size) {
                    // There are two primary entries, so the divider is drawn once, just before
                    // index 2 (Logcat).
                    AppDivider()
                }

                // The click lambda is kept across recompositions and rebuilt only when the
                // callback or destination changes.
                val navigateTo = remember(onNavigate, destination) { { onNavigate(destination) } }
                NavigationDrawerItem(
                    label = { Text(text = stringResource(destination.labelRes)) },
                    selected = false,
                    onClick = navigateTo,
                    modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                    icon = {
                        Icon(
                            painter = painterResource(destination.iconRes),
                            contentDescription = null,
                        )
                    },
                )
            }
        }
    }
}
