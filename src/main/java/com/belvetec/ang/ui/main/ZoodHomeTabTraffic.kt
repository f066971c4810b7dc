package com.belvetec.ang.ui.main

import com.belvetec.ang.handler.ZoodTraffic

/**
 * Traffic counters snapshot for the home tab.
 */
internal suspend fun zoodHomeTabTraffic(): ZoodTraffic.Snapshot = ZoodTraffic.read()
