package com.belvetec.ang.ui.main

import android.content.Context

import androidx.compose.runtime.MutableState

import com.belvetec.ang.handler.ZoodUpdate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One tap of the update card: find the build, download it and hand it to the installer. If
 * installing is not allowed yet, the user is asked to allow it and tap again after returning.
 */
internal suspend fun zoodUpdateCardRun(
    preloaded: ZoodUpdate.Info?,
    context: Context,
    infoState: MutableState<ZoodUpdate.Info?>,
    statusState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    try {
    // A preloaded target skips the update check.
    val target = preloaded ?: withContext(Dispatchers.IO) { zoodUpdateTarget() }
    // Stored before the null check, so a check that finds nothing also clears an earlier target.
    infoState.value = target
    if (target == null) {
        statusState.value = ZoodUpdate.status()
        return
    }
    statusState.value = "Скачиваю…"
    val apk = withContext(Dispatchers.IO) { zoodUpdateApk(context, target, statusState) }
    statusState.value =
        if (ZoodUpdate.install(context, apk))
            "Подтвердите установку в окне системы"
        else
            "Разрешите ZoodVPN устанавливать приложения, вернитесь и нажмите ещё раз"
    } catch (e: Exception) {
        // Shows at most 80 characters of the exception message.
        statusState.value = "Не удалось: ${e.message?.take(80)}"
    } finally {
        // Runs on every exit path, including the early return and failures, so the card can be
        // tapped again.
        busyState.value = false
    }
}
