/*
 * Fetches the routes serving one Boseong bus stop, with their arrival text, by POSTing the stop id
 * to a JSON endpoint. requestRouteList builds one Route per distinct route_id. It attaches
 * timetable meta from the first row for that id and an arrival message from every row.
 * requestArrivalInfoList reuses the same list. getSubtitle falls back to the stop id when the base
 * subtitle is unusable.
 */
package net.velrotor.incheonbuscore.model.boseong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;
import net.velrotor.koreabusappcore.util.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class BusStopBoseong extends BusStop {
    @SuppressWarnings({"unchecked"})
    @Override
    public List<Route> requestRouteList(KoreaBusContext context) {
        List<Route> routeList = new ArrayList<>();

        // The stop endpoints sit under the m/ path; RouteBoseong's prefix stops at inq/ and
        // appends m/ itself where it needs it.
        String sourceUrl = getUrlPrefix() + "searchBusStopRoute.do";
        String param = "busStopId=" + getBstopId();
        String source = RequestHelper.postHttpSource(sourceUrl, "utf-8", param);
        JSONObject json = (JSONObject) JSONValue.parse(source);
        JSONArray hotJsonArr = (JSONArray) json.get("busStopRouteList");
        for (int i=0; i<hotJsonArr.size(); i++) {
            JSONObject jsonObj = (JSONObject) hotJsonArr.get(i);
            String allocTime = ((String) jsonObj.get("alloc_time")).trim();
            String startTime = ((String) jsonObj.get("start_time")).trim();
            String endTime = ((String) jsonObj.get("end_time")).trim();

            // The timetable fields are packed into a small JSON object so
            // RouteBoseong.requestRouteInfo can parse them back out of the route's meta string
            // later.
            Map<String, String> meta = new HashMap<>();
            meta.put("alloc_time", allocTime);
            meta.put("start_time", startTime);
            meta.put("end_time", endTime);
            String metaStr = JSONObject.toJSONString(meta);
            // Every single quote in the serialized meta is doubled, so a value like it's becomes
            // it''s before the string is stored on the route.
            metaStr = StringUtil.replaceAll(metaStr, "'", "''");

            String lastStopName = (String) jsonObj.get("ed_stop_name");
            String firstStopName = (String) jsonObj.get("st_stop_name");
            String routeDir1 = (String) jsonObj.get("route_direction");
            String routeDir2 = (String) jsonObj.get("route_explain");
            // A route_direction of 1, 2 or 3 picks a bracketed label; any other value leaves the
            // label empty, so a built direction would start with a space that the trim below
            // removes.
            String routeDir3 = "";
            if ("1".equals(routeDir1))
                routeDir3 = "[기점발]";
            else if ("2".equals(routeDir1))
                routeDir3 = "[종점발]";
            else if ("3".equals(routeDir1))
                routeDir3 = "[순환]";
            if (!isRouteExplainEnabled())
                routeDir2 = routeDir3 + " " + firstStopName + "~" + lastStopName;
            String routeDir = routeDir2.trim();
            String routeNo = (String) jsonObj.get("route_name");
            String routeId = (String) jsonObj.get("route_id");
            String providedInfo = (String) jsonObj.get("provide_type");
            String routeLocation = (String) jsonObj.get("rstop");
            String lastStopName2 = (String) jsonObj.get("last_stop_name");

            // Several rows can share a route_id, and the linear search reuses the Route already
            // built for it. Only the first row's number, direction and meta are kept, while every
            // row still adds an arrival message.
            Route route = null;
            for (Route r : routeList) {
                if (StringUtil.equals(routeId, r.getRouteId())) {
                    route = r;
                    break;
                }
            }
            if (route == null) {
                route = Route.createInstance(getArea());
                route.setRouteId(routeId);
                route.setRouteNo(routeNo);
                route.setRouteDir(routeDir);
                route.setMeta(metaStr);
                routeList.add(route);
            }

            // The message joins provide_type with the current position, and the current stop name
            // is appended only when last_stop_name is non-empty.
            String msg = "도착예정:" + providedInfo + "(현재위치:" + routeLocation;
            if (StringUtil.isNotEmpty(lastStopName2))
                msg += ", 현재정류장:" + lastStopName2;
            msg += ")";
            // The flag is true exactly when provide_type equals the no-information text.
            route.addArrivalMessage(msg, "정보없음".equals(providedInfo));
        }

        return routeList;
    }

    /**
     * Arrival data comes from the same request as the route list, which matches
     * isRouteListContainsArrivalInfos returning true.
     */
    @Override
    public List<Route> requestArrivalInfoList(KoreaBusContext context) {
        return requestRouteList(context);
    }

    @Override
    public String getSubtitle() {
        String subtitle = super.getSubtitle();
        // An empty value, "0", or text containing the marker falls back to the stop id; for
        // example, a base subtitle of "0" yields getBstopId().
        if (StringUtil.isEmpty(subtitle) || StringUtil.equals("0", subtitle) || subtitle.contains("없음"))
            subtitle = getBstopId();
        // An empty string is returned when both the subtitle and the stop id are null.
        return (subtitle == null) ? "":subtitle;
    }

    private String getUrlPrefix() {
        return "http://bus.boseong.go.kr:8282/inq/m/";
    }

    @Override
    public boolean isSupportArrivalInfoList() {
        return true;
    }

    @Override
    public boolean isRouteListContainsArrivalInfos() {
        return true;
    }

    private boolean isRouteExplainEnabled() {
        return true;
    }
}
