package com.belvetec.ang.ui.main

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.runtime.saveable.listSaver
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem

sealed interface MainAction {
    data object ToggleService : MainAction
    data object RestartService : MainAction
    data object TestCurrentServer : MainAction
    data object TestAllServers : MainAction
    data object TestRealAllServers : MainAction
    data object SortByTestResults : MainAction
    data object LocateSelectedServer : MainAction
    data object RemoveAllServers : MainAction
    data object RemoveDuplicateServers : MainAction
    data object RemoveInvalidServers : MainAction
    data object ExportAll : MainAction
    data object UpdateSubscriptions : MainAction
    data object DismissQRCodeDialog : MainAction
    data object ImportFromClipboard : MainAction
    data object ShareReport : MainAction

    /** The sites list changed: the running VPN restarts to apply it. */
    data object ApplyRouting : MainAction
    data class RemoveServer(val guid: String) : MainAction
    data class SelectServer(val guid: String) : MainAction
    data class SelectGroup(val groupId: String) : MainAction
    data class EditServer(val guid: String, val profile: ProfileItem) : MainAction
    data class Search(val query: String) : MainAction
    data class OpenSubscriptionLink(val url: String) : MainAction
    data class ShowQRCode(val guid: String) : MainAction
    data class CopyShareLink(val guid: String) : MainAction
    data class CopyFullConfig(val guid: String) : MainAction
}

enum class MainDestination(@StringRes val labelRes: Int, @DrawableRes val iconRes: Int) {
    Subscriptions(R.string.title_subscriptions, R.drawable.ic_subscriptions_24dp),
    Settings(R.string.title_settings, R.drawable.ic_settings_24dp),
    Logcat(R.string.title_logcat, R.drawable.ic_logcat_24dp),
    About(R.string.title_about, R.drawable.ic_about_24dp),
}

enum class MainMoreMenuAction {
    ExportAll,
    TestAll,
    TestAllRealPing,
    SortByTestResults,
    LocateSelected,
    DeleteDuplicate,
    DeleteInvalid,
    DeleteAll,
    UpdateSubscriptions,
    RestartService,
}

/** The server waiting for the user's confirmation to remove it. */
data class ServerDeleteTarget(val guid: String, val remarks: String) {
    companion object {
        val saver = listSaver<ServerDeleteTarget?, String>(
            save = { if (it == null) emptyList() else listOf(it.guid, it.remarks) },
            restore = { if (it.size == 2) ServerDeleteTarget(it[0], it[1]) else null },
        )
    }
}
