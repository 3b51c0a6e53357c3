package replacement

import net.velrotor.kotlin.koreabus.model.Area

/** Boseong runs on Suncheon's host under /inq; its scraper reads each route's sub-routes (searchBusRouteList2.do). */
class BoseongServerTest : InqAreaChecks("BOSEONG", Area.BOSEONG, "https://bis.sc.go.kr/inq/m/")
