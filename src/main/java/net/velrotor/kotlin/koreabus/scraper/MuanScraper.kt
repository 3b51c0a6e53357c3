/*
 * Runs MokpoScraper's logic with area MUAN and sub-area code "339".
 */
package net.velrotor.kotlin.koreabus.scraper

import net.velrotor.kotlin.koreabus.model.Area

class MuanScraper: MokpoScraper() {
    override val area: Area
        get() = Area.MUAN

    override val subAreaCode: String
        get() = "339"
}
