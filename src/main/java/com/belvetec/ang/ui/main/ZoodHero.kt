/*
 * Draws the collapsible top section of the main screen: a status title, a dashed ring that spins
 * around a round power button, and a card naming the selected server. The caller supplies the run
 * state, a status line, the selected guid and a collapse fraction, and taps come back only through
 * onAction as ToggleService or TestCurrentServer. A coroutine re-reads the selected server from
 * MmkvManager every two seconds, so the card's name can change even when the caller does not
 * recompose. Each size, stroke width and label opacity is computed from the one clamped collapse
 * value, which drives the whole shrink animation.
 */
package com.belvetec.ang.ui.main

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ZoodRouting
import com.belvetec.ang.ui.compose.zoodDisplay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.cos
import kotlin.math.sin

/**
 * Ring, glyph, button border and status dot all switch between foregroundColor and dimColor based
 * on isRunning.
 */
private val foregroundColor = Color(0xFFF2F2F2)
private val ZMuted = Color(0xFFA3A3A3)
private val ZCard = Color(0xFF141414)
private val ZCardBorder = Color(0xFF2B2B2B)

private val buttonBackgroundColor = Color(0xFF0C0C0C)
/**
 * Also fills the ring's marker dots, so the dashes under each dot are hidden.
 */
private val backgroundColor = Color(0xFF0A0A0A)
// тусклое кольцо, когда сервис выключен
private val dimColor = Color(0xFF4A4A4A)

/** Сколько прокрутки уходит, чтобы hero схлопнулся. */
internal val ZoodHeroCollapseRange: Dp = 153.dp

/**
 * collapse: 0f = полноразмерный hero, 1f = компактный «мини-хедер».
 * Переменные размеры плавно интерполируются.
 */
