/*
 * Reuses the Hwasoon stop lookups unchanged and only points them at a different host.
 */
package net.velrotor.koreabusappcore.model.damyang;

import net.velrotor.koreabusappcore.model.hwasoon.BusStopHwasoon;

public class BusStopDamyang extends BusStopHwasoon {

    @Override
    public String getHost() {
        return "bis.damyang.go.kr";
    }
}
