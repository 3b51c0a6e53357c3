/*
 * Configures InqAbstractScraper for Shinan with its area, its server base URL and no sub-routes.
 */
package net.velrotor.kotlin.koreabus.scraper

import net.velrotor.kotlin.koreabus.model.Area

class ShinanScraper : InqAbstractScraper() {
    override val area: Area
        get() = Area.SHINAN

    override val hasSubRoutes: Boolean
        get() = false

    /**
     * This prefix ends with a slash, unlike the one in ShinanDataProvider.
     */
    override val urlPrefix: String
        get() = "http://bis.shinan.go.kr/sa/bis/"
}
