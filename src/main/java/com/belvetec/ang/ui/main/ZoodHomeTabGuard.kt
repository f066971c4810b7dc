package com.belvetec.ang.ui.main

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ZoodGuard

/**
 * The guard state and text for the home tab, empty strings when unset.
 */
internal suspend fun zoodHomeTabGuard(): Pair<String, String> =
    (MmkvManager.decodeSettingsString(ZoodGuard.KEY_STATE) ?: "") to
        (MmkvManager.decodeSettingsString(ZoodGuard.KEY_TEXT) ?: "")
