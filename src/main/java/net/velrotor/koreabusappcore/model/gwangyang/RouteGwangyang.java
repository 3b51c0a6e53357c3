/*
 * Represents a Gwangyang route with three queries: a POST for its stops, a POST for live bus
 * positions, and route info read from the meta JSON that BusStopGwangyang.requestRouteList stores.
 * Stops and positions come from separate endpoints. The position request returns bare BusStop
 * objects holding only an ID and arrival messages, and these can be matched to the stop list by
 * stop ID.
 */
package net.velrotor.koreabusappcore.model.gwangyang;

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
 * 광양 노선 정보
 *
 */
public class RouteGwangyang extends Route {

	@Override
	public boolean isSupportBusLocation() {
		return true;
	}

	@Override
	public boolean isBusStopListContainsBusLocations() {
		return false;
	}

	/**
	 * 노선의 해당 정류장 목록
	 */
	@Override
	public List<BusStop> requestBusStopList(KoreaBusContext context) {
		List<BusStop> result = new ArrayList<BusStop>();
		String http = RequestHelper.postHttpSource(
				"http://bis.gwangyang.go.kr/inq/m/searchBusRouteDetail.do",
				"utf-8", "busRouteId=" + this.getRouteId());
		JSONObject json = (JSONObject) JSONValue.parse(http);
		JSONArray busRouteDetailList = (JSONArray) json.get("busRouteDetailList");
		// One stop is added per entry, with no merging, so the list keeps the order of the array
		// the service returns.
		for (int i = 0; i < busRouteDetailList.size(); i++) {
			JSONObject busRouteDetail = (JSONObject) busRouteDetailList.get(i);
			String busStopName = (String) busRouteDetail.get("stop_name");
			String busStopId = (String) busRouteDetail.get("stop_id");
			String serviceId = (String) busRouteDetail.get("service_id");
			String lat = (String) busRouteDetail.get("lat");
			String lng = (String) busRouteDetail.get("lng");

			BusStop busStop = BusStop.createInstance(getArea());
			busStop.setBstopNm(busStopName);
			busStop.setBstopId(busStopId);
			busStop.setShortBstopId(serviceId);
			// A missing or non-numeric lat or lng is swallowed here. That coordinate keeps the
			// BusStop default, and the stop is still added.
			try {
				busStop.setLatitude(Double.parseDouble(lat));
			} catch (Exception e) {
			}
			try {
				busStop.setLongitude(Double.parseDouble(lng));
			} catch (Exception e) {
			}

			result.add(busStop);
		}
		return result;
	}

	@Override
	public String requestRouteInfo(KoreaBusContext context) {
		// Timetable values come from the meta string, not from a request. For a Route built by
		// BusStopGwangyang.requestRouteList, that string is the JSON of alloc_time, start_time and
		// end_time.
		JSONObject json = (JSONObject) JSONValue.parse(getMeta());
		String allocTimeStr = (String) json.get("alloc_time");
		String startTimeStr = (String) json.get("start_time");
		String endTimeStr = (String) json.get("end_time");
		List<String> list = new ArrayList<String>();
		if (StringUtil.isNotEmpty(allocTimeStr)) {
			list.add("운행정보:"+allocTimeStr);
		}
		if (StringUtil.isNotEmpty(startTimeStr)) {
			// Times are left-padded with zeros to four characters, so a start_time of "630" prints
			// as 0630. Values of four or more characters are left unchanged.
			while(startTimeStr.length() < 4) {
				startTimeStr = "0"+startTimeStr;
			}
			list.add("첫차:" + startTimeStr );
		}
		if (StringUtil.isNotEmpty(endTimeStr)) {
			while(endTimeStr.length() < 4) {
				endTimeStr = "0"+endTimeStr;
			}
			list.add("막차:" + endTimeStr);
		}
		
		// Empty fields are skipped, so the text has zero to three newline-joined lines.
		return StringUtil.join(list, "\n");
	}

	/**
	 *  버스가 도착한 버스 정류장 정보
	 */
	@Override
	public List<BusStop> requestBusLocations(KoreaBusContext context) {
		List<BusStop> result = new ArrayList<BusStop>();
		String http = RequestHelper.postHttpSource(
				"http://bis.gwangyang.go.kr/inq/searchBusRealLocationDetail.do",
				"utf-8", "busRouteId=" + this.getRouteId());
		JSONObject json = (JSONObject) JSONValue.parse(http);
		JSONArray busRealLocList = (JSONArray) json.get("busRealLocList");
		for (int i = 0; i < busRealLocList.size(); i++) {
			JSONObject busRealLoc = (JSONObject) busRealLocList.get(i);
			String busStopId = (String) busRealLoc.get("stop_id");
			String plateNo = (String) busRealLoc.get("plate_no");
			String message = context.getString(S.MSG_DEFAULT_BUS_STOP_BUS_ARRIVED) + "("+plateNo+")";

			// Buses are grouped by stop_id. Two buses at one stop give a single BusStop with two
			// messages, each being the arrived text followed by the plate number in parentheses.
			BusStop r = null;
			for (BusStop busStop_ : result) {
				if (StringUtil.equals(busStopId, busStop_.getBstopId())) {
					r = busStop_;
					break;
				}
			}
			if (r == null) {
				r = BusStop.createInstance(getArea());
				// Only the ID is set here; names and coordinates come from the separate stop list.
				r.setBstopId(busStopId);				
				result.add(r);
			}
			r.addArrivalMesage(message);
		}
		return result;
	}

}
