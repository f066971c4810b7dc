/*
 * Holds an app-wide import counter exposed as a StateFlow, plus a process-lifetime IO scope whose
 * SupervisorJob stops one failed child from cancelling the others.
 */
package com.belvetec.ang.ui.main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object ZoodEvents {
    /** Incremented on every [notifyImported] call. */
    private val _imported = MutableStateFlow(0L)
    val imported: StateFlow<Long> = _imported

    fun notifyImported() {
        // An increasing counter makes each call emit a distinct value, since StateFlow skips equal
        // ones.
        _imported.update { it + 1 }
    }

    /** App-lifetime scope on the IO dispatcher. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
