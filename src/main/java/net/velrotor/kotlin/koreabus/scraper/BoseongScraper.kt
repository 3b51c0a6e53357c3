/*
 * Scrapes Boseong bus routes in two stages, using POST requests that return JSON. scrapRoutes
 * fetches the route list, turns each entry into a Route and passes it to scrapSubRoutes.
 * scrapSubRoutes fetches that route's sub-routes and writes each one to resultWriter. Top-level
 * routes are never written themselves; only their name and ID are used. Request errors are added
 * to exceptions instead of being thrown, so one failed request does not end the scrape.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.dataprovider.InqAbstractDataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTTPRequestUtility

class BoseongScraper : InqAbstractScraper() {

    override val area: Area
        get() = Area.BOSEONG

    override val urlPrefix: String
        get() = "https://bis.sc.go.kr/inq/m/"

    override val hasSubRoutes: Boolean
        get() = true

    /**
     * 보성에서 운행하는 버스 노선들의 세부 노선들을 [resultWriter]에 전달합니다.
     */
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    override fun scrapRoutes() {
        val response =
            HTTPRequestUtility
                .instance
                .requestSync<JsonObject>(
                    address = "${urlPrefix}searchBusRoute.do",
                    method = "POST",
                    parameters = mapOf("busRoute" to ""),
                    body = null,
                    headers = null,
                    charset = "utf-8",
                    ignoreSSLException = true,
                )

        // The method goes on after recording the exception. If there is no value, the chain below
        // yields null and no route is visited.
        response.exception?.let { exceptions.add(it) }

        val routeObjects =
            response
                .value
                ?.get("busRouteList")
                ?.let {
                    // A busRouteList that is not a JSON array is treated the same as a missing
                    // one, so the scrape does not fail on it.
                    try {
                        it.asJsonArray
                    } catch (e: Exception) {
                        null
                    }
                }

        // Each route makes one more request, so a full scrape costs one request plus one for each
        // route.
        routeObjects?.forEach {
            InqAbstractDataProvider.convertToRoute(it.asJsonObject, area).let { route ->
                scrapSubRoutes(route)
            }
        }
    }

    /**
     * 주어진 루트의 세부 루트들을 [resultWriter]에 전달합니다.
     *
     * @param route 세부 루트들이 있는 루트
     */
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    private fun scrapSubRoutes(route: Route) {
        val response =
            HTTPRequestUtility
                .instance
                .requestSync<JsonObject>(
                    address = "${urlPrefix}searchBusRouteList2.do",
                    method = "POST",
                    parameters = mapOf(
                        "busRouteName" to route.name,
                        "busRouteId" to route.routeID
                    ),
                    body = null,
                    headers = null,
                    charset = "utf-8",
                    ignoreSSLException = true
                )

        // As in scrapRoutes, a failed request is recorded, and this route simply contributes no
        // sub-routes.
        response.exception?.let { exceptions.add(it) }

        val routeObjects =
            response
                .value
                ?.get("busRouteVoList2")
                ?.let {
                    try {
                        it.asJsonArray
                    } catch (e: Exception) {
                        null
                    }
                }

        routeObjects?.forEach {
            InqAbstractDataProvider.convertToRoute(it.asJsonObject, area).let { retrieved ->
                retrieved.name = route.name  // 세부 루트에 상위 루트의 이름을 붙입니다.
                // Each written sub-route carries its parent's name and no type, and keeps the
                // other fields it was converted with.
                retrieved.type = null
                resultWriter.write(retrieved)
            }
        }
    }
}
