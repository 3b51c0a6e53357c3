/*
 * Bus route for the 울산 area that scrapes the mobile ITS route page. One request parses both the
 * route description and the ordered stop list, and stops showing a bus icon get an "arrived"
 * message. The description is kept in routeInfo, so requestRouteInfo depends on a prior or
 * triggered stop list request. The route id is the "_"-joined stop id, direction and class made by
 * BusStopUlsan.
 */
package net.velrotor.koreabusappcore.model.ulsan;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.S;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;
import net.velrotor.koreabusappcore.util.StringUtil;

/**
 * 울산 버스노선
 *
 */
public class RouteUlsan extends Route {

  /**
   * Filled only as a side effect of requestBusStopList; stays empty until then.
   */
  private String routeInfo;

  @Override
  public List<BusStop> requestBusStopList(KoreaBusContext context) {
    List<BusStop> busStopList = new ArrayList<>();

    // Example: route id "7_1_0" gives brtId "7", direction "1", class "0"; missing parts become
    // empty.
    String[] rutIdToken = getRouteId().split("_");
    String brtId = rutIdToken.length > 0 ? rutIdToken[0] : "";
    String brtDirection = rutIdToken.length > 1 ? rutIdToken[1] : "";
    String brtClass = rutIdToken.length > 2 ? rutIdToken[2] : "";
    String src = RequestHelper.getHttpSource("http://m.its.ulsan.kr/m/001/001/content2.do" + "?brtNo="
        + getRouteNo() + "&brtDirection=" + brtDirection + "&brtClass=" + brtClass + "&brtId=" + brtId
        + "&brtType=" + getRouteType(), "utf-8");

    int indexStartDesc = src.indexOf("brtDesc");
    indexStartDesc = src.indexOf(">", indexStartDesc) + 1;
    String desc = src.substring(indexStartDesc, src.indexOf("</dl", indexStartDesc));
    // A dt/dd pair such as "첫차" and "05:30" becomes the line "첫차 : 05:30".
    desc = desc.replace("</dt>", " : ").replace("</dd>", "\n").replace("\r", "");
    desc = StringUtil.html2text(desc);
    while (desc.contains("\t"))
      desc = desc.replace("\t", " ");
    while (desc.contains("  "))
      desc = desc.replace("  ", " ");
    while (desc.contains("\n "))
      desc = desc.replace("\n ", "\n");
    routeInfo = desc.trim();
    // Joins a label left alone on its line with the value on the next line, and removes blank
    // lines.
    routeInfo = routeInfo.replaceAll("\\: \n", ": ");
    routeInfo = routeInfo.replaceAll("\n\n", "\n");

    // No stop list marker means the description is kept but no stops are returned.
    int u1indexCur = src.indexOf("<ol");
    if (u1indexCur < 0)
      return busStopList;
    int u1indexEnd = src.indexOf("</ol", u1indexCur);
    String u1Src = src.substring(u1indexCur, u1indexEnd);
    while (true) {
      int liIndex = u1Src.indexOf("<li");
      if (liIndex < 0)
        break;
      int uriIndex = u1Src.indexOf("checkSubmit('", liIndex);
      int uriIndex2 = u1Src.indexOf("'", uriIndex) + 1;
      int uriIndex3 = u1Src.indexOf("')", uriIndex2);
      String uri = u1Src.substring(uriIndex2, uriIndex3);
      String[] uriToken = uri.split("','");
      // Fields 4 and 5 of the checkSubmit arguments are the stop service id and stop name.
      String stopServiceId = uriToken[4];
      String stopName = uriToken[5];

      u1indexEnd = u1Src.indexOf("</li", uriIndex3);
      String itemHtml = u1Src.substring(uriIndex3, u1indexEnd);
      // Cuts the consumed item so the next pass finds the following li.
      u1Src = u1Src.substring(u1indexEnd);
      // The "iconBus" marker in an item means a bus is at that stop.
      boolean iconBus = itemHtml.contains("iconBus");

      // Items without a service id are skipped.
      if (StringUtil.isNotEmpty(stopServiceId)) {
        BusStop busStop = BusStop.createInstance(getArea());
        busStop.setShortBstopId(stopServiceId);
        busStop.setBstopNm(stopName);
        if (iconBus)
          busStop.addArrivalMesage(context.getString(S.MSG_DEFAULT_BUS_STOP_BUS_ARRIVED));
        busStopList.add(busStop);
      }
    }

    return busStopList;
  }

  @Override
  public List<BusStop> requestBusLocations(KoreaBusContext context) {
    // The stop list already marks stops with a bus, so it doubles as the location list.
    return requestBusStopList(context);
  }

  @Override
  public String requestRouteInfo(KoreaBusContext context) {
    // Triggers the scrape if the description was never loaded, then returns what it set.
    if (StringUtil.isEmpty(routeInfo))
      requestBusStopList(context);
    return routeInfo;
  }

  @Override
  public String getSubtitle() {
    // Example: route type "12" gives "좌석버스"; unknown codes add no kind.
    String kind = null;
    if ("11".equals(getRouteType()))
      kind = "리무진버스";
    else if ("12".equals(getRouteType()))
      kind = "좌석버스";
    else if ("13".equals(getRouteType()))
      kind = "일반버스";
    else if ("20".equals(getRouteType()))
      kind = "마을버스";
    else if ("30".equals(getRouteType()))
      kind = "지선버스";

    List<String> subtitleList = new ArrayList<>();
    if (kind != null)
      subtitleList.add(kind);
    if (StringUtil.isNotEmpty(getRouteDir()))
      subtitleList.add(getRouteDir());
    // Example: kind "일반버스" and direction "A→B" give "일반버스, A→B".
    return StringUtil.join(subtitleList, ", ");
  }

  @Override
  public void setRouteDir(String routeDir) {
    // Example: "A~B" is stored as "A→B"; null or empty values pass through unchanged.
    routeDir = StringUtil.isNotEmpty(routeDir) ? routeDir.replace("~", "→") : routeDir;
    super.setRouteDir(routeDir);
  }

  @Override
  public boolean isBusStopListContainsBusLocations() {
    return true;
  }

  @Override
  public boolean isSupportBusLocation() {
    return true;
  }

}
