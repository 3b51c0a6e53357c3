/*
 * A CompanyElement reported as the garage type, so it sorts and is headed as a garage.
 */
package net.velrotor.kotlin.koreabus.model

open class GarageElement(
    name: String?,
    phoneNumber: String?
) : CompanyElement(
    name,
    phoneNumber
) {
    override val type: InfoElementType
        get() = InfoElementType.garage
}
