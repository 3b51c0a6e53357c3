/*
 * Pairs a name with an optional text value; it is valid only for a non-empty name and prints the
 * value, or an empty string when the value is null.
 */
package net.velrotor.kotlin.koreabus.model

import net.velrotor.kotlin.utility.isNotEmpty

//	이름과 값을 가지는 string 타입이다.
open class TextElement(var name: String, var value: String? = null): InfoElement()
{
	override val type: InfoElementType
		get() = InfoElementType.text

	override fun isValid(): Boolean = String.isNotEmpty(name)

	override fun toString(): String
	{
		return if(value != null) value as String else ""
	}
}
