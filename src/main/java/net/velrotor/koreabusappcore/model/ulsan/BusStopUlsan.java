/*
 * Bus stop for the 울산 area that scrapes the mobile ITS HTML pages instead of a JSON API. The
 * stop's bstopId packs a node id and an old id separated by "_", and the route id it creates packs
 * stop id, direction and class the same way. requestArrivalInfo splits that route id back into
 * query parameters. Parsing walks the page with indexOf between fixed markers, so it depends on
 * the exact page layout.
 */
package net.velrotor.koreabusappcore.model.ulsan;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.ArrivalInfo;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;
import net.velrotor.koreabusappcore.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 울산 버스정류장
 *
 */
public class BusStopUlsan extends BusStop {

  @Override
  public List<Route> requestRouteList(KoreaBusContext context) {
    List<Route> busRouteList = new ArrayList<>();

    // Example: bstopId "123_456" gives node id "123" and old id "456"; without "_" the old id is
    // empty.
    String[] bstopIds = getBstopId().split("_");
    String bnodeId = bstopIds.length > 0 ? bstopIds[0] : "";
    String stopServiceId = getShortBstopId();
    String bnodeOldId = bstopIds.length > 1 ? bstopIds[1] : "";
    String stopName = "";
    try {
      // The name is URL-encoded for the query; if encoding throws, the name stays empty and the
      // request still goes out.
      stopName = URLEncoder.encode(getBstopNm(), "utf-8");
    } catch (Exception e) {
      e.printStackTrace();
    }

    String src = RequestHelper.getHttpSource("http://m.its.ulsan.kr/m/002/001/content2.do?bnodeId=" + bnodeId
        + "&stopServiceid=" + stopServiceId + "&bnodeOldid=" + bnodeOldId + "&stopName=" + stopName, "utf-8");

    // Route entries sit after the "nx" marker up to the next closing ul; without the marker the
    // stop has no routes and an empty list is returned.
    int indexU1 = src.indexOf("\"nx\"");
    if (indexU1 < 0)
      return busRouteList;
    int indexU2 = src.indexOf("</ul", indexU1);
    String u1 = src.substring(indexU1, indexU2);
    while (true) {
      // Each route item is located through its checkForm call, whose quoted arguments carry the
      // route data.
      int indexURI = u1.indexOf("javascript:checkForm('");
      if (indexURI < 0)
        break;
      // Moves past the opening quote so the substring holds only the arguments.
      indexURI = u1.indexOf("'", indexURI) + 1;
      int indexURIEnd = u1.indexOf("')", indexURI);
      String uri = u1.substring(indexURI, indexURIEnd);
      // Arguments are split on "','"; indices 0, 1, 2 and 6 are route number, direction, class and
      // stop id.
      String[] uriTokens = uri.split("','");
      String routeNo = uriTokens[0];
      String routeDir = uriTokens[1];
      String brtClass = uriTokens[2];
      String stopId = uriTokens[6];

      // Text after the "comein" marker up to the closing dd is the arrival message, with HTML
      // entities decoded.
      int indexComein1 = u1.indexOf("comein", indexURIEnd);
      int indexComein2 = u1.indexOf(">", indexComein1) + 1;
      int indexComein3 = u1.indexOf("</dd", indexComein2);
      String routeMessage = StringUtil
          .replaceHtmlSpecialChars(u1.substring(indexComein2, indexComein3)).trim();

      // The "brtStEd" element holds the start/end stop text shown as the route direction.
      int indexStation1 = u1.indexOf("brtStEd", indexComein3);
      int indexStation2 = u1.indexOf(">", indexStation1) + 1;
      int indexStation3 = u1.indexOf("</", indexStation2);
      String routeDir2 = u1.substring(indexStation2, indexStation3);

      int indexCur = u1.indexOf("</li", indexStation3);
      // Drops the parsed item so the next pass finds the following checkForm.
      u1 = u1.substring(indexCur);

      // Example: stop "7", direction "1", class "0" gives route id "7_1_0", which
      // requestArrivalInfo and RouteUlsan split back apart.
      String routeId = stopId + "_" + routeDir + "_" + brtClass;
      Route busRoute = null;
      // Items repeating an existing route id add their message to that route instead of creating a
      // duplicate.
      for (Route br : busRouteList)
        if (StringUtil.equals(routeId, br.getRouteId())) {
          busRoute = br;
          break;
        }

      if (busRoute == null) {
        busRoute = Route.createInstance(getArea());
        busRoute.setRouteId(routeId);
        busRoute.setRouteNo(routeNo);
        busRoute.setRouteDir(routeDir2);
        busRouteList.add(busRoute);
      }
      if (StringUtils.isNotEmpty(routeMessage))
        busRoute.addArrivalMessage(routeMessage, routeMessage.contains("운행종료"));
    }
    return busRouteList;
  }

