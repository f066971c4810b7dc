/*
 * Shows the confirmation dialogs for the destructive actions of the main screen, driven by three
 * flags and one nullable server target that the caller owns. No dialog clears its own state:
 * dismiss and confirm only call back, so the caller must reset the flag or target or the dialog
 * stays up. If several are set at once, all of them are composed together.
 */
package com.belvetec.ang.ui.main

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** The confirmations of the destructive actions; each shows while its flag is set. */
@Composable
fun MainDialogs(
    showDeleteAllConfirm: Boolean,
    onDismissDeleteAll: () -> Unit,
    onConfirmDeleteAll: () -> Unit,
    showRemoveDuplicatesConfirm: Boolean,
    onDismissRemoveDuplicates: () -> Unit,
    onConfirmRemoveDuplicates: () -> Unit,
    showRemoveInvalidConfirm: Boolean,
    onDismissRemoveInvalid: () -> Unit,
    onConfirmRemoveInvalid: () -> Unit,
    pendingServerDelete: ServerDeleteTarget?,
    onDismissServerDelete: () -> Unit,
    onConfirmServerDelete: (String) -> Unit,
) {
    if (showDeleteAllConfirm) {
        ConfirmDialog("Удалить все серверы этой группы?", onDismissDeleteAll, onConfirmDeleteAll)
    }
    if (showRemoveDuplicatesConfirm) {
        ConfirmDialog("Удалить дубликаты серверов этой группы?", onDismissRemoveDuplicates, onConfirmRemoveDuplicates)
    }
    if (showRemoveInvalidConfirm) {
        ConfirmDialog("Удалить серверы, не прошедшие проверку?", onDismissRemoveInvalid, onConfirmRemoveInvalid)
    }
    // The guid is captured from the target, so confirm deletes the server the dialog was opened
    // for.
    pendingServerDelete?.let { target ->
        ConfirmDialog("Удалить сервер «${target.remarks}»?", onDismissServerDelete) { onConfirmServerDelete(target.guid) }
    }
}

@Composable
private fun ConfirmDialog(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // A tap outside, a back press and the cancel button all go to the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Удалить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
