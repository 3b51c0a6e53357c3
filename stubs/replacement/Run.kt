// Part of the replacement for the bus information servers (see ReplacementServer): starts it, then
// the main of the class named first, with the other arguments (README).
package replacement

fun main(args: Array<String>) {
    ReplacementServer.start()
    Class.forName(args.first()).getMethod("main", Array<String>::class.java).invoke(null, args.drop(1).toTypedArray())
}