  @Override
  public List<Route> requestArrivalInfoList(KoreaBusContext context) {
    // The route list already carries arrival messages, so the same scrape is reused.
    return requestRouteList(context);
  }

  @Override
  public List<ArrivalInfo> requestArrivalInfo(KoreaBusContext context, Route route) {
    String brtNo = route.getRouteNo();
    String[] routeTokens = route.getRouteId().split("_");
    String brtDirection = routeTokens.length > 1 ? routeTokens[1] : "";
    String brtClass = routeTokens.length > 2 ? routeTokens[2] : "";
    String[] bstopIds = getBstopId().split("_");
    String bnodeOldId = bstopIds.length > 1 ? bstopIds[1] : "";
    String stopServiceId = getShortBstopId();
    String brtId = routeTokens.length > 0 ? routeTokens[0] : "";
    String stopName = "";
    try {
      stopName = URLEncoder.encode(getBstopNm(), "utf-8");
    } catch (Exception e) {
      e.printStackTrace();
    }

    String src = RequestHelper.getHttpSource("http://m.its.ulsan.kr/m/002/001/arrInfo.do" + "?brtNo=" + brtNo
        + "&brtDirection=" + brtDirection + "&brtClass=" + brtClass + "&bnodeOldid=" + bnodeOldId
        + "&stopServiceid=" + stopServiceId + "&stopName=" + stopName + "&brtId=" + brtId, "utf-8");

    int indexArrBegin = src.indexOf("<dl class=\"arr\">");
    // Without the arrival block, the route's infos are cleared, and a true-flagged "운행종료" message
    // is added only when the page has the "busend" marker.
    if (indexArrBegin < 0) {
      if (src.contains("\"busend\"")) {
        route.getArrivalInfos().clear();
        route.addArrivalMessage("운행종료", true);
      } else
        route.getArrivalInfos().clear();
      return route.getArrivalInfos();
    }
    int indexArrEnd = src.indexOf("</dl", indexArrBegin);
    String arrSrc = src.substring(indexArrBegin, indexArrEnd).trim();
    // Tabs and line breaks are removed and runs of spaces shrink to one before the dd ends become
    // line breaks.
    while (arrSrc.contains("\t"))
      arrSrc = arrSrc.replaceAll("\t", "");
    while (arrSrc.contains("\r"))
      arrSrc = arrSrc.replaceAll("\r", "");
    while (arrSrc.contains("\n"))
      arrSrc = arrSrc.replaceAll("\n", "");
    while (arrSrc.contains("  "))
      arrSrc = arrSrc.replaceAll("  ", " ");
    // Each closing dd becomes a line break before tags are stripped, so each arrival field ends up
    // on its own line.
    arrSrc = StringUtil.html2text(arrSrc.replaceAll("</dd>", "\n")).trim();

    // The route's own list is cleared and refilled, so the returned list is the route's arrival
    // infos.
    route.getArrivalInfos().clear();
    route.addArrivalMessage(arrSrc, false);

    return route.getArrivalInfos();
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
