/*
 * Exception carrying an unrecognised route type code and its route.
 */
package net.velrotor.kotlin.koreabus.scraper

import net.velrotor.kotlin.koreabus.model.Route

class UnknownRouteTypeException(typeCode: Any?, route: Route) : Exception("unknown type code = $typeCode, route = $route")
