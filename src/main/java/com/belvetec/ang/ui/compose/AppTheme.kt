package com.belvetec.ang.ui.compose

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

val zoodDisplay = FontFamily(Font(R.font.zood_display))

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(background = Color(0xFF0A0A0A), surface = Color(0xFF141414)),
        content = content,
    )
}

@Composable
fun AppDivider() {
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
}

/**
 * A thin bar at the right edge showing the visible part of [state]. Put it after
 * `verticalScroll(state)`: it draws in the scrolled content's coordinates.
 */
fun Modifier.verticalScrollbar(state: ScrollState): Modifier = drawWithContent {
    drawContent()
    val viewport = state.viewportSize.toFloat()
    if (state.maxValue <= 0 || state.maxValue == Int.MAX_VALUE || viewport <= 0f) return@drawWithContent
    val barHeight = viewport * viewport / (viewport + state.maxValue)
    val top = state.value + state.value * (viewport - barHeight) / state.maxValue
    drawRect(
        color = Color.Gray.copy(alpha = 0.6f),
        topLeft = Offset(size.width - 4.dp.toPx(), top),
        size = Size(3.dp.toPx(), barHeight),
    )
}

@Composable
fun QRCodeDialog(bitmap: Bitmap, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        text = { Image(bitmap.asImageBitmap(), "QR-код", Modifier.size(260.dp)) },
    )
}
