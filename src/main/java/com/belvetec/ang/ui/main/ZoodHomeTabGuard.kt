package com.belvetec.ang.ui.main

import com.belvetec.ang.handler.MmkvManager

/**
 * The guard state and text for the home tab, empty strings when unset.
 */
internal suspend fun zoodHomeTabGuard(): Pair<String, String> =
    (MmkvManager.decodeSettingsString("zood_guard_state") ?: "") to
        (MmkvManager.decodeSettingsString("zood_guard_text") ?: "")
