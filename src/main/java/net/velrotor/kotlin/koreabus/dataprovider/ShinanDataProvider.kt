/*
 * Supplies the Shinan area and its bus information server base URL to the inherited
 * InqAbstractDataProvider behaviour.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import net.velrotor.kotlin.koreabus.model.Area

class ShinanDataProvider : InqAbstractDataProvider() {
    override val area: Area
        get() = Area.SHINAN

    override val urlPrefix: String
        get() = "http://bis.shinan.go.kr/sa/bis"
}
