package com.belvetec.ang.ui.main

/** Alive, tested and total server counts. */
internal data class NodeCount(val alive: Int = 0, val tested: Int = 0, val total: Int = 0)
