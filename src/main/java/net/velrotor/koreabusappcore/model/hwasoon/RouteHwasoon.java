/*
 * Represents a Hwasun route served by GET requests to the host returned by getHost. The route's
 * station list doubles as its bus-location list: a station gets an arrival message when the
 * response gives a vehicle number there. requestBusLocations returns that same list, and
 * requestRouteInfo fetches a separate detail record and formats it as text lines.
 */
package net.velrotor.koreabusappcore.model.hwasoon;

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
 * 화순 노선 정보
 *
 */
public class RouteHwasoon extends Route {

	@Override
	public boolean isSupportBusLocation() {
		return true;
	}

	@Override
	public boolean isBusStopListContainsBusLocations() {
		return true;
	}

	public String getHost() {
		return "m.bis.hwasun.go.kr";
	}

	/**
	 * 노선의 해당 정류장 목록
	 */
	@Override
	public List<BusStop> requestBusStopList(KoreaBusContext context) {
		List<BusStop> result = new ArrayList<BusStop>();
		String http =RequestHelper.getHttpSource(
				"http://" + getHost() + "/mobile/lineStationList?LINE_ID="+this.getRouteId(),
				"utf-8");
		JSONObject json = (JSONObject) JSONValue.parse(http);
		JSONArray list = (JSONArray) json.get("list");
		for (Object obj : list) {
			JSONObject busStop = (JSONObject) obj;
			String name = (String) busStop.get("BUSSTOP_NAME");
			Long busStopId = (Long) busStop.get("BUSSTOP_ID");
			Long arsId = (Long) busStop.get("ARS_ID");
			String busNo = (String) busStop.get("BUS_NO");
			BusStop r = BusStop.createInstance(getArea());
			r.setBstopNm(name);
			// Both IDs arrive as JSON numbers and are stored as decimal strings, the same way
			// routes store LINE_ID.
			r.setBstopId(Long.toString(busStopId));
			r.setShortBstopId(Long.toString(arsId));
			// 차량번호가 있으면 도착 메시지 추가
			if (StringUtil.isNotEmpty(busNo)) {
				r.addArrivalMesage(context.getString(S.MSG_DEFAULT_BUS_STOP_BUS_ARRIVED) + "(" + busNo + ")");
			}
			result.add(r);
		}
		return result;
	}
	

	
	/**
	 * 버스가 도착한 버스 정류장 정보(BusStopList 정보)와 동일함 - 도착한 버스의 차량번호 까지 함께 요청
	 */
	@Override
	public List<BusStop> requestBusLocations(KoreaBusContext context) {
		// Each call repeats the station-list GET, so locations are exactly as current as that
		// request.
		return requestBusStopList(context);
	}

	
	/**
	 * 노선 운행 정보
     * 노선 운행 정보(운행 횟수, 배차 간격, 첫차, 막차)
	 */
	@Override
	public String requestRouteInfo(KoreaBusContext context) {
		StringBuilder url = new StringBuilder();
		url.append("http://").append(getHost());
		url.append("/mobile/busLineDetail?LINE_ID=").append(getRouteId());
		
		// Any failure while fetching or reading the detail, such as a missing detail object or a
		// field of another type, goes to context.e with this route. The method then returns null
		// instead of text.
		try{
			JSONObject result =(JSONObject) JSONValue.parse(RequestHelper.getHttpSource(url.toString(),"utf-8"));
			JSONObject json = (JSONObject) result.get("detail");
			Long minInterval = (Long) json.get("MIN_INTERVAL");
			String runInterval  = (String) json.get("RUN_INTERVAL");
			String firstRunTime = (String) json.get("FIRST_RUN_TIME");
			String lastRunTime = (String)json.get("LAST_RUN_TIME");
			ArrayList<String> descs = new  ArrayList<String>();
			// Lines are added in a fixed order: first bus, last bus, interval, then count, each
			// only when present. RUN_INTERVAL gets a minutes suffix, and MIN_INTERVAL is printed
			// under the run-count label.
			if (StringUtil.isNotEmpty(firstRunTime)) {
				descs.add("첫차:" + firstRunTime);
			}
			if (StringUtil.isNotEmpty(lastRunTime)) {
				descs.add("막차:" + lastRunTime);
			}
			if (StringUtil.isNotEmpty(runInterval)) {
				descs.add("배차간격:" + runInterval+"분");
			}
			if (minInterval != null) {
				descs.add("운행횟수:" + minInterval+"회");
			}
			return StringUtil.join(descs, "\n");
		} catch(Exception e) {
			context.e(e, this);
		}
		return null;
	}

}
