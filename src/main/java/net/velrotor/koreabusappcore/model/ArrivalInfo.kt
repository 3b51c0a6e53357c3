/*
 * Immutable content entry for arrival info: display text, style and a score that defaults to 0.
 */
package net.velrotor.koreabusappcore.model

class ArrivalInfo(
    override val text: String,
    override val style: BaseInfo.Content.Style,
    val score: Int = 0
) : BaseInfo.Content
