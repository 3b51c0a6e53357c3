/*
 * Wraps a mutable list of routes so it can be iterated and deduplicated. Call fix() once every
 * add() is done, so that the merged arrival infos include all of the routes added.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import net.velrotor.kotlin.koreabus.model.Route

class Routes(val list: MutableList<Route> = mutableListOf()) : Iterable<Route> {
    fun add(route: Route) {
        list.add(route)
    }

    // Merges equal routes, collecting their arrival infos on the first occurrence
    fun fix() {
        // The original order of first occurrences is kept: [A, B, A'] with A == A' becomes [A, B],
        // and A' arrival infos are appended to A.
        val list = mutableListOf<Route>()
        this.list.forEach { route ->
            run not@{
                list.forEach {
                    if (it == route) {
                        it.arrivalInfos.addAll(route.arrivalInfos)
                        return@not
                    }
                }
                list.add(route)
            }
        }
        this.list.clear()
        this.list.addAll(list)
    }

    override fun iterator(): Iterator<Route> {
        return list.iterator()
    }
}
