/*
 * Top-bar icons are kept as stored composable lambdas, so callers can pass them into slot
 * parameters without writing icon code inline.
 */
package com.belvetec.ang.ui.main

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

/**
 * Иконки для [MainTopBar].
 */
internal val backIcon =
    @Composable {
        // The second positional argument is the content description that accessibility services
        // read; stringResource resolves it during composition, so it follows the current locale.
        Icon(
            painterResource(R.drawable.ic_arrow_back_24dp),
            stringResource(R.string.acc_back),
        )
    }

/**
 * No tint is given, so the Material3 Icon takes the content color provided by its surroundings.
 */
internal val menuIcon =
    @Composable {
        Icon(
            painterResource(R.drawable.ic_menu_24dp),
            stringResource(R.string.acc_open_menu),
        )
    }

internal val searchIcon =
    @Composable {
        Icon(
            painterResource(R.drawable.ic_search_24dp),
            stringResource(R.string.acc_search),
        )
    }

internal val addIcon =
    @Composable {
        Icon(
            painterResource(R.drawable.ic_add_24dp),
            stringResource(R.string.acc_add),
        )
    }

internal val moreIcon =
    @Composable {
        Icon(
            painterResource(R.drawable.ic_more_vert_24dp),
            stringResource(R.string.acc_more),
        )
    }
