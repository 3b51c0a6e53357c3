/*
 * Bus stop for the 나주 area that fetches one JSON document for this stop and builds its route list
 * from it. The document's "line" array produces one Route per line, with a direction label built
 * from its start, end and pass-through stops. Each entry of its "list" array becomes an arrival
 * message that is merged into the matching route. Route list and arrival list are the same call,
 * so both share one request.
 */
package net.velrotor.koreabusappcore.model.naju;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;
import net.velrotor.koreabusappcore.util.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 나주 버스정류장
 */
public class BusStopNaju extends BusStop {

  @Override
  public List<Route> requestRouteList(KoreaBusContext context) {
    List<Route> routeList = new ArrayList<>();
    // The stop's bstopId is appended unencoded as the BUSSTOP_ID query value.
    String src = RequestHelper.getHttpSource("http://bis.naju.go.kr/daummap/lineStationArriveInfoListTemp2?BUSSTOP_ID="
        + getBstopId());

    JSONObject jsonObj = (JSONObject) JSONValue.parse(src);
    JSONArray lineJsonArray = (JSONArray) jsonObj.get("line");
    for (Object lineObj : lineJsonArray) {
      JSONObject lineJson = (JSONObject) lineObj;
      Long lineId = (Long) lineJson.get("LINE_ID");
      String routeNo = (String) lineJson.get("LINE_NAME");
      String dirPass = (String) lineJson.get("DIR_PASS");
      String dirStart = (String) lineJson.get("DIR_START");
      String dirEnd = (String) lineJson.get("DIR_END");

      // Route.createInstance picks the Route subclass for this stop's area.
      Route route = Route.createInstance(getArea());
      if (lineId != null)
        route.setRouteId(lineId.toString());
      route.setRouteNo(routeNo);
      List<String> routeDirList = new ArrayList<>();
      if (StringUtils.isNotEmpty(dirStart))
        routeDirList.add(dirStart);
      if (StringUtils.isNotEmpty(dirEnd))
        routeDirList.add(dirEnd);
      // Example: start "A", end "B", pass "C" gives "A~B(C)"; with only end "B" and no pass it is
      // just "B".
      String routeDir = StringUtils.join(routeDirList, "~");
      if (StringUtils.isNotEmpty(dirPass))
        routeDir += "(" + dirPass + ")";
      route.setRouteDir(routeDir);

      routeList.add(route);
    }

    // The second array holds live arrivals; each becomes a temporary Route used only to be merged
    // into the routes built above.
    JSONArray listJsonArray = (JSONArray) jsonObj.get("list");
    for (Object listObj : listJsonArray) {
      JSONObject listJson = (JSONObject) listObj;
      Long lineId = (Long) listJson.get("LINE_ID");
      String routeNo = (String) listJson.get("LINE_NAME");
      String dirPass = (String) listJson.get("DIR_PASS");
      String busstopName = (String) listJson.get("BUSSTOP_NAME");
      Long remainMin = (Long) listJson.get("REMAIN_MIN");
      Long remainStop = (Long) listJson.get("REMAIN_STOP");
      String dirEnd = (String) listJson.get("DIR_END");

      Route route = Route.createInstance(getArea());
      if (lineId != null)
        route.setRouteId(lineId.toString());
      route.setRouteNo(routeNo);
      // Only the pass-through stop is used as the direction here, so matching relies on
      // equalsToRoute rather than on the direction text built above.
      route.setRouteDir(dirPass);

      List<String> arrMsgList = new ArrayList<>();
      // Each part is added only when present. Example: 3 minutes, at "X", 2 stops away, to "Y"
      // gives "도착예정시간: 약 3분, 현재위치: X, 2 전 정류소, 행선지: Y".
      if (remainMin != null)
        arrMsgList.add("도착예정시간: 약 " + remainMin + "분");
      if (busstopName != null)
        arrMsgList.add("현재위치: " + busstopName);
      if (remainStop != null)
        arrMsgList.add(remainStop + " 전 정류소");
      if (dirEnd != null)
        arrMsgList.add("행선지: " + dirEnd);

      route.addArrivalMessage(StringUtil.join(arrMsgList, ", "), false);

      // The temporary route is merged into every equal route; an arrival with no equal entry in
      // the line list is not added to the result.
      for (Route br : routeList) {
        if (br.equalsToRoute(route))
          br.merge(route);
      }
    }
    return routeList;
  }

  @Override
  public List<Route> requestArrivalInfoList(KoreaBusContext context) {
    // Arrivals are already merged into the route list, so this repeats the same request.
    return requestRouteList(context);
  }

  @Override
  public boolean isRouteListContainsArrivalInfos() {
    return true;
  }

  @Override
  public boolean isSupportArrivalInfoList() {
    return true;
  }

}
