/*
 * Wraps a BaseInfo record for display. It reads area, type, title, subtitle and the disabled flag
 * straight through, and adds mutable view state: a highlight flag, a refresh flag and an override
 * content. That state decides both which contents are shown and the ranking score. As a result,
 * sorted lists put highlighted items first, then order the rest by the style of the first shown
 * content.
 */
package net.velrotor.android.koreabus.activity

import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.koreabusappcore.model.BaseInfo
import net.velrotor.kotlin.koreabus.model.Area

class ItemViewModel(
    val raw: BaseInfo,
    var associatedItem: BaseInfo? = null,
) : Comparable<ItemViewModel> {
    var isHighlighted: Boolean = false
    var preferredContent: BaseInfo.Content? = null
    val area: Area
        get() = raw.area
    val type: BaseInfo.Type
        get() = raw.type
    val title: String?
        get() = raw.title
    val subtitle: String?
        get() = raw.subtitle
    val isDisabled: Boolean
        get() = raw.isDisabled
    var refreshing: Boolean = false
    var isContentEmphasis: Boolean = true

    /**
     * A preferredContent replaces the raw list, and the refreshing placeholder appears only while
     * refreshing when there is nothing else to show.
     */
    val contents: List<BaseInfo.Content>
        get() = if (refreshing && preferredContent == null && raw.contents.isNullOrEmpty()) {
            listOf(RefreshingContent())
        } else if (preferredContent != null) {
            listOf(preferredContent!!)
        } else {
            raw.contents ?: emptyList()
        }

    private val firstContentStyle: BaseInfo.Content.Style
        get() {
            val contents = contents
            return contents.firstOrNull()?.style ?: BaseInfo.Content.Style.NEUTRAL
        }

    /**
     * Tiers step by 100 and raw.score is added on top, so a non-highlighted item whose first
     * content is POSITIVE, with raw.score 12, scores 412.
     */
    private val score: Int
        get() = (if (isHighlighted) 5 * 100
        else if (firstContentStyle == BaseInfo.Content.Style.POSITIVE) 4 * 100
        else if (firstContentStyle == BaseInfo.Content.Style.NEGATIVE) 3 * 100
        else if (firstContentStyle == BaseInfo.Content.Style.NEUTRAL) 2 * 100
        else if (title != null) 1 * 100
        else 0) + raw.score

    /**
     * Identity is the wrapped record alone, so view state is ignored and hashCode agrees with it.
     */
    override fun equals(other: Any?): Boolean {
        if(other !is ItemViewModel) {
            return false
        } else {
            return raw == other.raw
        }
    }

    /**
     * Subtracting this score from the other's sorts higher scores first; ties fall back to
     * ascending title, with a null title treated as empty.
     */
    override fun compareTo(other: ItemViewModel): Int {
        var compared = other.score - score
        if (compared == 0) compared = (title ?: "").compareTo(other.title ?: "")
        return compared
    }

    override fun hashCode(): Int {
        return raw.hashCode()
    }

    class RefreshingContent : BaseInfo.Content {
        override val text: String = KoreaBusApplication.context.getString(R.string.refreshing)
        override val style: BaseInfo.Content.Style = BaseInfo.Content.Style.NEUTRAL
    }
}
