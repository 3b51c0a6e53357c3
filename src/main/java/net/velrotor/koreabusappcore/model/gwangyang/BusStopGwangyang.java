/*
 * Represents a Gwangyang bus stop whose routes and arrival info come from one POST to the
 * Gwangyang BIS stop-route endpoint. requestRouteList folds the response into one Route per
 * route_id. It attaches one arrival message per entry and stores the timetable fields as a JSON
 * meta string, which RouteGwangyang.requestRouteInfo later parses.
 */
package net.velrotor.koreabusappcore.model.gwangyang;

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

/**
 * 광양 정류장 정보
 *
 */
public class BusStopGwangyang extends BusStop {

	@Override
	public boolean isSupportArrivalInfoList() {
		return true;
	}

	@Override
	public boolean isRouteListContainsArrivalInfos() {
		return false;
	}
	
	
	@Override
	public String getShortBstopId() {
		String shortBstopId = super.getShortBstopId();
		// A short ID ending in the literal "없음" is reported as null rather than returned as text.
		if (shortBstopId != null && shortBstopId.endsWith("없음")) {
			return null;
		}
		return shortBstopId;
	}


	/**
	 * 정류소에 대한 버스 목록 요청
	 */
	@Override
	public List<Route> requestRouteList(KoreaBusContext context) {
		List<Route> result = new ArrayList<Route>();
		String http = RequestHelper.postHttpSource(
				"http://bis.gwangyang.go.kr/inq/m/searchBusStopRoute.do",
				"utf-8", "busStopId=" + getBstopId());
		JSONObject json = (JSONObject) JSONValue.parse(http);
		JSONArray busStopRouteList = (JSONArray) json.get("busStopRouteList");
		
		for (int i = 0; i < busStopRouteList.size(); i++) {
			JSONObject route = (JSONObject) busStopRouteList.get(i);
			// The timetable fields are trimmed before storage, so the zero-padding in
			// RouteGwangyang.requestRouteInfo works on the bare value.
			String allocTimeStr = ((String) route.get("alloc_time")).trim();
			String startTimeStr = ((String) route.get("start_time")).trim();
			String endTimeStr = ((String) route.get("end_time")).trim();
			Map<String, String> meta = new HashMap<String, String>();
			meta.put("alloc_time", allocTimeStr);
			meta.put("start_time", startTimeStr);
			meta.put("end_time", endTimeStr);
			String jsonData = JSONObject.toJSONString(meta);
			jsonData = StringUtil.replaceAll(jsonData, "'", "''");
			String edStopName = (String) route.get("ed_stop_name");
			String routeDir = (String) route.get("st_stop_name") + "~"
					+ edStopName;
			String routeName = (String) route.get("route_name");
			String route_id = (String) route.get("route_id");
			String provide_type = (String) route.get("provide_type");
			String rstop = (String) route.get("rstop");

			// Entries merge by route_id: if route 10 appears twice, the first entry creates the
			// Route with its name, direction and meta, and both entries add a message to it.
			Route r = null;
			for (Route route_ : result) {
				if (StringUtil.equals(route_id, route_.getRouteId())) {
					r = route_;
					break;
				}
			}
			if (r == null) {
				r = Route.createInstance(getArea());
				r.setRouteId(route_id);
				r.setRouteNo(routeName);
				r.setRouteDir(routeDir);
				r.setMeta(jsonData);
				result.add(r);
			}
			// The second argument is true only when provide_type equals "정보없음".
			r.addArrivalMessage("도착예정:" + provide_type + "(현재위치:" + rstop + ")", "정보없음"
					.equals(provide_type));
		}
		return result;
	}


	
	/**
	 * Reuses requestRouteList, so each call repeats the same POST and builds new Route objects.
	 */
	@Override
	public List<Route> requestArrivalInfoList(KoreaBusContext context) {
		return requestRouteList(context);
	}

}
