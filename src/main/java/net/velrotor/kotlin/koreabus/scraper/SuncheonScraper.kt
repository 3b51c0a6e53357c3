/*
 * Configures the shared inquiry scraper for Suncheon by supplying its Area, its URL prefix, and
 * the fact that its routes have sub-routes.
 */
package net.velrotor.kotlin.koreabus.scraper

import net.velrotor.kotlin.koreabus.model.Area

class SuncheonScraper: InqAbstractScraper() {

    override val area: Area
        get() {
            return Area.SUNCHEON
        }

    override val urlPrefix: String
        get() {
            return "https://bis.sc.go.kr/internet/inq/"
        }

    override val hasSubRoutes: Boolean
        get() {
            return true
        }
}
