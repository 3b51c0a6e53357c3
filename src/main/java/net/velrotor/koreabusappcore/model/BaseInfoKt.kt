/*
 * True only when contents is non-null and some entry is POSITIVE; null contents give false.
 */
@file:JvmName("BaseInfoKt")

package net.velrotor.koreabusappcore.model

val BaseInfo.hasPositiveContent: Boolean get() {
    return contents?.any { it.style == BaseInfo.Content.Style.POSITIVE } == true
}
