/*
 * Fetches the routes serving this stop by POSTing the stop id and URL-encoded stop name to a
 * remote service, then parses the JSON reply into Route objects. The reply carries both a line
 * list and an arrival list, so one request serves both requestRouteList and
 * requestArrivalInfoList, and isRouteListContainsArrivalInfos reports this. Arrival entries are
 * matched to the line entries by route number, and an arrival with no matching number gets a new
 * Route of its own.
 */
package net.velrotor.incheonbuscore.model.gyeongsan;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class BusStopGyeongsan extends BusStop {

	/**
	 * Position of this stop along a route, set by RouteGyeongsan when it builds stop lists; bus
	 * positions are attached only where it is above zero and equals the bus's node order.
	 */
	public int nodeOrder;

	@Override
	public List<Route> requestRouteList(KoreaBusContext ctx) {
		List<Route> routeList = new ArrayList<Route>();

		String uriSourceString = "";
		{
			String encBstopNm;
			// If encoding fails, the name is sent empty and the request still goes out with the
			// stop id.
			try {
				encBstopNm = URLEncoder.encode(this.getBstopNm(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				encBstopNm = "";
				e.printStackTrace();
			}
			String urlString = "type=busstation&value1=" + this.getBstopId() + "&value2=" + encBstopNm;
			uriSourceString = RequestHelper.postHttpSource("http://its.gbgs.go.kr/bus/getBusLineList/", "utf-8", urlString);
		}

		JSONObject rootObj = (JSONObject)JSONValue.parse(uriSourceString);
		JSONObject resultObj = (JSONObject)rootObj.get("result");

		// Both arrays come from the same "result" object, so routes and arrivals describe the same
		// moment.
		JSONArray busLineArray = (JSONArray)resultObj.get("busLineList");
		JSONArray busArriveArray = (JSONArray)resultObj.get("busArriveList");

		// Routes are built from the whole line list first, so the arrival pass below has every
		// route to match against.
		for (Object obj1 : busLineArray) {
			JSONObject json1 = (JSONObject)obj1;
			String type = (String)json1.get("BUSLINEKINDCD");
			String routeNo = (String)json1.get("BUSLINENO");
			String routeId = (String)json1.get("BUSLINEID");
			String side = (String)json1.get("BUSLINESIDE");

			Route route = Route.createInstance(this.getArea());
			route.setRouteId(routeId);
			route.setRouteNo(routeNo);
			route.setRouteDir(side);
			route.setRouteType(type);
			routeList.add(route);
		}

		for (Object obj1 : busArriveArray) {
			JSONObject json1 = (JSONObject)obj1;
			String routeNo = (String)json1.get("BUSLINENO");
			String leftTime = (String)json1.get("TIMEGAP");
			String curPos = (String)json1.get("NOWBUSSTOPNAME");

			// An arrival without a route number cannot be matched to a route, so it is dropped.
			if (StringUtils.isEmpty(routeNo)) {
				continue;
			}

			// HTML entities are unescaped before the number is compared with the route numbers.
			routeNo = StringUtil.replaceHtmlSpecialChars(routeNo);

			// low-floor buses are marked in the route number
			boolean hasSaedori = false;
			// For example, "100(저상)" becomes "100" and its message gets the low-floor prefix.
			if (routeNo.contains("(저상)")) {
				routeNo = StringUtils.replace(routeNo, "(저상)", "").trim();
				hasSaedori = true;
			}

			String arrivalMessage = "도착시간: " + leftTime + ", 현재위치: " + curPos;
			if (hasSaedori) {
				arrivalMessage = "[저상버스] " + arrivalMessage;
			}

			boolean isRouteFound = false;
			// There is no break, so every route sharing the number gets the message, for example
			// two directions of one line.
			for (Route route : routeList) {
				if (routeNo.equals(route.getRouteNo())) {
					isRouteFound = true;
					route.addArrivalMessage(arrivalMessage, false);
				}
			}

			// The new route carries only a number and a message, with no id, direction or type.
			if (!isRouteFound) {
				Route newRoute = Route.createInstance(this.getArea());
				newRoute.setRouteNo(routeNo);
				newRoute.addArrivalMessage(arrivalMessage, false);
				routeList.add(newRoute);
			}
		}

		return routeList;
	}

	@Override
	public List<Route> requestArrivalInfoList(KoreaBusContext ctx) {
		// The route request already carries arrivals, so it is reused as is.
		return this.requestRouteList(ctx);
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
