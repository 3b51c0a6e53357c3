/*
 * Reuses the Andong route behaviour unchanged, supplying this area's host and government code
 * through the overridden hooks.
 */
package net.velrotor.koreabusappcore.model.yecheon;

import net.velrotor.koreabusappcore.model.andong.RouteAndong;

public class RouteYecheon extends RouteAndong {
    @Override
    protected String getURLPrefix() {
        return "http://bus.ycg.kr";
    }
    @Override
    protected String getGovCd() {
        return "370";
    }
}
