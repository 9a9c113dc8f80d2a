/*
 * The host's eyes and hands on a Compose screen under Robolectric: what the semantics of every
 * window (the activity, dialogs, menus) show, taps and typing through their semantics actions, and a
 * PNG of the activity's window.
 */
package com.example.usbtest.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

object Screen {
    private val roots = mutableListOf<ViewRootForTest>()

    /** Called before the activity starts, so that every Compose window is seen. */
    fun track() {
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
    }

    /**
     * Lets the main thread run its messages and frames for a while. The tasks due are run one by
     * one up to a bound, as an open menu keeps asking for frames.
     */
    fun idle() = repeat(20) {
        val looper = shadowOf(Looper.getMainLooper())
        var tasks = 0
        while (!looper.isIdle && tasks++ < 200) looper.runOneTask()
        ShadowSystemClock.advanceBy(Duration.ofMillis(16))
    }

    private val rootOf = mutableMapOf<Int, ViewRootForTest>()

    fun nodes(): List<SemanticsNode> {
        idle()
        val all = mutableListOf<SemanticsNode>()
        roots.filter { it.view.isAttachedToWindow }.forEach { root ->
            fun walk(node: SemanticsNode) { all.add(node); rootOf[node.id] = root; node.children.forEach(::walk) }
            walk(root.semanticsOwner.unmergedRootSemanticsNode)
        }
        return all
    }

    fun text(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).joinToString("")

    fun texts(): List<String> = nodes().map(::text).filter { it.isNotEmpty() }

    /** The node showing exactly this text (the first of several). */
    fun find(text: String): SemanticsNode = nodes().first { text(it) == text }

    /** Clicks the node, or the nearest clickable node around it; with none, a finger taps it. */
    fun click(node: SemanticsNode) {
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        if (n != null) n.config[SemanticsActions.OnClick].action!!.invoke() else tap(node)
        idle()
    }

    /** A finger's tap on the middle of the node. */
    fun tap(node: SemanticsNode) {
        val view = rootOf[node.id]!!.view
        val at = node.boundsInRoot.center
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10L * action, action, at.x, at.y, 0))
            idle()
        }
    }

    fun click(text: String) = click(find(text))

    /** The buttons and switches without text (icons), top to bottom, left to right. */
    fun iconButtons(): List<SemanticsNode> = nodes().filter {
        it.config.getOrNull(SemanticsProperties.Role) != null && text(it).isEmpty() &&
                it.children.none { c -> text(c).isNotEmpty() }
    }.sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))

    fun type(node: SemanticsNode, text: String) {
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Writes a PNG of the activity's window. */
    fun png(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
