/*
 * Parses free text into a company name and a phone number. The element counts as valid when either
 * part is present, and toString prints the name followed by the number in parentheses.
 */
package net.velrotor.kotlin.koreabus.model

import net.velrotor.kotlin.utility.isNotEmpty
import net.velrotor.kotlin.utility.matches
import net.velrotor.kotlin.utility.removeAll
import net.velrotor.kotlin.utility.removeEmptyBrackets

open class CompanyElement(var name: String? = null, var phoneNumber: String? = null)
    : InfoElement() {

    override val type
        get() = InfoElementType.company

    override fun isValid(): Boolean = String.isNotEmpty(name) || String.isNotEmpty(phoneNumber)

    /**
     * Existing fields are overwritten only when something is found. For example, "Foo Bus
     * (031-123-4567)" gives the phone number 031-123-4567, and the leftover text, with empty
     * brackets stripped, gives the name "Foo Bus".
     */
    fun parse(string: String) : CompanyElement {
        var tempString = string

        var phoneNumberMatches = tempString.matches("\\d+-\\d+(-\\d+){0,1}")
        if (phoneNumberMatches.isNotEmpty()) {
            phoneNumber = phoneNumberMatches.first()
            tempString = tempString.removeAll(phoneNumberMatches.first())

        }

        val trimmedName = tempString.removeEmptyBrackets().trim()
        if (trimmedName.isNotEmpty()) name = trimmedName

        return this
    }

    override fun toString(): String {
        val components = mutableListOf<String>()

        name?.let { components.add(it) }
        phoneNumber?.let { components.add("($it)") }

        return components.joinToString("")
    }
}
