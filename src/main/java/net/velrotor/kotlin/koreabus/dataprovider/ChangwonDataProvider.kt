package net.velrotor.kotlin.koreabus.dataprovider

import net.velrotor.kotlin.koreabus.model.Area

/**
 * Changwon's server runs the same software as Cheongju's (see ChangwonScraper).
 */
internal class ChangwonDataProvider : CheongjuDataProvider("http://bus.changwon.go.kr", Area.CHANGWON)
