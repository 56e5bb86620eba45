package com.cybevex.callnotespro.ui

import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Compose 1.0 has no ui-test: the tests reach the editor's composables through the semantics of
 * the Compose views in the view tree (the activity's, and those of its dialogs and menus).
 */
object ComposeTree {
    private val roots = mutableListOf<ViewRootForTest>()

    fun track() {
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
    }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { flatten(it) }

    /**
     * Lets the main looper run. A device draws every frame, and drawing lays out what changed (the
     * rows of a lazy list are composed then); nothing draws here, so a root with layout pending
     * asks for a layout pass instead.
     */
    fun idle() {
        ShadowLooper.idleMainLooper()
        roots.filter { it.hasPendingMeasureOrLayout }.forEach { it.view.requestLayout() }
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
    }

    fun nodes(): List<SemanticsNode> {
        idle()
        return roots.filter { it.view.isAttachedToWindow }.flatMap { flatten(it.semanticsOwner.rootSemanticsNode) }
    }

    fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    fun dump(): String = nodes().joinToString("\n") { n ->
        "${n.id} ${texts(n)} click=${n.config.getOrNull(SemanticsActions.OnClick) != null} bounds=${n.boundsInWindow}"
    }

    fun find(text: String): SemanticsNode = nodes().firstOrNull { text in texts(it) }
        ?: throw AssertionError("no node with \"$text\" in\n" + dump())

    fun exists(text: String) = nodes().any { text in texts(it) }

    fun click(text: String) = click(find(text))

    fun click(node: SemanticsNode) = perform(node, SemanticsActions.OnClick)

    fun longClick(text: String) = perform(find(text), SemanticsActions.OnLongClick)

    /** Runs [action] of [node], or of its nearest ancestor that has it. */
    private fun perform(node: SemanticsNode, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>) {
        generateSequence(node) { it.parent }.first { action in it.config }.config[action].action!!.invoke()
        idle()
    }

    private fun clickable(n: SemanticsNode) = n.config.getOrNull(SemanticsActions.OnClick) != null

    /** The icon-only buttons of the top bar, left to right (back, favourite, tags, delete, share, menu). */
    fun topBarIcons(): List<SemanticsNode> =
        nodes().filter { clickable(it) && texts(it).isEmpty() && it.boundsInWindow.bottom <= 56f }.sortedBy { it.boundsInWindow.left }

    /** The first icon-only button below the node with [text]. */
    fun iconBelow(text: String): SemanticsNode {
        val bottom = find(text).boundsInWindow.bottom
        return nodes().first { clickable(it) && texts(it).isEmpty() && it.boundsInWindow.top >= bottom }
    }

    fun type(label: String, text: String) {
        find(label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }
}
