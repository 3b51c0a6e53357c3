/*
 * Configures the inherited inq provider for the Boseong area and its service URL prefix.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import net.velrotor.kotlin.koreabus.model.Area

class BoseongDataProvider : InqAbstractDataProvider() {
    override val area: Area = Area.BOSEONG
    override val urlPrefix: String = "https://bis.sc.go.kr/inq"
}