@Composable
fun ZoodHero(
    isRunning: Boolean,
    displayText: String,
    selectedGuid: String?,
    onAction: (MainAction) -> Unit,
    modifier: Modifier = Modifier,
    collapse: Float = 0f,
) {
    // реактивно следит за выбранным сервером (обновляет имя раз в 2с)
    val liveGuid = remember { mutableStateOf(selectedGuid) }
    // Keyed on selectedGuid, so a new guid from the caller cancels the old loop and starts a new
    // one. The first assignment shows the new guid at once instead of after a two second wait. The
    // loop never returns and stops only by cancellation.
    LaunchedEffect(selectedGuid) {
        liveGuid.value = selectedGuid
        while (true) {
            delay(2_000)
            // The storage read runs off the main thread, but the state write that follows happens
            // back in the effect's context.
            val g = withContext(Dispatchers.IO) { MmkvManager.getSelectServer() }
            // When storage holds no selection, the caller's guid is kept rather than clearing the
            // card.
            liveGuid.value = g ?: selectedGuid
        }
    }
    // Keyed on the guid value, so decoding runs again only when the polled guid actually changes.
    // It runs during composition, not on the IO dispatcher.
    val serverName = remember(liveGuid.value) {
        val profile = liveGuid.value?.let { MmkvManager.decodeServerConfig(it) }
        // A null at any step (no profile, no subscription, no url, no name) leaves subName null.
        // substringBefore keeps only the text before the first space, or the whole string if there
        // is none.
        val subName = profile?.let { MmkvManager.decodeSubscription(it.subscriptionId) }
            ?.url?.let { ZoodRouting.ownSubName(it) }?.substringBefore(' ')
        val server = profile?.remarks?.takeIf { it.isNotBlank() }
        // Blank or missing remarks give the placeholder even when a profile exists. For example,
        // subName "Alpha" and remarks "Node1" give "Alpha  Node1", joined by two spaces.
        server?.let { if (subName != null) "$subName  $it" else it } ?: "Сервер не выбран"
    }

    // Clamping stops out-of-range collapse values from extrapolating sizes past their end points,
    // including below zero.
    val c = collapse.coerceIn(0f, 1f)
    // подписи (заголовок/статус/кнопка) гаснут раньше базовой анимации, чтобы ушли из видимой зоны
    // до того как контейнер усечёт их через clipToBounds
    val ui = (1f - c * 2.5f).coerceIn(0f, 1f)
    // Example at c = 0.5: the ring block is 190 + (76 − 190) · 0.5 = 133dp.
    val circleSize = lerp(190.dp, 76.dp, c)        // блок с кольцом
    val ringSize = lerp(132.dp, 58.dp, c)          // сама кнопка-колесо
    val glyphSize = lerp(40.dp, 26.dp, c)          // глиф «⏻»
    val vGap = lerp(10.dp, 4.dp, c)
    val ringColor = if (isRunning) foregroundColor else dimColor

    // The transition keeps running while the service is off. Only its value is ignored. One turn
    // takes 24 000 ms, which is 15° per second.
    val inf = rememberInfiniteTransition(label = "ring")
    val spin by inf.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(24_000, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "spin",
    )
    // кольцо вращается только когда соединение активно — фиксируем, когда выключено
    val rotation = if (isRunning) spin else 0f

    // The bottom padding shrinks from 12dp to 8dp as the hero collapses.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .padding(top = 4.dp, bottom = lerp(12.dp, 8.dp, c)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // подписи анимированно схлопываются через высоту+clip (а не возникают/исчезают мгновенно)
        Box(Modifier.height(lerp(16.dp, 0.dp, c)).clipToBounds().alpha(ui), contentAlignment = Alignment.Center) {
            // At c = 0.4 this label's alpha is already 0, while its box is still lerp(16, 0, 0.4)
            // = 9.6dp tall.
            Text("СТАТУС", color = ZMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 3.sp)
        }
        // The state title stays visible at every collapse value. Its font shrinks from 26sp at c =
        // 0 to 19sp at c = 1.
        Text(
            if (isRunning) "В ТУННЕЛЕ" else "ОТКЛЮЧЕНО",
            color = if (isRunning) foregroundColor else ZMuted,
            fontSize = (26f - 7f * c).sp,
            fontFamily = zoodDisplay, fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
        )
        // The same vGap sits below the button block, so the ring stays evenly spaced between title
        // and card.
        Spacer(Modifier.height(vGap))

        // Canvas рисует пунктирное кольцо с тремя точками; оно крутится, пока туннель активен.
        // В центре кольца — круглая кнопка вкл/выкл. При collapse блок плавно сжимается.
        Box(Modifier.size(circleSize), contentAlignment = Alignment.Center) {
            // Only this Canvas is rotated, so the ring spins around the block's centre while the
            // button inside stays still.
            Canvas(Modifier.size(circleSize).rotate(rotation)) {
                val dot = lerp(6.dp, 4.dp, c).toPx()
                val ringW = lerp(2.5.dp, 2.dp, c).toPx()
                // Subtracting the dot radius plus 2dp keeps the marker dots inside the canvas. At
                // c = 0 that gives 95 − 6 − 2 = 87dp, which is well outside the 66dp radius of the
                // button. The dash and gap lengths both equal the dot radius.
                val radius = size.minDimension / 2f - dot - 2.dp.toPx()
                val cx = size.width / 2f
                val cy = size.height / 2f
                // пунктирное кольцо
                drawCircle(
                    color = ringColor, radius = radius, center = Offset(cx, cy),
                    style = Stroke(width = ringW, pathEffect = PathEffect.dashPathEffect(floatArrayOf(dot, dot))),
                )
                // Three markers spaced 120° apart. The canvas y axis points down, so −90° is
                // straight up: cos = 0 and sin = −1 give (cx, cy − radius).
                listOf(-90f, 30f, 150f).forEach { angle ->
                    val rad = Math.toRadians(angle.toDouble())
                    val center = Offset(cx + cos(rad).toFloat() * radius, cy + sin(rad).toFloat() * radius)
                    // Each dot is filled with the background first to hide the dashes, then
                    // outlined in ringColor, so the markers look hollow.
                    drawCircle(color = backgroundColor, radius = dot, center = center)
                    drawCircle(color = ringColor, radius = dot, center = center, style = Stroke(width = ringW))
                }
            }

            // кнопка в центре кольца — тап переключает VPN.
            // Внутри — глиф питания и подпись ОТКЛЮЧИТЬ/ВКЛЮЧИТЬ.
            Surface(
                onClick = { onAction(MainAction.ToggleService) },
                modifier = Modifier.size(ringSize).semantics {
                    role = Role.Button
                    // The description names the action a tap will perform, not the current state.
                    contentDescription = if (isRunning) "Отключить VPN" else "Включить VPN"
                },
                shape = CircleShape,
                color = buttonBackgroundColor,
                border = BorderStroke(lerp(3.dp, 2.dp, c), ringColor),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Canvas(Modifier.size(glyphSize)) {
                        // The stroke is centred on the path, so the arc is inset by the full
                        // stroke plus 2dp to keep it from being clipped at the canvas edge.
                        val stroke = lerp(3.5.dp, 2.5.dp, c).toPx()
                        val inset = 2.dp.toPx() + stroke
                        // дуга-«колесо» с разрывом сверху, палочка выходит из разрыва вниз
                        drawArc(
                            color = ringColor, startAngle = -60f, sweepAngle = 300f, useCenter = false,
                            topLeft = Offset(inset, inset), size = Size(size.width - inset * 2, size.height - inset * 2),
                            style = Stroke(width = stroke, cap = StrokeCap.Square),
                        )
                        // The arc runs from −60° to 240°, which leaves a 60° gap centred on −90°
                        // (the top). This vertical line runs from 1dp below the top edge to the
                        // centre, through that gap.
                        drawLine(color = ringColor, start = Offset(size.width / 2f, 1.dp.toPx()),
                            end = Offset(size.width / 2f, size.height / 2f), strokeWidth = stroke, cap = StrokeCap.Square)
                    }
                    // подпись кнопки (ОТКЛЮЧИТЬ/ВКЛЮЧИТЬ) гаснет с hero; место занимает только пока видна.
                    if (ui > 0f) {
                        // The gap and label height scale with ui, so the button's content shrinks
                        // along with it. From c ≥ 0.4 this branch is skipped and the glyph is
                        // centred on its own.
                        Spacer(Modifier.height(6.dp * ui))
                        Box(Modifier.height(16.dp * ui).clipToBounds().alpha(ui), contentAlignment = Alignment.Center) {
                            Text(
                                if (isRunning) "ОТКЛЮЧИТЬ" else "ВКЛЮЧИТЬ",
                                color = foregroundColor, fontSize = 12.sp,
                                fontFamily = zoodDisplay, fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp,
                            )
                        }
                    }
                }
            }
        }

        // Matches the gap above the ring block.
        Spacer(Modifier.height(vGap))
        // карточка «текущий сервер»: тап → проверить текущий сервер.
        // Имя — с префиксом подписки; под ним строка displayText.
        Row(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .background(ZCard, RoundedCornerShape(14.dp))
                .border(1.dp, ZCardBorder, RoundedCornerShape(14.dp))
                .clickable(
                    onClickLabel = "Проверить текущий сервер",
                    onClick = { onAction(MainAction.TestCurrentServer) },
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The status dot uses the same on/off colour rule as the ring.
            Box(Modifier.size(10.dp).background(if (isRunning) foregroundColor else dimColor, CircleShape))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text all the remaining width, so a long name ends with an
            // ellipsis instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(
                    serverName,
                    color = foregroundColor, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The caller's status line is limited to two lines. Unlike the name, it does not
                // depend on the polling loop.
                Text(
                    displayText,
                    color = ZMuted, fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
