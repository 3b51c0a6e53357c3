/*
 * Extension functions on Activity for common dialogs, a short toast, a prompt that leads to a
 * search, and hiding the soft keyboard. Each builds and shows its UI at once. The dialog callbacks
 * run only when the positive button is pressed, and the negative button just dismisses.
 */
@file:JvmName("SuperActivityKt")

package net.velrotor.android.koreabus.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.Editable
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import net.velrotor.android.incheonBus.R
import net.velrotor.android.incheonBus.databinding.ViewSingleLineTextInputBinding
import net.velrotor.android.koreabus.Action
import net.velrotor.android.koreabus.utility.showKeyboard
import net.velrotor.koreabusappcore.model.BaseInfo

fun Activity.showSingleEditTextAlert(
        title: String? = null,
        message: String? = null,
        hint: CharSequence? = null,
        defaultText: CharSequence? = null,
        positiveHandler: ((Editable) -> Unit)?
) {
    val binding = ViewSingleLineTextInputBinding.inflate(layoutInflater, null, false)
    binding.editText.hint = hint
    // Prefilling is optional; without it the field stays empty and only the hint shows.
    defaultText?.let {
        binding.editText.text = Editable.Factory.getInstance().newEditable(defaultText)
    }

    val listener = DialogInterface.OnClickListener { _, which ->
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                // Passes the live Editable as it is at the moment OK is pressed.
                positiveHandler?.invoke(binding.editText.text)
            }
        }
    }

    AlertDialog.Builder(this)
        .setView(binding.root)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, null)
        .show()
    // Requested after show so the keyboard comes up together with the dialog's input field.
    binding.root.showKeyboard()
}

fun Activity.showConfirmDialog(
        title: String? = null,
        message: String? = null,
        positiveButtonText: String? = null,
        negativeButtonText: String? = null,
        positiveHandler: (() -> Unit)? = null
) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton((positiveButtonText ?: getString(android.R.string.ok))) { _, _ ->
            positiveHandler?.invoke()
        }
        .setNegativeButton((negativeButtonText ?: getString(android.R.string.cancel)), null)
        .show()
}

fun Activity.toast(text: CharSequence) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun Activity.showAlertToSearchItemRequired(item: BaseInfo) {
    showConfirmDialog(
        message = getString(R.string.item_is_not_exists_in_db),
    ) {
        // On confirm, starts an activity by the search action string, passing the item's area
        // code, type code and title as extras.
        Intent(Action.SEARCH.string).apply {
            putExtra("AREA_CODE", item.area.code)
            putExtra("SEARCH_FILTER_TYPE", item.type.code)
            putExtra("KEYWORD", item.title)
        }.let { startActivity(it) }
    }
}

fun Activity.hideKeyboard() {
    // Does nothing when no view has focus or the focused view has no window token.
    currentFocus?.windowToken?.let {
        getSystemService(Context.INPUT_METHOD_SERVICE)
            .let { it as InputMethodManager }
            .hideSoftInputFromWindow(it, 0)
    }
}
