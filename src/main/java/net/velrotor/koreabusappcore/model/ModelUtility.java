/*
 * Fetches bus stop, bus position, route and arrival data from city bus information sites for the
 * JANGSEONG, CHILGOK and GUMI areas and turns it into BusStop and Route objects. Each static
 * method picks its URL from the area of the given route or stop, makes one HTTP request and parses
 * the reply. The Gjmap methods scan HTML and script text with repeated indexOf calls, cutting the
 * response string down after each match so the loop moves forward. The MoMap methods read JSON
 * from POST replies or scan HTML the same way. Position results are stop objects that hold only an
 * id or waypoint order plus messages, and arrival info for Jangseong fills routes loaded from the
 * context cache rather than fetched ones.
 */
package net.velrotor.koreabusappcore.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.S;
import net.velrotor.koreabusappcore.util.JSONUtil;
import net.velrotor.koreabusappcore.util.RequestHelper;
import net.velrotor.koreabusappcore.util.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * model과 관련된 데이터를 요청하는 유틸리티 클래스
 * 
 *
 */
@SuppressWarnings("unchecked")
public class ModelUtility {

	/**
	 * 장성버스정보시스템에서 버스정류장 정보를 조회한다.
	 * @param route
	 * @return
	 */
	public static List<BusStop> requestBusStopListGjmap(KoreaBusContext context, Route route) {
		// The route id is sent as a form-encoded POST body.
		String body = "searchLineId=" + route.getRouteId() + "&tableHLen=400";
		String url = null;
		
		switch (route.getArea()) {
		case JANGSEONG:
			url = "http://bis.jangseong.go.kr/gjmap/realTimeBusInfo.do?action=routeSearchResult";
			break;
		default:
			break;
		}

		List<BusStop> busStopList = new ArrayList<BusStop>();
		
		String response = RequestHelper.postHttpSource(url, "utf-8", body);

		while(true) {
			// Each stop appears as a setStationPos call; the loop ends when no call remains in the
			// rest of the response.
			int idx = response.indexOf("javascript:setStationPos('");
			if (idx < 0) break;
			// Takes the text between the first quote and the closing "')"; for
			// setStationPos('A','123','126.7','35.3') data is A','123','126.7','35.3, and
			// splitting on "','" gives name, id, longitude and latitude.
			int idxStart = response.indexOf("'", idx) + 1, idxEnd = response.indexOf("')", idxStart);
			String data = response.substring(idxStart, idxEnd);
			String arr[] = data.split("','");
			String bstopNm = arr[0], bstopId = arr[1], lon = arr[2], lat = arr[3];
			String shortBstopId = bstopId;
			// Left-pads the id with zeros to at least four characters, so "37" becomes "0037";
			// longer ids stay as they are.
			while (shortBstopId.length() < 4)
				shortBstopId = "0" + shortBstopId;
			
			BusStop bstop = BusStop.createInstance(route.getArea());
			bstop.setBstopId(bstopId);
			bstop.setShortBstopId(shortBstopId);
			bstop.setBstopNm(bstopNm);
			// A value that does not parse leaves that coordinate unset instead of dropping the
			// stop.
			try { bstop.setLongitude(Double.parseDouble(lon)); } catch (Exception e) { }
			try { bstop.setLatitude(Double.parseDouble(lat)); } catch (Exception e) { }
			
			busStopList.add(bstop);

			// Cutting at idxEnd removes this call's marker, so the next indexOf finds the
			// following stop.
			response = response.substring(idxEnd);
		}
		
		return busStopList;
	}
	
