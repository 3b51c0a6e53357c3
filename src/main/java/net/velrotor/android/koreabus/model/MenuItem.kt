/*
 * Defines the popup menu entries, each with a localized title and a menu ID taken from the shared
 * counter menuIDCursor as its constants are built.
 */
package net.velrotor.android.koreabus.model

import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication

/**
 * Constants are built in declaration order, so with the counter starting at 1 RENAME gets ID 1,
 * DELETE 2 and TEST 13; titles are read once, so KoreaBusApplication.context must be set before
 * MenuItem is first used.
 */
enum class MenuItem(val title: String, val id: Int = menuIDCursor++) {
    RENAME(KoreaBusApplication.context.getString(R.string.rename)),
    DELETE(KoreaBusApplication.context.getString(R.string.delete)),
    REORDER(KoreaBusApplication.context.getString(R.string.reorder)),
    START_BUS_STOP_INFO_ACTIVITY(KoreaBusApplication.context.getString(R.string.bus_stop_info)),
    START_ROUTE_INFO_ACTIVITY(KoreaBusApplication.context.getString(R.string.route_info)),
    ADD_ARRIVAL_INFO_TO_BOOKMARK(KoreaBusApplication.context.getString(R.string.add_arrival_info_to_bookmark)),
    ADD_ARRIVAL_INFO_TO_NOTIFICATION_BAR(KoreaBusApplication.context.getString(R.string.add_arrival_info_to_notification_bar)),
    REMOVE_ALL_CACHE(KoreaBusApplication.context.getString(R.string.remove_all_cache)),
    REMOVE_ALL_HISTORY(KoreaBusApplication.context.getString(R.string.remove_all_history)),
    BACKUP_BOOKMARK_TO_FILE(KoreaBusApplication.context.getString(R.string.backup_bookmark_to_file)),
    RESTORE_BOOKMARK_FROM_FILE(KoreaBusApplication.context.getString(R.string.restore_bookmark_from_file)),
    NOTICE(KoreaBusApplication.context.getString(R.string.notice)),

    TEST("Test")
}
