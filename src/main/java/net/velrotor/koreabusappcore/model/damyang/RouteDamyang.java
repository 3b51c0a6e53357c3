/*
 * Reuses the Hwasoon route lookups unchanged and only points them at a different host.
 */
package net.velrotor.koreabusappcore.model.damyang;

import net.velrotor.koreabusappcore.model.hwasoon.RouteHwasoon;

public class RouteDamyang extends RouteHwasoon {

    @Override
    public String getHost() {
        return "bis.damyang.go.kr";
    }
}
