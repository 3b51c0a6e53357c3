/*
 * Bus stop for the 장성 area that hands route and arrival lookups to the shared Gjmap helpers in
 * ModelUtility, passing itself so they can read its identifiers.
 */
package net.velrotor.koreabusappcore.model.jangseong;

import java.util.List;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.ModelUtility;
import net.velrotor.koreabusappcore.model.Route;

/**
 * 장성 버스정류장
 *
 */
public class BusStopJangseong extends BusStop {

  @Override
  public List<Route> requestRouteList(KoreaBusContext context) {
    return ModelUtility.requestRouteListGjmap(context, this);
  }

  @Override
  public List<Route> requestArrivalInfoList(KoreaBusContext context) {
    return ModelUtility.requestArrivalInfoListGjmap(context, this);
  }

  /**
   * False because the route list and the arrival list come from two separate helper calls, so
   * routes fetched here carry no arrival data.
   */
  @Override
  public boolean isRouteListContainsArrivalInfos() {
    return false;
  }

  @Override
  public boolean isSupportArrivalInfoList() {
    return true;
  }

}
