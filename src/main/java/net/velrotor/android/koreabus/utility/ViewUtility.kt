/*
 * Provides View helpers for margins, padding, visibility, detaching a view and showing the soft
 * keyboard.
 */
package net.velrotor.android.koreabus.utility

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

/**
 * Does nothing when the layout params are not margin params.
 */
fun View.setTopMargin(value: Int) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let { marginLayoutParams ->
        marginLayoutParams.topMargin = value
    }
}

fun View.setPaddings(padding: Int) {
    setPadding(padding, padding, padding, padding)
}

/**
 * Hiding uses GONE, so the view also gives up its layout space, and an INVISIBLE view reads as
 * false.
 */
var View.isVisible: Boolean
    get() {
        return this.visibility == View.VISIBLE
    }
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }

/**
 * Does nothing when the parent is not a ViewGroup.
 */
fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

fun TextView.setVisibilityByEmpty() {
    isVisible = this.text.isNotEmpty()
}

/**
 * Hides the view when it has no drawable.
 */
fun ImageView.setVisibilityByEmpty() {
    isVisible = this.drawable != null
}

fun View.showKeyboard() {
    val context = context ?: return
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_IMPLICIT marks this as an implicit request rather than one the user explicitly made.
    inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}
