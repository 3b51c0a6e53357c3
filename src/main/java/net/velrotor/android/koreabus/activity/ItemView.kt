/*
 * A FrameLayout row that shows one ItemViewModel as a title, a subtitle, up to two content blocks,
 * type and area icons, a progress bar, a more-menu button and a reorder handle. Setting item,
 * isDragEnabled, isTypeIconVisible, isAreaIconVisible or onItemMenuClickListener stores the value
 * and then calls updateState. updateState re-reads the item and every flag and rewrites all the
 * bound views, so these properties can be set in any order. While item is null, updateState
 * returns at once and the views keep whatever they last showed. The two companion functions turn a
 * content style into a text color or a background drawable.
 */
package net.velrotor.android.koreabus.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import net.velrotor.android.incheonBus.R
import net.velrotor.android.incheonBus.databinding.ViewItemBinding
import net.velrotor.android.koreabus.manager.AreaImageManager
import net.velrotor.android.koreabus.utility.DrawableUtility
import net.velrotor.android.koreabus.utility.asDpToPx
import net.velrotor.android.koreabus.utility.asResIdToColor
import net.velrotor.android.koreabus.utility.asResIdToDimensionPixelSize
import net.velrotor.android.koreabus.utility.setPaddings
import net.velrotor.android.koreabus.utility.isVisible
import net.velrotor.android.koreabus.utility.setVisibilityByEmpty
import net.velrotor.koreabusappcore.model.BaseInfo

class ItemView(context: Context) : FrameLayout(context) {

    /**
     * Inflated without a parent. The init block attaches the root, which is why no attach flag is
     * passed here.
     */
    val binding: ViewItemBinding = ViewItemBinding.inflate(LayoutInflater.from(context))

    var isDragEnabled: Boolean = false
        set(value) {
            field = value
            updateState()
        }

    var item: ItemViewModel? = null
        set(value) {
            field = value
            updateState()
        }

    var onItemMenuClickListener: ((ItemViewModel, View) -> Unit)? = null
        set(value) {
            // The same lambda assigned twice is skipped. The click handler reads item and the
            // listener when the click happens, so later changes to either take effect without
            // registering again.
            if (field === value) return
            field = value

            binding.moreMenuButton.setOnClickListener {
                item?.let { item -> onItemMenuClickListener?.invoke(item, binding.moreMenuButton) }
            }

            updateState()
        }

    var isTypeIconVisible: Boolean = false
        set(value) {
            field = value
            updateState()
        }

    var isAreaIconVisible: Boolean = false
        set(value) {
            field = value
            updateState()
        }

    init {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the row fills the width and wraps its
        // content height.
        addView(binding.root, -1, -2)
        // These go through the setters, but updateState returns early because item is still null
        // during construction.
        isTypeIconVisible = true
        isAreaIconVisible = true
    }

    /**
     * Applies the same value to both the root and the inner container layout.
     */
    fun setPaddings(padding: Int) {
        binding.root.setPaddings(padding)
        binding.containerLayout.setPaddings(padding)
    }

