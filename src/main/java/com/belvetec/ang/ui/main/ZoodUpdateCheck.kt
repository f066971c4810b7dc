package com.belvetec.ang.ui.main

import com.belvetec.ang.handler.ZoodUpdate

/** Ask for a newer build using the default check mode. */
internal suspend fun zoodUpdateCheck(): ZoodUpdate.Info? = ZoodUpdate.check()
