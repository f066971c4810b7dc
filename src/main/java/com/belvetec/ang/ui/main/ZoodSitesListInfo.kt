package com.belvetec.ang.ui.main

import com.belvetec.ang.handler.ZoodRouting

/**
 * Routing list info for the sites tab.
 */
internal suspend fun zoodSitesListInfo(): ZoodRouting.ListInfo = ZoodRouting.listInfo()
