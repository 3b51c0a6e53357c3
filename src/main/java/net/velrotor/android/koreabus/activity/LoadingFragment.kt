/*
 * Shows a loading message under a progress bar. messageText keeps the message at all times; its
 * setter writes through to the text view only while one is held, and onViewCreated copies the
 * stored value in, so a message set early still appears.
 */
package net.velrotor.android.koreabus.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication

/**
 * A progress bar with a message under it.
 */
class LoadingFragment : Fragment() {
    private var messageTextView: TextView? = null

    /**
     * May be set before the view exists; onViewCreated shows the latest value.
     */
    var messageText: CharSequence = KoreaBusApplication.context.getString(R.string.loading)
        set(value) {
            field = value
            messageTextView?.text = value
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_loading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        messageTextView = view.findViewById(R.id.messageTextView)
        messageTextView?.text = messageText
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Dropping the reference stops the setter writing to a destroyed view; the next
        // onViewCreated finds the view again.
        messageTextView = null
    }
}
