package com.belvetec.ang.ui.main

import android.content.Context

import androidx.compose.runtime.MutableState

import com.belvetec.ang.handler.ZoodUpdate

import java.io.File

/**
 * Download the APK for [target], reporting the progress percentage into [status].
 */
internal suspend fun zoodUpdateApk(
    context: Context,
    target: ZoodUpdate.Info,
    status: MutableState<String>
): File = ZoodUpdate.download(context, target) { percent ->
    status.value = "Скачиваю… $percent%"
}
