/*
 * Bus route for the 장성 area that delegates bus stop and bus location lookups to the shared Gjmap
 * helpers in ModelUtility, passing itself as the route to query.
 */
package net.velrotor.koreabusappcore.model.jangseong;

import java.util.List;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.ModelUtility;
import net.velrotor.koreabusappcore.model.Route;

/**
 * 장성 버스노선
 */
public class RouteJangseong extends Route {

  @Override
  public List<BusStop> requestBusStopList(KoreaBusContext context) {
    return ModelUtility.requestBusStopListGjmap(context, this);
  }

  @Override
  public List<BusStop> requestBusLocations(KoreaBusContext context) {
    return ModelUtility.requestBusLocationsGjmap(context, this);
  }

  /**
   * Stops and bus locations come from separate helper calls, so the stop list carries no location
   * data.
   */
  @Override
  public boolean isBusStopListContainsBusLocations() {
    return false;
  }

  @Override
  public boolean isSupportBusLocation() {
    return true;
  }

  /**
   * No route description source is used for this area, so callers always get null.
   */
  @Override
  public String requestRouteInfo(KoreaBusContext context) {
    return null;
  }

}