	/**
	 * 버스 위치 정보 조회
	 * @param context
	 * @param route
	 * @return
	 */
	public static List<BusStop> requestBusLocationsGjmap(KoreaBusContext context,
			Route route) {
		String url = null;

		switch (route.getArea()) {
		case JANGSEONG:
			url = "http://bis.jangseong.go.kr/gjmap/realTimeBusInfo.do?action=serviceRoute&searchLineId=" + route.getRouteId();
			break;
		default:
			break;
		}
		
		List<BusStop> busStopList = new ArrayList<BusStop>();
		
		String response = RequestHelper.getHttpSource(url, "utf-8");

		while(true) {
			// Each icon_businfo01 marker marks one bus on the line.
			int idx = response.indexOf("icon_businfo01");
			if (idx < 0) break;
			// The text before the marker holds the setArriveBus call for the stop where this bus
			// is.
			String data = response.substring(0, idx);
			// Skipping ten characters lands inside the marker, so the same marker is not found
			// again.
			response = response.substring(idx + 10);
			// Uses the last setArriveBus before the marker, so a bus is tied to the nearest
			// preceding stop; the stop id is the first quoted argument.
			int idxStart = data.indexOf("'", data.lastIndexOf("setArriveBus(")) + 1;
			String bstopId = data.substring(idxStart, data.indexOf("'", idxStart));
			
			BusStop bstop = BusStop.createInstance(route.getArea());
			bstop.setBstopId(bstopId);
			// Each returned stop carries only its id and a fixed bus-arrived message, one entry
			// per bus.
			bstop.addArrivalMesage(context.getString(S.MSG_DEFAULT_BUS_STOP_BUS_ARRIVED));
			
			busStopList.add(bstop);
		}
		
		return busStopList;
	}	
	
	/**
	 * 장성버스정보시스템에서 정류장을 지나는 노선 정보를 조회한다.
	 * @param bstop
	 * @return
	 */
	public static List<Route> requestRouteListGjmap(KoreaBusContext context, BusStop bstop) {
		String url = null;
		
		switch (bstop.getArea()) {
		case JANGSEONG:
			url = "http://bis.jangseong.go.kr/gjmap/realTimeBusInfo.do?action=stationLineList&searchBusStopId=" + bstop.getBstopId();
			break;
		default:
			break;
		}
		
		List<Route> rtList = new ArrayList<Route>();
		
		String response = RequestHelper.getHttpSource(url, "utf-8");
		while (true) {
			// Each route is written as a setRoute call; its arguments run up to the closing ");".
			int idx = response.indexOf("setRoute('"); if (idx < 0) break;
			int idxStart = response.indexOf("'", idx) + 1, idxEnd = response.indexOf(");", idxStart);
			String data = response.substring(idxStart, idxEnd);
			String arr[] = data.split(",");
			String routeId = arr[0];
			// The first argument has its quotes and spaces removed, so " '12' " becomes 12.
			routeId = StringUtil.replaceAll(routeId, "'", "");
			routeId = StringUtil.replaceAll(routeId, " ", "");
			
			// The label after the call's closing tag, up to "&nbsp", has the form number
			// (direction).
			idxStart = response.indexOf(">", idxEnd) + 1; int idxNbsp = response.indexOf("&nbsp", idxStart);
			data = response.substring(idxStart, idxNbsp);
			// For "100 (장성역)" the number is "100" and the direction is the text inside the
			// parentheses, "장성역".
			idx = data.indexOf("("); String routeNo = data.substring(0, idx).trim();
			// Without a closing parenthesis the direction runs to the end of the label.
			idxEnd = data.indexOf(")", idx); if (idxEnd < 0) idxEnd = data.length();
			String routeDir = data.substring(idx + 1, idxEnd).trim();

			Route rt = Route.createInstance(bstop.getArea());
			rt.setRouteId(routeId);
			rt.setRouteNo(routeNo);
			rt.setRouteDir(routeDir);
			
			rtList.add(rt);

			// Resuming at "&nbsp" moves past this setRoute call before the next search.
			response = response.substring(idxNbsp);
		}
		
		return rtList;
	}
	
