/*
 * Stores BaseInfo items in an Intent as Gson JSON strings under fixed extra keys. The main item is
 * cloned before it is serialized, while the referrer item is serialized as is.
 */
package net.velrotor.android.koreabus.utility

import android.content.Intent
import com.google.gson.Gson
import net.velrotor.koreabusappcore.model.BaseInfo

fun Intent.putItemExtra(item: BaseInfo) {
    val itemClone = item.clone()
    val itemJsonString = Gson().toJson(itemClone)
    putExtra("ITEM_JSON_STRING", itemJsonString)
}

fun Intent.putReferrerItemExtra(referrerItem: BaseInfo) {
    val referrerItemJsonString = Gson().toJson(referrerItem)
    putExtra("REFERRER_ITEM_JSON_STRING", referrerItemJsonString)
}
