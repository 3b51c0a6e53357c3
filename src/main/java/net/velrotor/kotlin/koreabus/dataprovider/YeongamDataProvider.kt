/*
 * Reuses MokpoDataProvider's inherited behaviour, overriding only the area (YEONGAM) and the
 * sub-area code ("338").
 */
package net.velrotor.kotlin.koreabus.dataprovider

import net.velrotor.kotlin.koreabus.model.Area

class YeongamDataProvider : MokpoDataProvider() {
    override val area: Area
        get() = Area.YEONGAM
    override val subAreaCode: String
        get() = "338"
}
