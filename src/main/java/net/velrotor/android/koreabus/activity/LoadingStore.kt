/*
 * Lets a screen track its pending loadings and cancel them, either all at once by its context id
 * or by name.
 */
package net.velrotor.android.koreabus.activity

import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.utility.Loading

interface LoadingStore {
    val contextId: Int
    val loadingStore: MutableSet<Loading>
}

fun LoadingStore.interruptAllLoadings() {
    KoreaBusApplication.instance.interruptAllLoadings(contextId)
    loadingStore.clear()
}

/**
 * filter returns a separate list, so every loading with the name is interrupted and then removed
 * from the set without changing the set mid-iteration.
 */
fun LoadingStore.interruptLoading(loadingName: String) {
    loadingStore.filter { it.name == loadingName }.apply {
        forEach { it.interrupt() }
        loadingStore.removeAll(toSet())
    }
}
