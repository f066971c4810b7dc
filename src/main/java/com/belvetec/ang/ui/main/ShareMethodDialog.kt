/*
 * Offers the share and remove choices for one server in a dialog. Each choice dismisses the dialog
 * before it runs its action. QR code and link are left out for complex config types, and the full
 * core config is offered only when advanced is true.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.extension.isComplexType

/** Ways to share one server; [advanced] adds the full core config. */
@Composable
fun ShareMethodDialog(
    guid: String,
    profile: ProfileItem,
    advanced: Boolean,
    onDismiss: () -> Unit,
    onAction: (MainAction) -> Unit,
    onRequestRemove: (String, String) -> Unit,
) {
    @Composable
    fun Choice(label: String, run: () -> Unit) = TextButton(onClick = {
        onDismiss()
        run()
    }) { Text(label) }

    // The title falls back to the server address when the remarks are blank.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(profile.remarks.ifBlank { profile.server }) },
        text = {
            Column {
                if (!profile.configType.isComplexType()) {
                    Choice("QR-код") { onAction(MainAction.ShowQRCode(guid)) }
                    Choice("Скопировать ссылку") { onAction(MainAction.CopyShareLink(guid)) }
                }
                if (advanced) Choice("Скопировать полную конфигурацию") { onAction(MainAction.CopyFullConfig(guid)) }
                // Nothing is removed here; the guid and remarks are handed to onRequestRemove.
                Choice("Удалить") { onRequestRemove(guid, profile.remarks) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}
