package com.belvetec.ang

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.belvetec.ang.ui.main.MainActivity
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowVpnService

/**
 * Plays the phone's part for the app under Robolectric: starts the activities and services that the
 * app starts, answers the VPN consent dialog, allows installing unknown apps, goes back, and drives
 * the Compose screen through its semantics tree (what the unserved compose test rule would do).
 */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    val activities = ArrayDeque<ActivityController<out Activity>>()
    var service: ServiceController<out Service>? = null

    /** Intents handed to other apps (browser, share sheet, system settings). */
    val handedOut = mutableListOf<Intent>()

    val top: Activity get() = activities.last().get()

    fun start(): Host {
        // Compose's main dispatcher outlives a test; Robolectric drops its queued frame when one
        // ends, and its "scheduled" flags would then stay set and freeze every later screen.
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        d.javaClass.declaredFields.filter { it.type == Boolean::class.java }.forEach { it.isAccessible = true; it.setBoolean(d, false) }
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        // The hero's ring spins forever: frames come only as the clock moves, or idling never ends.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        activities += Robolectric.buildActivity(MainActivity::class.java).setup()
        return settle()
    }

    /** Runs the main looper for [ms] of clock time while background work gets real time. */
    fun settle(ms: Long = 400): Host {
        repeat((ms / 50).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Lazy lists and the pager place their items when drawn, which no display does here.
            top.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width.coerceAtLeast(1), it.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))) }
            Thread.sleep(10)
            pump()
        }
        return this
    }

    /** Waits up to [ms] for [cond] while settling. */
    fun until(ms: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            settle(100)
            if (cond()) return true
        }
        return false
    }

    private fun pump() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            val cls = intent.component?.takeIf { it.packageName == app.packageName }?.className
            when {
                cls != null -> activities += Robolectric.buildActivity(
                    Class.forName(cls).asSubclass(Activity::class.java), intent,
                ).setup()
                intent.action == "android.net.vpn.PREPARE" ->
                    shadowOf(top).receiveResult(intent, Activity.RESULT_OK, null)
                else -> {
                    handedOut += intent
                    if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    }
                }
            }
        }
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val s = service ?: Robolectric.buildService(
                Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent,
            ).create().also { service = it }
            s.withIntent(intent).startCommand(0, 1)
        }
        if (shadow.nextStoppedService != null || service?.get()?.let { shadowOf(it).isStoppedBySelf } == true) {
            service?.destroy()
            service = null
        }
        while (activities.size > 1 && top.isFinishing) activities.removeLast().pause().stop().destroy()
    }

    fun back(): Host {
        top.onBackPressed()
        return settle()
    }

    private fun roots(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v.semanticsOwner.unmergedRootSemanticsNode
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Dialogs and popups live in their own windows, above the activity's.
        val wm = WindowManagerGlobal.getInstance()
        val below = activities.dropLast(1).map { it.get().window.decorView }
        (listOf(top.window.decorView) + wm.viewRootNames.mapNotNull(wm::getRootView) - below.toSet()).distinct().forEach(::walk)
        return out
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The texts and content descriptions on the screen, in tree order. */
    fun texts(): List<String> = roots().flatMap { r -> r.all().flatMap { it.words() } }.filter { it.isNotBlank() }

    private fun find(text: String): SemanticsNode =
        roots().flatMap { it.all() }.lastOrNull { n -> n.words().any { it == text } }
            ?: roots().flatMap { it.all() }.lastOrNull { n -> n.words().any { it.contains(text) } }
            ?: error("no node shows \"$text\" among ${texts()}")

    private fun SemanticsNode.upTo(has: (SemanticsNode) -> Boolean): SemanticsNode {
        var n: SemanticsNode? = this
        while (n != null && !has(n)) n = n.parent
        return n ?: error("nothing to act on around ${words()}")
    }

    fun tap(text: String): Host = act(text, SemanticsActions.OnClick)

    /** A long press. */
    fun hold(text: String): Host = act(text, SemanticsActions.OnLongClick)

    private fun act(text: String, on: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>): Host {
        find(text).upTo { it.config.getOrNull(on) != null }.config[on].action!!.invoke()
        return settle()
    }

    fun type(field: String, text: String): Host {
        val node = find(field).upTo { it.config.getOrNull(SemanticsActions.SetText) != null }
        node.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        return settle()
    }

    fun clipboard(): String? =
        app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()
}
