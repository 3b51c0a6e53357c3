/*
 * Fetches the routes serving one stop, and their current arrival messages, from two remote JSON
 * endpoints keyed by this stop's bstopId. Each searchList item becomes a Route created for this
 * stop's area. Both request methods follow one flow: build the URL, download the text through
 * RequestHelper, parse it with json-simple, then copy fields onto new Route objects. Routes from
 * requestRouteList carry no arrival messages; those come only from requestArrivalInfoList.
 */
package net.velrotor.koreabusappcore.model.yeongcheon;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class BusStopYeongcheon extends BusStop {

    @Override
    public List<Route> requestRouteList(KoreaBusContext context) {
        // The stop id is placed in the query string as is, with no URL encoding.
        String url = "https://bis.yc.go.kr/getRoutePerBstopAjax.do?bstopId=" + this.getBstopId();
        String jsonData = RequestHelper.getHttpSource(url);

        List<Route> list = new ArrayList<>();

        JSONObject root = (JSONObject)JSONValue.parse(jsonData);
        // Each item of searchList yields exactly one Route, in server order, and an empty array
        // gives an empty list.
        JSONArray routeList = (JSONArray)root.get("searchList");
        for (Object arrivalInfoObject : routeList) {
            JSONObject arrivalInfo = (JSONObject)arrivalInfoObject;
            // json-simple parses integral JSON numbers as Long, hence the cast; a missing ROUTE_ID
            // leaves the route id unset.
            Long routeId = (Long)arrivalInfo.get("ROUTE_ID");
            String routeNo = (String)arrivalInfo.get("SUB_ROUTE_NM");
            // The direction joins the start and end names with " ~ ", so A and B give "A ~ B".
            String routeDir = (String)arrivalInfo.get("START_NM") + " ~ " + (String)arrivalInfo.get("END_NM");
            // The type label puts the route type in parentheses after the run type, so X and Y
            // give "X(Y)".
            String routeType = (String)arrivalInfo.get("RUN_TYPE_NM") + "(" + (String)arrivalInfo.get("ROUTE_TYPE_NM") + ")";

            Route route = Route.createInstance(getArea());
            if (routeId != null) {
                route.setRouteId(routeId.toString());
            }
            route.setRouteNo(routeNo);
            route.setRouteDir(routeDir);
            route.setRouteType(routeType);
            list.add(route);
        }

        return list;
    }

    @Override
    public List<Route> requestArrivalInfoList(KoreaBusContext context) {
        String url = "https://bis.yc.go.kr/getArriveBusPerBstopAjax.do?bstopId=" + this.getBstopId();
        String jsonData = RequestHelper.getHttpSource(url);

        List<Route> list = new ArrayList<>();

        JSONObject root = (JSONObject)JSONValue.parse(jsonData);
        JSONArray routeList = (JSONArray)root.get("searchList");
        for (Object arrivalInfoObject : routeList) {
            JSONObject arrivalInfo = (JSONObject)arrivalInfoObject;
            Long routeId = (Long)arrivalInfo.get("ROUTE_ID");
            String arrivalMessage = (String)arrivalInfo.get("REMAIN_MI_VW");
            String remainStopCount = (String)arrivalInfo.get("REMAIN_BSTOP_CNT_VW");

            // The remaining stop count is appended only when non-empty, so message M with count 3
            // becomes "M(3)".
            if (StringUtils.isNotEmpty(remainStopCount)) {
                arrivalMessage += ("(" + remainStopCount + ")");
            }

            Route route = Route.createInstance(getArea());
            if (routeId != null) {
                route.setRouteId(routeId.toString());
            }
            route.addArrivalMessage(arrivalMessage, false);
            list.add(route);
        }

        return list;
    }

    @Override
    public boolean isRouteListContainsArrivalInfos() {
        return false;
    }

    @Override
    public String getSubtitle() {
        // Pads the short id with leading zeros to at least five characters: "123" gives "00123",
        // null gives "00000", and longer ids stay unchanged.
        String shortBstopId = this.getShortBstopId();
        if (shortBstopId == null) shortBstopId = "";
        while (shortBstopId.length() < 5) {
            shortBstopId = "0" + shortBstopId;
        }
        return shortBstopId;
    }

    @Override
    public boolean isSupportArrivalInfoList() {
        return true;
    }
}