	/**
	 * 장성버스정보시스템에서 버스 도착 정보를 조회한다.
	 * @param context
	 * @param bstop
	 * @return
	 */
	public static List<Route> requestArrivalInfoListGjmap(KoreaBusContext context, BusStop bstop) {
		String url = null;
		
		switch (bstop.getArea()) {
		case JANGSEONG:
			url = "http://bis.jangseong.go.kr/gjmap/realTimeBusInfo.do?action=stationArriveInfo&searchBusStopId=" + bstop.getBstopId();
			break;
		default:
			break;
		}
		
		// Routes come from the context cache for this stop, so only cached routes can receive
		// arrival messages.
		List<Route> rtList = context.loadCachedRoutes(bstop);
		
		String response = RequestHelper.getHttpSource(url, "utf-8");
		while (true) {
			int idx = response.indexOf("<li "); if (idx < 0) break;
			// Each list item starts with the route number, ended by the character 번.
			int idxStart = response.indexOf(">", idx) + 1, idxEnd = response.indexOf("번", idxStart);
			String routeNo = response.substring(idxStart, idxEnd).trim();

			// The message is the text of the next element, up to its closing tag.
			idxStart = response.indexOf(">", idxEnd) + 1; idxEnd = response.indexOf("</", idxStart);
			String msg = response.substring(idxStart, idxEnd);
			// Line breaks in the message become comma separators.
			msg = StringUtil.replaceAll(msg, "<br/>", ", ").trim();
			msg = StringUtil.replaceAll(msg, "<br>", ", ").trim();
			
			for (Route rt : rtList) {
				// Every cached route with a matching number gets the message, so routes sharing
				// one number all receive it.
				if (StringUtil.equals(routeNo, rt.getRouteNo())) {
					rt.addArrivalMessage(msg, false);
				}
			}

			// Cutting at the end of the message moves the search to the next list item.
			response = response.substring(idxEnd);
		}
		
		return rtList;
	}
	
