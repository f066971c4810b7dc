package com.belvetec.ang.core

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.belvetec.ang.AngApplication
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.ZoodVpnService
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import libv2ray.Libv2ray

object CoreServiceManager {
    /** What a delay test asks for through the core. */
    internal const val TEST_URL = "https://www.gstatic.com/generate_204"

    /** Set by [ZoodVpnService]: true while the tunnel is up. */
    internal val runningState = MutableStateFlow(false)
    val running: StateFlow<Boolean> = runningState

    internal val controller = Libv2ray.newCoreController { _, msg -> LogUtil.i("ZoodVPN", "core: $msg") }

    fun isRunning(): Boolean = runningState.value

    fun startVService(context: Context): Boolean {
        if (MmkvManager.getSelectServer().isNullOrEmpty()) return false
        ContextCompat.startForegroundService(context, intent(context, ZoodVpnService.ACTION_START))
        return true
    }

    fun stopVService(context: Context) {
        context.startService(intent(context, ZoodVpnService.ACTION_STOP))
    }

    /** A start while running restarts the tunnel and the core on the selected server. */
    fun restartVService(context: Context) {
        startVService(context)
    }

    fun zoodMeasure(): Long = try {
        controller.measureDelay(TEST_URL)
    } catch (e: Exception) {
        -1
    }

    fun zoodSwitchTo(guid: String) {
        MmkvManager.setSelectServer(guid)
        try {
            val config = CoreConfigManager.getV2rayConfig(AngApplication.application, guid)
            check(config.status) { "no config for $guid" }
            controller.stopLoop()
            controller.startLoop(config.content)
        } catch (e: Exception) {
            LogUtil.e("ZoodVPN", "switch to $guid failed", e)
        }
    }

    private fun intent(context: Context, action: String) =
        Intent(context, ZoodVpnService::class.java).setAction(action)
}
