@file:JvmName("JSoupUtilityKt")

package net.velrotor.kotlin.utility

import org.jsoup.nodes.Element

/**
 * Null when no element matches the selector.
 */
fun Element.textFromFirstNodeByTagName(tagName: String): String? {
    return selectFirst(tagName)?.text()
}
