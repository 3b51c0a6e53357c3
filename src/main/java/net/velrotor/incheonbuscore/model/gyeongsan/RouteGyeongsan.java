/*
 * Loads a route's stops and live bus positions with one POST keyed by route id, and builds a text
 * summary of the route from a second request. Forward and reverse data sit in parallel two-element
 * arrays indexed by direction. Each bus position is attached to the stop in the same direction
 * whose nodeOrder matches, and the two stop lists are then joined, forward first.
 * requestBusLocations returns the same stop list, as isBusStopListContainsBusLocations declares,
 * and getRouteType turns three type codes into labels.
 */
package net.velrotor.incheonbuscore.model.gyeongsan;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.koreabusappcore.KoreaBusContext;
import net.velrotor.koreabusappcore.model.BusStop;
import net.velrotor.koreabusappcore.model.Route;
import net.velrotor.koreabusappcore.util.JSONUtil;
import net.velrotor.koreabusappcore.util.RequestHelper;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class RouteGyeongsan extends Route {

	@Override
	public List<BusStop> requestBusStopList(KoreaBusContext ctx) {

		String uriSourceString = "";
		{
			String urlString = "BUSLINEID=" + this.getRouteId();
			uriSourceString = RequestHelper.postHttpSource("http://its.gbgs.go.kr/bus/getBusLineNodeList/", "utf-8", urlString);
		}

		JSONObject rootObj = (JSONObject)JSONValue.parse(uriSourceString);
		JSONObject resultObj = (JSONObject)rootObj.get("result");

		// Index 0 is forward and 1 is reverse in all three arrays, so their order must stay the
		// same.
		JSONArray nodeStations[] = {
				(JSONArray)resultObj.get("forwardStation"),
				(JSONArray)resultObj.get("reverseStation"),
		};

		JSONArray busLocationsList[] = {
				(JSONArray)resultObj.get("forwardPosition"),
				(JSONArray)resultObj.get("reversePosition"),
		};

		List<BusStop> busStopLists[] =
				new List[] { new ArrayList<>(), new ArrayList<>() };

		for (int i = 0; i < nodeStations.length; ++i) {
			JSONArray curStations = nodeStations[i];
			List<BusStop> curBusStopList = busStopLists[i];

			// A missing direction leaves its list empty, and the join below skips it.
			if (null == curStations) {
				continue;
			}

			for (Object stationObj : curStations) {
				JSONObject stationJson = (JSONObject)stationObj;
				String busStopId = (String)stationJson.get("BUSSTOPID");
				String busStopName = (String)stationJson.get("BUSSTOPNAME");
				int nodeOrder = JSONUtil.getInt(stationJson, "NODEORDER");

				// The cast relies on createInstance returning a BusStopGyeongsan for this route's
				// area.
				BusStopGyeongsan busStop = (BusStopGyeongsan)BusStop.createInstance(this.getArea());
				busStop.setBstopId(busStopId);
				busStop.setShortBstopId(busStopId);
				busStop.setBstopNm(busStopName);
				busStop.nodeOrder = nodeOrder;

				curBusStopList.add(busStop);
			}

			// attach each bus position to the stop with the matching node order
			JSONArray curBusLocations = busLocationsList[i];
			if (null == curBusLocations) {
				continue;
			}
			for (Object busLocationObj : curBusLocations) {
				JSONObject locationJson = (JSONObject)busLocationObj;
				// The position's order is read from "NODER" and compared with the stations'
				// "NODEORDER".
				int positionNodeOrder = JSONUtil.getInt(locationJson, "NODER");
				String carNo = (String)locationJson.get("CARNO");
				String busType = (String)locationJson.get("BUSTYPE");

				String message = "현위치: " + carNo;

				if ("D".equals(busType)) {
					message = "[저상버스] " + message;
				}

				for (BusStopGyeongsan busStop : (List<BusStopGyeongsan>)(List<?>)curBusStopList) {
					// Stops with order zero or below never match. The break gives the message to
					// the first matching stop of this direction only, so a bus at order 5 in
					// reverse goes to reverse stop 5, not to forward stop 5.
					if ((busStop.nodeOrder > 0) && (busStop.nodeOrder == positionNodeOrder)) {
						busStop.addArrivalMesage(message);
						break;
					}
				}
			}
		}

		List<BusStop> busStopList = new ArrayList<>();
		// The forward stops come before the reverse stops in the joined list.
		for (List<BusStop> busStops : busStopLists) {
			if (!busStops.isEmpty()) {
				busStopList.addAll(busStops);
			}
		}

		return busStopList;
	}

	@Override
	public List<BusStop> requestBusLocations(KoreaBusContext ctx) {
		return this.requestBusStopList(ctx);
	}

	@Override
	public String requestRouteInfo(KoreaBusContext ctx) {
		String uriSourceString = "";
		{
			String urlString = "p_BusLineID=" + this.getRouteId();
			uriSourceString = RequestHelper.postHttpSource("http://its.gbgs.go.kr/bus/getBusLineInfo/", "utf-8", urlString);
		}

		JSONObject rootObj = (JSONObject)JSONValue.parse(uriSourceString);
		JSONArray resultArray = (JSONArray)rootObj.get("result");
		// An empty result array yields null rather than an empty summary.
		if (resultArray.isEmpty()) {
			return null;
		}

		// Only the first result entry is used.
		JSONObject resultObj = (JSONObject)resultArray.get(0);

		String startBusStopNm = (String)resultObj.get("STARTBUSSTOPNAME");
		String endBusStopNm = (String)resultObj.get("ENDBUSSTOPNAME");
		String side = (String)resultObj.get("BUSLINESIDE");
		double distance = JSONUtil.getDouble(resultObj, "BUSLINEDISTANCE");
		int pathBusStopCnt = JSONUtil.getInt(resultObj, "PATHBUSSTOPCNT");
		String desc = (String)resultObj.get("BUSLINEDESC");

		List<String> lines = new ArrayList<String>();

		if (StringUtils.isNotEmpty(side)) lines.add("방면: " + side);
		if (StringUtils.isNotEmpty(startBusStopNm)) lines.add("기점: " + startBusStopNm);
		if (StringUtils.isNotEmpty(endBusStopNm)) lines.add("종점: " + endBusStopNm);

		// Distance and stop count are always added, unlike the text fields, which are added only
		// when non-empty.
		lines.add("총운행거리: " + distance);
		lines.add("경유정류장: " + pathBusStopCnt);

		if (StringUtils.isNotEmpty(desc)) lines.add("기타: " + desc);

		// The lines are joined with newlines, so a route with a side and a start stop gives four
		// lines.
		return StringUtils.join(lines, "\n");
	}

	@Override
	public String getRouteType() {
		String type = super.getRouteType();
		// A null or empty type is returned unchanged, and codes other than "01" to "03" fall
		// through and are returned raw.
		if (StringUtils.isEmpty(type)) {
			return type;
		}

		switch (type) {
		case "01":
			return "경산";
		case "02":
			return "공동";
		case "03":
			return "대구";
		}

		return type;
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
