/*
 * Marks whether a time belongs to the starting or the ending stop, with a sort rank (100 before
 * 200) and a display label.
 */
package net.velrotor.kotlin.koreabus.model

enum class From {
    startingPoint, endingPoint;

    val orderValue: Int
        get() {
            return when(this) {
                From.startingPoint -> 100
                From.endingPoint -> 200
            }
        }
            

    override fun toString(): String {
        return when(this) {
            From.startingPoint -> "기점"
            From.endingPoint -> "종점"
        }
    }
}
