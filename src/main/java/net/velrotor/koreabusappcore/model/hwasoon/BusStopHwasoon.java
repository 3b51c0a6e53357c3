/*
 * Represents a Hwasun bus stop served by GET requests to the host returned by getHost.
 * requestRouteList turns each line-search entry into a Route whose number and direction are parsed
 * from LINE_NAME. requestArrivalInfoList queries a separate arrival endpoint and groups its
 * entries by LINE_ID into Routes that hold only an ID and arrival messages.
 */
package net.velrotor.koreabusappcore.model.hwasoon;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.RequestHelper;
import net.velrotor.koreabusappcore.util.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 화순 정류장 정보
 */
public class BusStopHwasoon extends BusStop {

	@Override
	public boolean isSupportArrivalInfoList() {
		return true;
	}

	@Override
	public boolean isRouteListContainsArrivalInfos() {
		return false;
	}

	/**
	 * Both request methods build their URLs from this host.
	 */
	public String getHost() {
		return "m.bis.hwasun.go.kr";
	}

	/**
	 * 정류소에 대한 버스 목록 요청
	 */
	@Override
	public List<Route> requestRouteList(KoreaBusContext context) {
		List<Route> result = new ArrayList<Route>();
		String http = RequestHelper.getHttpSource("http://" + getHost() +

		"/busmap/lineSearchList?BUSSTOP_ID=" + getBstopId(), "utf-8");
		JSONObject json = (JSONObject) JSONValue.parse(http);
		JSONArray list = (JSONArray) json.get("list");
		for (Object obj : list) {
			JSONObject arrivalInfo = (JSONObject) obj;
			String lineName = (String) arrivalInfo.get("LINE_NAME");
			
			// 노선에 대한 분류 코드([11]) 제거
			int start = lineName.indexOf("]"), idx0, idx1;
			if (start >= 0) {
				lineName = lineName.substring(start + 1);
			}

			// 노선 타입(()) 값은 노선 방향 정보로 사용
			String routeNo = "";
			String routeDir = "";
			idx0 = lineName.indexOf("(");
			// A '(' must come after the first character and before the last ')'. Then "220(A)"
			// gives route number 220 and direction A. "(A)220" fails the check and keeps the whole
			// name as the number.
			if (idx0 > 0) {
				idx1 = lineName.lastIndexOf(")");
				if (idx1 > idx0) {
					routeNo = lineName.substring(0, idx0).trim();
					routeDir = lineName.substring(idx0 + 1, idx1).trim();
				}
			}
			if (StringUtil.isEmpty(routeNo)) {
				routeNo = lineName.trim();
			}

			Long lineId = (Long) arrivalInfo.get("LINE_ID");
			// Unlike the arrival list, entries are not merged here, so a line listed twice yields
			// two Routes.
			Route r = Route.createInstance(getArea());
			r.setRouteNo(routeNo);
			r.setRouteId(lineId.toString());
			r.setRouteDir(routeDir);
			result.add(r);
		}
		return result;
	}

	@Override
	public List<Route> requestArrivalInfoList(KoreaBusContext context) {
		 List<Route> result = new ArrayList<Route>();
		String http = RequestHelper.getHttpSource(
				"http://" + getHost() + "/mobile/busArriveInfoList?BUSSTOP_ID=" + getBstopId(), "utf-8");
		JSONObject json = (JSONObject) JSONValue.parse(http);
		JSONArray list = (JSONArray) json.get("list");
		for (Object obj : list) {
			JSONObject arrivalInfo = (JSONObject) obj;
			Long remainMin = (Long) arrivalInfo.get("REMAIN_MIN");
			Long remainStop = (Long) arrivalInfo.get("REMAIN_STOP");
			String busStopName = (String) arrivalInfo.get("BUSSTOP_NAME");
			Long lowBus = (Long) arrivalInfo.get("LOW_BUS");
			Long lineId = (Long) arrivalInfo.get("LINE_ID");
			
			List<String> values = new ArrayList<String>();
			// Any nonzero LOW_BUS prepends the low-floor label. For example, LOW_BUS 0,
			// REMAIN_STOP 3 and REMAIN_MIN 5 at stop X give "3 정거장 전, 약 5분, 현재위치:X".
			if (lowBus.longValue() != 0) {
				values.add("저상버스");
			}
			values.add(remainStop+" 정거장 전");
			values.add("약 "+remainMin+"분");
			values.add("현재위치:"+busStopName);
			String message = StringUtil.join(values, ", ");
			
			// Entries are grouped by LINE_ID, so several approaching buses on one line become one
			// Route with one message each, in response order.
			Route r = null;
			for(Route r_ : result) {
				if (StringUtil.equals(lineId.toString(), r_.getRouteId())) {
					r = r_;
					break;
				}
			}
			if (r == null) {
				r = Route.createInstance(getArea());
				r.setRouteId(lineId.toString());
				result.add(r);
			}
			r.addArrivalMessage(message, false);
		}
		return result;
	}

}
