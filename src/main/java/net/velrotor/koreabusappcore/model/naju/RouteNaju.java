/*
 * Bus route for the 나주 area that posts its LINE_ID to three JSON endpoints: one for the ordered
 * stops, one for current bus positions and one for timetable text. Each method parses its response
 * independently and keeps no state between calls. Stop entries and location entries are both
 * returned as BusStop objects, keyed by the numeric BUSSTOP_ID and ARS_ID.
 */
package net.velrotor.koreabusappcore.model.naju;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.S;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;
import net.velrotor.koreabusappcore.util.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 나주 버스노선
 */
public class RouteNaju extends Route {

  @Override
  public List<BusStop> requestBusStopList(KoreaBusContext context) {
    List<BusStop> busStopList = new ArrayList<>();
    // The form body carries only LINE_ID; the other fields are sent empty.
    String src = RequestHelper.postHttpSource("http://bis.naju.go.kr/busmap/lineStationList", "utf-8",
        "LINE_ID=" + getRouteId() + "&COMP_CNT=&LINE_KIND=&LINE_NAME=");

    JSONObject jsonObj = (JSONObject) JSONValue.parse(src);
    JSONArray listJsonArray = (JSONArray) jsonObj.get("list");
    for (Object listObj : listJsonArray) {
      JSONObject listJson = (JSONObject) listObj;
      String busStopName = (String) listJson.get("BUSSTOP_NAME");
      // Numeric ids are read as Long, as json-simple parses integers; a missing id leaves the
      // stop's id unset rather than "null".
      Long busStopId = (Long) listJson.get("BUSSTOP_ID");
      Long arsId = (Long) listJson.get("ARS_ID");
      Double longitude = (Double) listJson.get("LONGITUDE");
      Double latitude = (Double) listJson.get("LATITUDE");

      BusStop busStop = BusStop.createInstance(getArea());
      if (busStopId != null)
        busStop.setBstopId(busStopId.toString());
      if (arsId != null)
        busStop.setShortBstopId(arsId.toString());
      busStop.setBstopNm(busStopName);
      // Coordinates are passed through as they are, so a missing value stays null on the stop.
      busStop.setLongitude(longitude);
      busStop.setLatitude(latitude);
      busStopList.add(busStop);
    }

    return busStopList;
  }

  @Override
  public List<BusStop> requestBusLocations(KoreaBusContext context) {
    List<BusStop> busLocationList = new ArrayList<>();
    String src = RequestHelper.postHttpSource("http://bis.naju.go.kr/busmap/busLocationList", "utf-8",
        "LINE_ID=" + getRouteId() + "&COMP_CNT=&LINE_KIND=&LINE_NAME=");

    JSONObject jsonObj = (JSONObject) JSONValue.parse(src);
    JSONArray lineJsonArray = (JSONArray) jsonObj.get("list");
    for (Object lineObj : lineJsonArray) {
      JSONObject lineJson = (JSONObject) lineObj;

      // Each entry is one stop that has a bus; stops without a bus do not appear in this list.
      Long busStopId = (Long) lineJson.get("BUSSTOP_ID");
      Long arsId = (Long) lineJson.get("ARS_ID");
      String busId = (String) lineJson.get("BUS_ID");

      BusStop busLocation = BusStop.createInstance(getArea());
      if (busStopId != null)
        busLocation.setBstopId(busStopId.toString());
      if (arsId != null)
        busLocation.setShortBstopId(arsId.toString());
      // Example: bus id "12가3456" is shortened to "3456"; ids of four characters or fewer are kept
      // whole.
      if (StringUtil.isNotEmpty(busId)) {
        // show only the last four characters of the bus id
        if (busId.length() > 4)
          busId = busId.substring(busId.length() - 4);
        // The message comes from the context's localized "arriving soon" string with the short bus
        // id in parentheses.
        busLocation.addArrivalMesage(
            context.getString(S.MSG_DEFAULT_BUS_STOP_BUS_ARRIVE_SOON) + "(" + busId + ")");
      }
      busLocationList.add(busLocation);
    }

    return busLocationList;
  }

  @Override
  public String requestRouteInfo(KoreaBusContext context) {
    String src = RequestHelper.postHttpSource("http://bis.naju.go.kr/busmap/lineView", "utf-8",
        "LINE_ID=" + getRouteId() + "&COMP_CNT=&LINE_KIND=&LINE_NAME=");

    JSONObject jsonObj = (JSONObject) JSONValue.parse(src);
    JSONArray listJsonArray = (JSONArray) jsonObj.get("list");
    // Only the first element is used; the method returns inside the loop.
    for (Object listObj : listJsonArray) {
      JSONObject listJson = (JSONObject) listObj;
      String firstTime = (String) listJson.get("FIRST_TIME");
      // Missing fields become empty so the labels read "첫차: " rather than "첫차: null".
      if (firstTime == null)
        firstTime = "";
      String lastTime = (String) listJson.get("LAST_TIME");
      if (lastTime == null)
        lastTime = "";
      String maxInterval = (String) listJson.get("MAX_INTERVAL");
      if (maxInterval == null)
        maxInterval = "";
      String minInterval = (String) listJson.get("MIN_INTERVAL");
      if (minInterval == null)
        minInterval = "";

      List<String> lineDescList = new ArrayList<>();
      lineDescList.add("첫차: " + firstTime);
      lineDescList.add("막차: " + lastTime);
      // Example: min "10", max "20" gives "배차간격: 10 ~ 20".
      lineDescList.add("배차간격: " + minInterval + " ~ " + maxInterval);
      return StringUtil.join(lineDescList, "\n");
    }
    // Reached only when the list is empty.
    return null;
  }

  /**
   * Locations come from a separate endpoint, so the stop list has no bus positions.
   */
  @Override
  public boolean isBusStopListContainsBusLocations() {
    return false;
  }

  @Override
  public boolean isSupportBusLocation() {
    return true;
  }

}