    fun updateState() {
        val item = this.item ?: return

        binding.areaIconImageView.contentDescription = item.area.shortDisplayName

        binding.titleTextView.text = item.title
        binding.subtitleTextView.text = item.subtitle

        // A disabled item fades its title and subtitle to 30% opacity but still shows them.
        binding.titleTextView.alpha = if (item.isDisabled) 0.3f else 1.0f
        binding.subtitleTextView.alpha = if (item.isDisabled) 0.3f else 1.0f

        binding.progressBar.isVisible = item.refreshing

        // A highlighted item gets an outline drawn in the highlighted color, built from values of
        // 2 dp and 5 dp. Otherwise the background is removed, so a reused row drops an old
        // highlight.
        binding.containerLayout.background = if (item.isHighlighted) {
            DrawableUtility.createRoundedRectStroke(
                R.color.highlighted.asResIdToColor(),
                2.asDpToPx,
                5.asDpToPx
            )
        } else {
            null
        }

        // While refreshing, the content backgrounds are dimmed to half opacity alongside the
        // visible progress bar.
        if (item.refreshing) {
            binding.contentBackgroundImageView1.alpha = 0.50f
            binding.contentBackgroundImageView2.alpha = 0.50f
        } else {
            binding.contentBackgroundImageView1.alpha = 1.00f
            binding.contentBackgroundImageView2.alpha = 1.00f
        }

        // When a flag is off, the image is cleared rather than hidden. Visibility is decided
        // later, once all views are filled.
        if (isTypeIconVisible) {
            binding.typeImageView.setImageResource(item.type.imageResID)
        } else {
            binding.typeImageView.setImageDrawable(null)
        }

        if (isAreaIconVisible) {
            binding.areaIconImageView.setImageBitmap(AreaImageManager.bitmapForIcon(item.area))
        } else {
            binding.areaIconImageView.setImageDrawable(null)
        }

        val contentTextViews = arrayOf(
            binding.contentTextView1,
            binding.contentTextView2
        )

        val contentBackgroundImageViews = arrayOf(
            binding.contentBackgroundImageView1,
            binding.contentBackgroundImageView2
        )

        val contentLayouts = arrayOf(
            binding.contentLayout1,
            binding.contentLayout2
        )

        // There are exactly two fixed slots. Contents after the second are ignored, and an absent
        // slot is cleared and its layout hidden. For example, with one content entry, slot 0 shows
        // its text and slot 1 ends with null text and layout.isVisible false.
        repeat(2) { index ->
            val content = item.contents.getOrNull(index)
            val textView = contentTextViews[index]
            val backgroundImageView = contentBackgroundImageViews[index]
            val layout = contentLayouts[index]

            if (content == null) {
                textView.text = null
                backgroundImageView.setImageDrawable(null)
            } else {
                textView.text = content.text
                // Emphasis needs both the item flag and a non-NEUTRAL style. The block then gets a
                // style background, defaultSpacing padding and the fixed emphasis text color.
                if (item.isContentEmphasis && content.style != BaseInfo.Content.Style.NEUTRAL) {
                    val backgroundResID = backgroundResIDFor(content.style)
                    if (backgroundResID != null) {
                        backgroundImageView.setImageResource(backgroundResID)
                    } else {
                        backgroundImageView.setImageDrawable(null)
                    }
                    textView.setPaddings(R.dimen.defaultSpacing.asResIdToDimensionPixelSize())
                    textView.setTextColor(R.color.emphasisBlockText.asResIdToColor())
                } else {
                    // Both branches set background, padding and text color, so a row that moves
                    // between emphasized and plain styles keeps nothing from its previous state.
                    backgroundImageView.setImageBitmap(null)
                    textView.setPaddings(0)
                    textView.setTextColor(contentTextColorFor(content.style))
                }
            }

            layout.isVisible = content != null
        }

        // These run after every image and text above has been assigned, so they see the final
        // contents.
        binding.typeImageView.setVisibilityByEmpty()
        binding.areaIconImageView.setVisibilityByEmpty()
        binding.titleTextView.setVisibilityByEmpty()
        binding.subtitleTextView.setVisibilityByEmpty()
        binding.typeImageView.setVisibilityByEmpty()
        binding.moreMenuButton.isVisible = onItemMenuClickListener != null
        binding.reorderImageView.isVisible = isDragEnabled

        // In drag mode the row gets an opaque default background; otherwise its own background is
        // cleared.
        if (isDragEnabled) {
            this.setBackgroundColor(R.color.defaultBackground.asResIdToColor())
        } else {
            this.background = null
        }
    }

    companion object {
        /**
         * The when covers all three styles, so every style gets a color.
         */
        fun contentTextColorFor(style: BaseInfo.Content.Style): Int = when (style) {
            BaseInfo.Content.Style.NEUTRAL -> R.color.neutralText.asResIdToColor()
            BaseInfo.Content.Style.POSITIVE -> R.color.positive.asResIdToColor()
            BaseInfo.Content.Style.NEGATIVE -> R.color.negative.asResIdToColor()
        }

        fun backgroundResIDFor(style: BaseInfo.Content.Style): Int? = when (style) {
            // null means no background drawable for neutral text.
            BaseInfo.Content.Style.NEUTRAL -> null
            BaseInfo.Content.Style.POSITIVE -> R.drawable.background_for_positive_text
            BaseInfo.Content.Style.NEGATIVE -> R.drawable.background_for_negative_text
        }
    }
}
