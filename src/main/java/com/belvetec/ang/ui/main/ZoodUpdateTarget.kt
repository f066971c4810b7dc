package com.belvetec.ang.ui.main

import com.belvetec.ang.handler.ZoodUpdate

/** Update check with the flag set, used when the card has no preloaded target. */
internal suspend fun zoodUpdateTarget(): ZoodUpdate.Info? = ZoodUpdate.check(true)
