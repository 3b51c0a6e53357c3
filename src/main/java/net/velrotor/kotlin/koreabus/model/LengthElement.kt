/*
 * Holds a length in kilometres parsed from text and renders it with one decimal place and a km
 * suffix.
 */
package net.velrotor.kotlin.koreabus.model

import java.util.Locale

import net.velrotor.kotlin.utility.substringBefore

class LengthElement(
    var lengthKilometer: Double? = null
): InfoElement() {

    override val type: InfoElementType get() = InfoElementType.length

    override fun toString(): String {
        return "${"%.1f".format(lengthKilometer)}km"
    }

    override fun isValid(): Boolean {
        return this.lengthKilometer != null
    }

    fun parse(string: String): LengthElement {
        // Text that doesn't parse as a number sets the length to null, which makes isValid false.
        this.lengthKilometer = string.lowercase(Locale.getDefault()).trim().substringBefore("km").toDoubleOrNull()
        return this
    }
}
