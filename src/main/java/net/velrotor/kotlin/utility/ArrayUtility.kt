/*
 * Pairs each dash-prefixed option with the next argument, so -a x y -b gives (-a,x), (null,y) and
 * (-b,null).
 */
package net.velrotor.kotlin.utility

fun Array<String>.asCommandArguments() : Array<Pair<String?, String?>> {
    var list = arrayListOf<Pair<String?, String?>>()
    var optName : String? = null

    for(arg in this) {
        if(arg.startsWith("-")) {
            optName = arg
            continue
        }

        val pair = optName to arg

        list.add(pair)

        optName = null
    }

    if(optName != null) list.add(optName to null)

    return list.toTypedArray()
}
