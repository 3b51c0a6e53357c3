/*
 * Points the shared Inq provider logic at Suncheon's area and inquiry site.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import net.velrotor.kotlin.koreabus.model.Area

class SuncheonDataProvider : InqAbstractDataProvider() {
    override val area get() = Area.SUNCHEON
    override val urlPrefix get() = "https://bis.sc.go.kr/internet/inq"
}
