/*
 * Hosts the main Compose screen and turns its requests into work that needs an Activity: starting
 * the other screens, reading the clipboard, opening links, and starting or stopping the VPN
 * service. Every other action is handed to MainViewModel. Starting the VPN goes through
 * VpnService.prepare. When that returns a consent intent, the vpnConsent launcher starts the
 * service only after the user accepts. Each return to the foreground reloads the group tabs from
 * storage.
 */
package com.belvetec.ang.ui.main

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ZoodReport
import com.belvetec.ang.ui.AboutActivity
import com.belvetec.ang.ui.LogcatActivity
import com.belvetec.ang.ui.ServerActivity
import com.belvetec.ang.ui.SettingsActivity
import com.belvetec.ang.ui.SubscriptionActivity
import com.belvetec.ang.ui.compose.AppTheme

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    /** The system's VPN consent; the service starts once the user allows it. */
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A refused consent does nothing and shows no message.
        if (it.resultCode == RESULT_OK) CoreServiceManager.startVService(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                MainScreen(mainViewModel = viewModel, onAction = ::onAction, onNavigate = ::onNavigate)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Forced, so that servers stored while another activity was in front show up here.
        viewModel.setupGroupTab(forceRefresh = true)
    }

    private fun onNavigate(destination: MainDestination) {
        // Used as a value with no else branch, so each new MainDestination needs its own branch
        // here.
        val screen = when (destination) {
            MainDestination.Subscriptions -> SubscriptionActivity::class.java
            MainDestination.Settings -> SettingsActivity::class.java
            MainDestination.Logcat -> LogcatActivity::class.java
            MainDestination.About -> AboutActivity::class.java
        }
        startActivity(Intent(this, screen))
    }

    private fun onAction(action: MainAction) {
        when (action) {
            MainAction.ToggleService -> toggleService()
            MainAction.ShareReport -> ZoodReport.share(this)
            MainAction.ImportFromClipboard -> {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // Only the first clip item is read, and coerceToText turns a non-text item into
                // text. An empty clipboard gives null, which importClipboard reports as nothing
                // found.
                viewModel.importClipboard(clipboard.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString())
            }
            is MainAction.EditServer ->
                startActivity(Intent(this, ServerActivity::class.java).putExtra("guid", action.guid))
            is MainAction.OpenSubscriptionLink -> try {
                // With no app to handle the URL the call throws, and the catch turns that into a
                // toast.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action.url)))
            } catch (e: Exception) {
                Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show()
            }
            else -> viewModel.onAction(action)
        }
    }

    private fun toggleService() {
        when {
            // The running check comes first, so the VPN can be stopped even when no server is
            // selected.
            CoreServiceManager.isRunning() -> CoreServiceManager.stopVService(this)
            MmkvManager.getSelectServer() == null ->
                Toast.makeText(this, "Сначала выберите сервер", Toast.LENGTH_SHORT).show()
            else -> {
                // prepare returns null once the user has already allowed this app, so the service
                // then starts at once.
                val consent = VpnService.prepare(this)
                if (consent != null) vpnConsent.launch(consent) else CoreServiceManager.startVService(this)
            }
        }
    }
}
