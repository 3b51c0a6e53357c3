package net.velrotor.android.koreabus.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import net.velrotor.android.incheonBus.R
import net.velrotor.android.incheonBus.databinding.FragmentPlaceholderBinding

/**
 * Shown on the home screen while there is no history and no bookmark. The layout's root gets one
 * image-and-message row per welcome preset, in this order.
 */
class WelcomeFragment : Fragment() {
    private val presets = listOf(
        PlaceholderFragment.Preset.WELCOME,
        PlaceholderFragment.Preset.WELCOME_SEARCH_INFO,
        PlaceholderFragment.Preset.WELCOME_MAP_INFO,
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_welcome, container, false) as ViewGroup

        presets.forEach { preset ->
            val binding = FragmentPlaceholderBinding.inflate(inflater, root, false)
            binding.imageView.setImageResource(preset.imageResID)
            binding.messageTextView.text = preset.text
            root.addView(binding.root)
        }

        return root
    }
}
