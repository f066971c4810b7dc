package com.belvetec.ang.ui.main

import com.belvetec.ang.handler.ZoodReport

/** Current report status line shown in the report row. */
internal suspend fun zoodReportStatus(): String = ZoodReport.status()