	/**
	 * 경북 칠곡군, 경북 구미시 노선별 정류장 목록 조회
	 * @param route
	 * @return
	 */
	public static List<BusStop> requestBusStopListMoMap(KoreaBusContext context, Route route) {
		List<BusStop> busStopList = new ArrayList<BusStop>();

		String url = "";
		switch (route.getArea()) {
		case CHILGOK:
			url = "http://bus.chilgok.go.kr/map/StopListByRoute.do";
			break;
		case GUMI:
			url = "http://bis.gumi.go.kr/map/StopListByRoute.do";
			break;
		default:
			break;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("route_id", route.getRouteId());
		
		// The route id is sent as a form-encoded body and the reply is expected to be a JSON
		// object with a stopList array.
		JSONObject data = (JSONObject) JSONValue.parse(RequestHelper.postHttpSource(url, "utf-8", RequestHelper.convertRequestBody(params, "utf-8")));

		JSONArray arr = (JSONArray) data.get("stopList");
		
		for (Object obj1 : arr) {
			JSONObject obj2 = (JSONObject) obj1;
			int stopId = JSONUtil.getInt(obj2, "STOP_ID");
			int stopServiceId = JSONUtil.getInt(obj2, "STOP_SERVICEID");			
			String stopKName = (String) obj2.get("STOP_KNAME");
			int waypointOrd = JSONUtil.getInt(obj2, "WAYPOINT_ORD");
			
			// The cast relies on createInstance returning a BusStopMoMap for the area.
			BusStopMoMap bstop = (BusStopMoMap)BusStop.createInstance(route.getArea());
			bstop.setBstopId(Integer.toString(stopId));
			// STOP_SERVICEID fills the short id, while STOP_ID is the main id.
			bstop.setShortBstopId(Integer.toString(stopServiceId));
			bstop.setBstopNm(stopKName);
			// The waypoint order is kept on the stop so it can be compared with the WAYPOINT_ORD
			// values in bus position replies.
			bstop.setWaypointOrd(waypointOrd);
			
			busStopList.add(bstop);
		}

		return busStopList;
	}
	
	/**
	 * 버스의 위치 정보를 조회한다. (경북 칠곡군, 경북 구미시)
	 * @param context
	 * @param route
	 * @return
	 */
	public static List<BusStop> requestBusLocationsMoMap(KoreaBusContext context, Route route) {
		String url = "";
		switch (route.getArea()) {
		case CHILGOK:
			url = "http://bus.chilgok.go.kr/map/RoutePosition.do";
			break;
		case GUMI:
			url = "http://bis.gumi.go.kr/map/RoutePosition.do";
			break;
		default:
			break;
		}

		// 웨이포인트 순번별로 버스 위치 정보를 모은다
		List<BusStop> busStopList = new ArrayList<BusStop>();

		Map<String, String> params = new HashMap<String, String>();
		params.put("route_id", route.getRouteId());
		
		// This reply is a bare JSON array with one object per bus.
		JSONArray jsonArr = (JSONArray)JSONValue.parse(RequestHelper.postHttpSource(url, "utf-8", RequestHelper.convertRequestBody(params, "utf-8")));

		for (Object obj1 : jsonArr) {
			JSONObject obj2 = (JSONObject) obj1;
			String busLow = (String) obj2.get("BUS_LOW");		
			String busNo = (String) obj2.get("BUS_NO");
			int waypointOrd = JSONUtil.getInt(obj2, "WAYPOINT_ORD");
			
			BusStopMoMap bstopMoMap = null;
			// Linear search for an entry already made for this waypoint order.
			for (BusStop bstop : busStopList) {
				BusStopMoMap candidate = (BusStopMoMap)bstop;
				// Entries with an order of zero or less never match, so each such bus gets its own
				// entry.
				if (candidate.getWaypointOrd() > 0 && candidate.getWaypointOrd() == waypointOrd) {
					bstopMoMap = candidate;
					break;
				}
			}
			if (bstopMoMap == null) {
				bstopMoMap = (BusStopMoMap)BusStop.createInstance(route.getArea());
				bstopMoMap.setWaypointOrd(waypointOrd);			
				busStopList.add(bstopMoMap);
			}
			
			// A BUS_LOW of "1" marks a low-floor bus, and the label is appended to its number.
			if ("1".equals(busLow))
				busNo += "(저상버스)";
			
			// Several buses at one waypoint add several messages to the same entry.
			bstopMoMap.addArrivalMesage(busNo);
		}
		
		// ArrayList to List
		List<BusStop> newBusStopList = new ArrayList<BusStop>();
		// The new list holds the same stop objects in the same order.
		for (BusStop bstop : busStopList) {
			newBusStopList.add(bstop);
		}
		return newBusStopList;
	}
	
	/**
	 * 경로 정보 조회
	 * @param route
	 * @return
	 */
	public static String requestRouteInfoMoMap(KoreaBusContext context, Route route) {
		String url = "";
		switch (route.getArea()) {
		case CHILGOK:
			url = "http://bus.chilgok.go.kr/MoCitybus/selectBusRouteInfo.do";
			break;
		case GUMI:
			url = "http://bis.gumi.go.kr/MoCitybus/selectBusRouteInfo.do";
			break;
		default:
			break;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("routeId", route.getRouteId());
		
		String data = RequestHelper.postHttpSource(url, "utf-8", RequestHelper.convertRequestBody(params, "utf-8"));
		// The info table is found by its class name; the first row after it is skipped and the
		// second row is taken.
		int idxStart = data.indexOf("route_info_tb");
		int idxStart2 = data.indexOf("<tr", idxStart);
		// Searching from idxStart2 + 1 makes sure the next row is found, not the same one.
		int idxStart3 = data.indexOf("<tr", idxStart2 + 1);
		int idxEnd = data.indexOf("</tr", idxStart3);
		data = data.substring(idxStart3, idxEnd);
		
		List<String> infoItems = new ArrayList<String>();
		while (true) {
			int idx = data.indexOf("<td");
			if (idx < 0) break;
			int idx2 = data.indexOf("</td", idx);
			// Each item runs from its opening cell tag to the start of the closing tag.
			String item = data.substring(idx, idx2);
			// Cutting at the closing tag moves the search to the next cell.
			data = data.substring(idx2);
			
			item = StringUtil.replaceHtmlSpecialChars(item);
			item = item.trim();
			
			infoItems.add(item);
		}
		
		String result = "";
		// Cell 0 is not used; cells 1 to 5 fill the labels in order, and a missing cell leaves its
		// label empty, so with four cells the first and last bus times are blank.
		result += "주요 경유지:" + (infoItems.size() > 1 ? infoItems.get(1) : "");
		result += "\n출발지:" + (infoItems.size() > 2 ? infoItems.get(2) : "");
		result += "\n도착지:" + (infoItems.size() > 3 ? infoItems.get(3) : "");
		result += "\n첫차 시간:" + (infoItems.size() > 4 ? infoItems.get(4) : "");
		result += "\n막차 시간:" + (infoItems.size() > 5 ? infoItems.get(5) : "");
		
		return result;
	}
	
	/**
	 * 경북 칠곡군, 경북 구미시
	 * @param bstop
	 * @return
	 */
	public static List<Route> requestRouteListMoMap(KoreaBusContext context, BusStop bstop) {
		String url = "";
		switch (bstop.getArea()) {
		case CHILGOK:
			url = "http://bus.chilgok.go.kr/moMap/mBusStopResult.do?station_id=" + bstop.getBstopId();
			break;
		case GUMI:
			url = "http://bis.gumi.go.kr/moMap/mBusStopResult.do?station_id=" + bstop.getBstopId();
			break;
		default:
			break;
		}
		
		List<Route> rtList = new ArrayList<Route>();
		
		String response = RequestHelper.getHttpSource(url, "utf-8");
		// 콘텐츠 시작과 끝을 찾음
		int contentStart = response.indexOf("<div class=\"stops_list01\">");
		int ulStart = response.indexOf("<ul", contentStart);
		int ulEnd = response.indexOf("</ul", ulStart);

		String contentDat = response.substring(ulStart, ulEnd);
		while (true) {
			int idxStart = contentDat.indexOf("<li");
			if (idxStart < 0) break;
			int idxEnd = contentDat.indexOf("</li", idxStart);
			// Each list item is one route; contentDat is cut at its end so the next item is found.
			String data = contentDat.substring(idxStart, idxEnd);
			contentDat = contentDat.substring(idxEnd);

			// The route id comes from the item's id attribute.
			idxStart = data.indexOf("\"", data.indexOf("id=\"")) + 1;
			idxEnd = data.indexOf("\"", idxStart);
			String routeId = data.substring(idxStart, idxEnd).trim();
			// For an id such as r_1234 the part after the first underscore, 1234, is used; if
			// splitting gives one part, that part is kept.
			if (routeId.contains("_")) {
				String[] arr = routeId.split("_");
				if (arr.length > 1)
					routeId = arr[1].trim();
				else
					routeId = arr[0].trim();
			}

			idxStart = data.indexOf("<strong", idxEnd);
			idxEnd = data.indexOf("</strong", idxStart);
			// The route number comes from the strong element and the direction from the following
			// span.
			String routeNo = StringUtil.replaceHtmlSpecialChars(data.substring(idxStart, idxEnd));

			idxStart = data.indexOf("<span", idxEnd);
			idxEnd = data.indexOf("</span", idxStart);
			String routeDir = StringUtil.replaceHtmlSpecialChars(data.substring(idxStart, idxEnd)).trim();
			// Outer parentheses are removed, so "(구미역)" becomes "구미역".
			if (routeDir.startsWith("("))
				routeDir = routeDir.substring(1);
			if (routeDir.endsWith(")"))
				routeDir = routeDir.substring(0, routeDir.length() - 1);
			routeDir = routeDir.trim();

			// The con_view02 block holds the main arrival message and con_view03 the extra one.
			idxStart = data.indexOf("<div class=\"con_view02\">", idxEnd);
			idxEnd = data.indexOf("</div", idxStart);
			String msg = StringUtil.replaceHtmlSpecialChars(data.substring(idxStart, idxEnd)).trim();

			idxStart = data.indexOf("<div class=\"con_view03\">", idxEnd);
			idxEnd = data.indexOf("</div", idxStart);
			String msg2 = StringUtil.replaceHtmlSpecialChars(data.substring(idxStart, idxEnd)).trim();

			Route rt = Route.createInstance(bstop.getArea());
			rt.setRouteId(routeId);
			rt.setRouteNo(routeNo);
			rt.setRouteDir(routeDir);
			// The extra message is appended only when the main message does not contain 없습니다.
			if (!msg.contains("없습니다"))
				msg += ", " + msg2;
			// The second argument is true exactly when the message contains 없습니다.
			rt.addArrivalMessage(msg, (msg.contains("없습니다")));

			rtList.add(rt);
		}
		
		return rtList;
	}
}
