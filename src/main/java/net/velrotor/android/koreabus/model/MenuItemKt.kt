/*
 * Holds the counter that numbers MenuItem IDs and shows a popup menu built from a list of MenuItem
 * values.
 */
package net.velrotor.android.koreabus.model

import android.content.Context
import android.view.Menu
import android.view.View

import androidx.appcompat.widget.PopupMenu

var menuIDCursor = 1

fun Menu.add(item: MenuItem, order: Int) {
    add(0, item.id, order, item.title)
}

fun showPopupMenu(
        context: Context,
        anchor: View,
        menuItems: List<MenuItem>,
        onSelectedListener: (Int) -> Boolean
) {
    PopupMenu(context, anchor).run {
        // Passing the list index as order shows the items in list order.
        menuItems.forEachIndexed { index, menuItem ->
            menu.add(menuItem, index)
        }
        setOnMenuItemClickListener { onSelectedListener(it.itemId) }
        show()
    }
}
